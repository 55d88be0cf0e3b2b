package com.obsavio.android.datasources;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.obsavio.android.WireFragment;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.container.RootView;
import com.obsavio.android.util.PathResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriDataSource {

	private String path;
	private final Uri uri;
	private boolean contentUri = false;
	
	public UriDataSource(String uriPath, RootView container) {
		uri = Uri.parse(uriPath);
		// A file URI keeps only its path, and a content URI is read through the content resolver.
		// Any other string is used as given.
		if ("file".equalsIgnoreCase(uri.getScheme()))
			path = uri.getPath();
		else if ("content".equalsIgnoreCase(uri.getScheme()))
			contentUri = true;
		else
			path = uriPath;
		PathResolver resolver = new PathResolver();
		// A non-null resolved path replaces the choice above, even for a content URI. openStream
		// and getLength still follow the contentUri flag.
		String resolvedPath = resolver.resolve(uriPath, container);
		if (resolvedPath != null)
			path = resolvedPath;
	}

	/**
	 * Returns an InputStream that can be used to read the contents of this data
	 * source. WARNING: The caller of this method must be sure to close the
	 * input stream returned by this method!
	 * @return a stream over the contents of this data source
	 * @throws FileNotFoundException if neither the file nor an asset with this path exists
	 */
	public InputStream openStream() throws FileNotFoundException {
		InputStream input = null;
		if (contentUri) {
			ContentResolver resolver = WireFragment.getCurrentActivity()
					.getContentResolver();
			input = resolver.openInputStream(uri);
		} else {
			try {
				input = new FileInputStream(this.path);
			} catch (FileNotFoundException e) {
				// A path missing on disk is retried as an asset with the same path. An asset error
				// is rethrown without its cause.
				AssetManager assets = ApplicationContext.getAppContext()
						.getAssets();
				try {
					input = assets.open(path);
				} catch (IOException f) {
					throw new FileNotFoundException();
				}
			}
		}
		
		return input;
	}
	
	public long getLength() {
		// Stays 0 when the media query yields no row. File.length also gives 0 for a missing file.
		long size = 0;
		if (contentUri) {
			ContentResolver resolver = WireFragment.getCurrentActivity()
					.getContentResolver();
			String[] projection = new String[] { MediaStore.Images.Media.SIZE };
			Cursor cursor = MediaStore.Images.Media.query(resolver, uri, projection);
			try {
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					int sizeColumnIndex = cursor
							.getColumnIndex(MediaStore.Images.Media.SIZE);
					size = cursor.getLong(sizeColumnIndex);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		else 
		{
			size = new File(path).length();
		}
		
		return size;
	}
	
	public String getPath() {
		return path;
	}
}
