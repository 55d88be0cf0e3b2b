/*
 * Downloads a bitmap from a URL on the AsyncTask thread pool and blocks the caller until the
 * download ends, so load is synchronous even though the work runs in the background. The decode
 * options apply the configured sample size, and the cacheable flag both decides whether resolvers
 * keep the result and turns off purgeable decoding. A malformed URL, an I/O error or an
 * interrupted wait yields null.
 */
package app.image.source;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.util.Services;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WebBitmapSource implements ImageResolver.ImageSource<Bitmap>{
	
	boolean cacheable = false;
	int sampleSize = 1;
	
	/**
	 * An inSampleSize of 2 keeps every second pixel in each dimension, so a 400x300 image decodes
	 * to 200x150.
	 */
	BitmapFactory.Options createDecodeOptions() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = this.sampleSize;
		opts.inPurgeable = !cacheable;
		opts.inInputShareable = true;
		return opts;
	}
	
	@Override
	public Bitmap load(String path) {
		final URL url = toUrl(path);
		// A string that is not a URL, such as a plain file path, returns null here, so a resolver
		// moves on to its next source.
		if(url == null) return null;
		AsyncTask<Void, Void, Bitmap> imageFetcher = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				HttpURLConnection c = null;
				InputStream is = null;
				try {
					c = openConnection(url);
					if(c==null) return null;
					c.setRequestProperty("Accept-Encoding", "gzip");
					c.connect();
					is = c.getInputStream();
					return BitmapFactory.decodeStream(is, null, createDecodeOptions());
				} catch(IOException ioex) {Services.fileOptions.logError(1, "Obtaining image", ioex); }
				finally {
					if(is!=null) try{is.close();}catch(IOException e){}
					if(c != null) c.disconnect();
				}
				return null;
			}
		};
		imageFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		try {
			// get() blocks the calling thread until the background download finishes or fails.
			return imageFetcher.get();
		} catch(Exception ex) {
			Services.fileOptions.logError(1, "Error in WebResolver " +ex, null);
			return null;
		}
	}
	
	private URL toUrl(String path) {
		try {
			return new URL(path);
		} catch (MalformedURLException e) { return null;}
	}
	
	@Override
	public boolean isCacheable() {
		return cacheable;
	}
	public WebBitmapSource setCacheable(boolean value) {
		this.cacheable = value;
		return this;
	}
	
	public WebBitmapSource setSampleSize(int value) {
		// Values below 1 are raised to 1, which decodes at full resolution.
		this.sampleSize = Math.max(1, value);
		return this;
	}
	
	private HttpURLConnection openConnection(URL url) throws IOException {
		if(url == null) return null;
		if(url.getProtocol().equalsIgnoreCase("HTTPS")) {
			return (HttpsURLConnection) url.openConnection();
		} else {
			return (HttpURLConnection) url.openConnection();
		}
	}
}
