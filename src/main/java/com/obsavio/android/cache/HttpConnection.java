package com.obsavio.android.cache;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obsavio.android.AppSettings;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.ProgressBarContainer;
import com.obsavio.android.core.WireTask;
import com.obsavio.android.datasources.MultiPartEntity;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.BitmapLoader;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import oauth.signpost.OAuthConsumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.MalformedChunkCodingException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpConnection uses Apache Jakarta's HTTP client library to run web service HTTP calls in the background.
 */
public class HttpConnection implements Runnable {

	/**
	 * Statuses that retry() accepts besides 0. 408 is Request Timeout.
	 */
	public static final int[] retryCodes = new int[]{HttpStatus.SC_REQUEST_TIMEOUT};

	/**
	 * Each value fixes both the HTTP verb and how the result reaches the handler: as a string, a
	 * cached stream, a bitmap or a file path.
	 */
	private enum RequestMethod {
		GET, POST, PUT, DELETE, BITMAP, GET_STREAM, POST_OAUTH, POST_STREAM, GET_OAUTH, GET_STREAM_TO_FILE, POST_STREAM_TO_FILE, PUT_STREAM, POST_FILE, POST_MULTI_PART;
	}

	/**
	 * Read once at construction, so changing the setting later does not affect an existing
	 * instance.
	 */
	private boolean loggingEnabled = AppSettings.isHttpLoggingEnabled();
	private BitmapLoader imageRequest = null;
	private CacheManager cache;
	private DefaultHttpClient httpClient;
	private Handler handler;
	private RequestMethod method;
	private String url;
	private String requestBody;
	private String filePath;
	private List<BasicNameValuePair> formParams;
	private int cacheDuration;
	private boolean returnBitmap;
	private int retryCount;
	private int statusCode;
	private ProgressBarContainer progressListener;

	// Stream parameters
	private InputStream inputStream;
	private long inputLength;

	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Set only by the OAuth helpers. GET_OAUTH and POST_OAUTH call it unconditionally, so they
	 * need it non-null.
	 */
	private OAuthConsumer oauthConsumer = null;
	/**
	 * The "urlcacheduration" property's seconds in milliseconds, or 0 when it is absent or not a
	 * number. Only the OAuth helpers use it.
	 */
	private final int defaultCacheDuration;
	/**
	 * Once set, it stays set for this instance. Only configure and postOAuthParams set it;
	 * configureFile and configureStream leave it as it is.
	 */
	private boolean noCache = false;

	/**
	 * Constructor
	 * @param handler Handler to process calls and results
	 */
	public HttpConnection(final Handler handler) {
		// Assigned in finally so the final field gets exactly one value whether or not parsing
		// fails. Only NumberFormatException is caught here; anything else from the property lookup
		// propagates out of the constructor.
		int durationSeconds = 0;

		try {
			String cacheDurationConfig = ApplicationContext.getInstance().getProperty("urlcacheduration");
			if (cacheDurationConfig != null) {
				durationSeconds = Integer.valueOf(cacheDurationConfig);
			}
		} catch (NumberFormatException e) {
			Logger2.error("HttpConnection", e, "Invalid 'urlcacheduration' value in ObsaVio application configuration file.  Defaulting to 0 (no caching).");
		} finally {
			defaultCacheDuration = durationSeconds * 1000;
		}

		this.handler = handler;
		// Needs WireFragment.instance to exist before any connection is constructed.
		this.cache = WireFragment.instance.getEngine();
	}

	/**
	 * Execute Runnable on Thread. Get, Post, or Post Form data.
	 */
	public void run() {
		// Handler "what" codes: 0 means started, 1 means failed with the exception as obj, 2 means
		// a result. The finally below runs on every exit, including the cache hit and no-network
		// returns.
		try {
			// Initialize result
			handler.sendMessage(Message.obtain(handler, 0));

			try {
				// Am I cached? Am I available?
				if (cache.isCached(url) && !noCache) {

					// Determine duration
					String cacheDurationConfig = ApplicationContext.getInstance().getProperty("urlcacheduration");
					// A nonzero per-request duration is used unchanged. Only the property value is
					// scaled from seconds to milliseconds, so "60" gives 60000. A non-numeric
					// property throws here and lands in the catch below.
					long cacheDurationMillis = cacheDuration != 0 ? cacheDuration : (cacheDurationConfig == null ? 0 : Long.valueOf(cacheDurationConfig) * 1000);
					CacheElement elt = new CacheElement(url, cacheDurationMillis);

					// Pull from cache
					if (!elt.isExpired()) {
						Logger2.verbose("HttpConnection", "Loading URL from cache: %s.", url);
						loadFromCache();
						return;
					}
				}
			} catch (Exception e) {
				// Any cache failure, including the null-content RuntimeExceptions from
				// loadFromCache, falls through to a network fetch.
				Logger2.warn("HttpConnection", e, "Cache load failed: %s.", e.getMessage());
			}

			// Check connection
			if (!ApplicationContext.getInstance().isNetworkConnected()) {
				// Checked after the cache so that cached content is still served while offline.
				handler.sendMessage(Message.obtain(handler, 1, new RuntimeException("No internet connection is present.")));
				return;
			}

			// Setup HTTP client
			HttpParams httpParameters = new BasicHttpParams();
			// A fresh client and an empty cookie store are built on every run. Anything shared
			// between runs goes through the application HttpContext passed to execute.
			httpParameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			httpClient = new DefaultHttpClient(httpParameters);
			final DefaultHttpClient client = httpClient;
			httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
			// 30000 ms = 30 s without data on the socket before a read fails.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
			httpClient.setCookieStore(new BasicCookieStore());
			httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));

			try {
				switch (method) {
					case GET:
						// Plain GET sends no caller headers and no body.
						HttpResponse httpResponse = httpClient.execute(new HttpGet(url), ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						deliverString(httpResponse.getEntity());
						break;
					case POST:
						HttpPost post = new HttpPost(url);

						// POST always builds a StringEntity, so a null body fails here and is
						// reported as an error message.
						post.setEntity(new StringEntity(requestBody));

						if (headers != null) {
							for (String name : headers.keySet()) {
								post.setHeader(name, headers.get(name));
							}
						}
						httpResponse = httpClient.execute(post, ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						deliverStream(httpResponse.getEntity());
						break;
					case POST_STREAM:
						HttpPost postStream = new HttpPost(url);

						if (requestBody != null) {
							postStream.setEntity(new StringEntity(requestBody));
						}

						if (headers != null) {
							for (String name : headers.keySet()) {
								postStream.setHeader(name, headers.get(name));
							}
						}
						httpResponse = httpClient.execute(postStream, ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						deliverStream(httpResponse.getEntity());
						break;
					case GET_OAUTH:
						HttpGet get = new HttpGet(url);
						// Invoked on the finished request just before execute.
						this.oauthConsumer.sign(get);
						httpResponse = httpClient.execute(get, ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						deliverStream(httpResponse.getEntity());
						break;
					case POST_OAUTH:
						HttpPost postOAuth = new HttpPost(url);
						if (headers != null) {
							for (String name : headers.keySet()) {
								postOAuth.setHeader(name, headers.get(name));
							}
						}

						if (requestBody != null) {
							postOAuth.setEntity(new StringEntity(requestBody));
						}

						// When both are given, the form entity replaces the string body.
						if (formParams != null) {
							postOAuth.setEntity(new UrlEncodedFormEntity(formParams));
						}

						// Runs after the headers and entity are in place, so it sees the final
						// request.
						this.oauthConsumer.sign(postOAuth);
						httpResponse = httpClient.execute(postOAuth, ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						deliverStream(httpResponse.getEntity());
						break;
					case PUT:
						HttpPut put = new HttpPut(url);

						if (headers != null) {
							for (String name : headers.keySet()) {
								put.setHeader(name, headers.get(name));
							}
						}

						if (requestBody != null) {
							put.setEntity(new StringEntity(requestBody));
						}

						// As with POST_OAUTH, form parameters win over a string body.
						if (formParams != null) {
							put.setEntity(new UrlEncodedFormEntity(formParams));
						}

						httpResponse = httpClient.execute(put, ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						deliverString(httpResponse.getEntity());
						break;
					case DELETE:
						// The body accepted by delete() is not sent.
						HttpDelete delete = new HttpDelete(url);

						if (headers != null) {
							for (String name : headers.keySet()) {
								delete.setHeader(name, headers.get(name));
							}
						}

						httpResponse = httpClient.execute(delete, ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						deliverString(httpResponse.getEntity());
						break;
					case BITMAP:
						// Executed without the application HttpContext and without caller headers.
						httpResponse = httpClient.execute(new HttpGet(url));
						checkResponse(httpResponse);
						deliverBitmap(httpResponse.getEntity());
						break;
					case GET_STREAM:
						HttpGet getStream = new HttpGet(url);

						if (headers != null) {
							for (String name : headers.keySet()) {
								getStream.setHeader(name, headers.get(name));
							}
						}

						// Set after the caller headers, so it overrides any User-Agent the caller
						// passed.
						getStream.setHeader("User-Agent", "ObsaVio/1.0");

						httpResponse = httpClient.execute(getStream, ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						deliverStream(httpResponse.getEntity());
						break;
					case GET_STREAM_TO_FILE:
						Logger2.info("HttpConnection", "URL: %s", url);
						// Sends no caller headers.
						get = new HttpGet(url);
						httpResponse = httpClient.execute(get, ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						downloadToFile(httpResponse.getEntity());
						break;
					case POST_STREAM_TO_FILE:
						HttpPost postStreamToFile = new HttpPost(url);

						// Needs a non-null body. configureFile does not reset headers, so these
						// are whatever an earlier configure left: the initial empty map, null, or
						// an older map.
						postStreamToFile.setEntity(new StringEntity(requestBody));

						if (headers != null) {
							for (String name : headers.keySet()) {
								postStreamToFile.setHeader(name, headers.get(name));
							}
						}

						httpResponse = httpClient.execute(postStreamToFile, ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						downloadToFile(httpResponse.getEntity());
						break;
					case PUT_STREAM:
						HttpPut putStream = new HttpPut(url);

						if (requestBody != null) {
							putStream.setEntity(new StringEntity(requestBody));
						}

						if (headers != null) {
							for (String name : headers.keySet()) {
								putStream.setHeader(name, headers.get(name));
							}
						}
						httpResponse = httpClient.execute(putStream, ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						deliverStream(httpResponse.getEntity());
						break;
					case POST_FILE: {
						HttpPost uploadStream = new HttpPost(url);

						InputStreamEntity reqEntity = null;
						if (inputStream != null) {
							// inputLength goes out as the entity's content length. With a null
							// stream the POST is sent without a body.
							reqEntity = new InputStreamEntity(inputStream, inputLength);
							uploadStream.setEntity(reqEntity);
						}

						if (headers != null) {
							for (String name : headers.keySet()) {
								uploadStream.setHeader(name, headers.get(name));
							}
						}
						httpResponse = httpClient.execute(uploadStream, ApplicationContext.getInstance().getHttpContext());
						checkResponse(httpResponse);
						deliverStream(httpResponse.getEntity());
						break;
					}
					case POST_MULTI_PART: {
						HttpPost uploadStream = new HttpPost(url);

						// With a null stream nothing is sent and no result or error message is
						// delivered.
						if (inputStream != null) {
							MultiPartEntity multipartEntity = new MultiPartEntity();
							// Both spellings are checked. If both are present, the lower-case one
							// wins because it is applied second. Single quotes are turned into
							// double quotes.
							if (headers.get("Content-Disposition") != null) {
								multipartEntity.setContentDisposition(headers.get("Content-Disposition").replaceAll("'", "\""));
							}
							if (headers.get("content-disposition") != null) {
								multipartEntity.setContentDisposition(headers.get("content-disposition").replaceAll("'", "\""));
							}

							if (headers != null) {
								for (String name : headers.keySet()) {
									// Content-Type and Content-Disposition, in either spelling,
									// are kept off the request; the disposition travels in the
									// entity instead.
									if (!name.equals("Content-Type") && !name.equals("content-type") && !name.equals("Content-Disposition") && !name.equals("content-disposition")) {
										uploadStream.setHeader(name, headers.get(name));
									}
								}
							}

							// Part name, file name and type are fixed whatever the stream holds.
							multipartEntity.addPart("filename", "filename.png", inputStream, "image/png");
							uploadStream.setEntity(multipartEntity);

							httpResponse = httpClient.execute(uploadStream, ApplicationContext.getInstance().getHttpContext());
							checkResponse(httpResponse);
							deliverStream(httpResponse.getEntity());
						}
						break;
					}
				}
			} catch (IllegalArgumentException e) {
				handler.sendMessage(Message.obtain(handler, 1, e));
				Logger2.warn("HttpConnection", "Illegal address passed for HTTP connection: %s. %s", url, e.getMessage());
			} catch (Exception e) {
				handler.sendMessage(Message.obtain(handler, 1, e));
				Logger2.warn("HttpConnection", "Error connecting to URL: %s. %s", url, e.getMessage());
			} finally {
				// This run's own client: a chunking retry may already have started another run.
				client.getConnectionManager().shutdown();
			}
		} finally {
			// Hands this connection back to ConnectionManager on every path.
			ConnectionManager.getInstance().onConnectionComplete(this);
		}
	}

	/**
	 * Records the status, logs it, then throws for 400 and above with the response body as the
	 * message. Cookies are stored only for non-error responses.
	 */
	private void checkResponse(final HttpResponse response) throws HttpResponseException {
		statusCode = response.getStatusLine().getStatusCode();

		logResponse(response);

		if (isErrorStatus()) {
			String result = entityToString(response.getEntity());
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), result);
		} else {
			storeCookies(response);
		}
	}

	/**
	 * The result is the stream read back from the cache, not the network stream, so the response
	 * is always written to the cache first, even with a duration of 0.
	 */
	private void deliverStream(final HttpEntity entity) throws IOException {
		InputStream inputStream = entity.getContent();
		try {
			cache.storeStream(url, cacheDuration, inputStream);
			handler.sendMessage(Message.obtain(handler, 2, cache.getStream(url)));
		} catch (MalformedChunkCodingException e) {
			Logger2.warn("HttpConnection", "Had a chunking error.  Retrying URL %s.", url);
			ConnectionManager.getInstance().enqueue(this);
		}
	}

	/**
	 * Like deliverStream, the entity always goes through the cache, even with a duration of 0.
	 */
	private void deliverString(final HttpEntity entity) throws IOException {
		cache.storeStream(url, cacheDuration, entity.getContent());

		StringBuilder sb = new StringBuilder();
		sb.append(cache.getString(url));

		Message result = Message.obtain(handler, 2, sb);
		handler.sendMessage(result);

	}

	private void deliverBitmap(final HttpEntity entity) throws IOException {
		// Stored before the branch below, so the bitmap can be loaded from the cache or evicted
		// again.
		cache.storeStream(url, cacheDuration, entity.getContent());

		Bitmap bitmap = null;

		// Evict the cached copy if the bitmap result is not wanted
		if (returnBitmap) {
			if (imageRequest != null) {
				// Load the bitmap from the cached file
				String cachedBitmap = cache.getBitmapString(url);
				imageRequest.loadFileCached(cachedBitmap, BitmapLoader.CacheMode.DO_NOT_CACHE, BitmapLoader.SampleMode.SAMPLE_AUTO);
				bitmap = imageRequest.getBitmap();
			} else {
				bitmap = cache.getBitmap(url);
			}
		} else {
			cache.evict(url);
		}
		handler.sendMessage(Message.obtain(handler, 2, bitmap));
	}

	private void downloadToFile(final HttpEntity entity) throws IOException {
		// Without a path the response is not read and no result message is sent.
		if (filePath == null) {
			return;
		}
		FileUtils fileUtils = new FileUtils();
		File downloadFile = fileUtils.getFile(filePath);
		InputStream inputStream = entity.getContent();
		long entitySize = entity.getContentLength();
		long amountComplete = 0;
		FileOutputStream fos = null;
		try {
			int bytes;
			// 64 * 1024 = 65536 bytes per read.
			byte[] buf = new byte[64 * 1024];
			fos = new FileOutputStream(downloadFile);
			// read returns -1 at the end of the stream; with a non-empty buffer it never returns
			// 0.
			while ((bytes = inputStream.read(buf)) > 0) {
				amountComplete += bytes;
				if (progressListener != null) {
					// Percent done, for example 32768 of 131072 bytes gives 25.
					progressListener.setProgress((int) ((((double) amountComplete) / entitySize) * 100));
				}
				fos.write(buf, 0, bytes);
				fos.flush();
			}
		} catch (Exception e) {
			// Copy errors are logged and passed on, so the path is not delivered for an
			// incomplete file.
			Logger2.error("HttpConnection", e.getMessage());
			throw new IOException(e.getMessage(), e);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		handler.sendMessage(Message.obtain(handler, 2, filePath));
	}

	/**
	 * Is the response an error code?
	 * @return True/False
	 */
	public boolean isErrorStatus() {
		// True for every 4xx and 5xx status. A status of 0 (no response yet) counts as no error.
		return statusCode >= HttpStatus.SC_BAD_REQUEST;
	}

	/**
	 * Is the status code retryable?
	 * @return True/False
	 */
	private boolean isRetryableStatus() {
		// 0 means no response has been recorded since construction or the last retry().
		if (statusCode == 0) {
			return true;
		}
		
		for (int code : retryCodes) {
			if (code == statusCode) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Marks the connection for another attempt, up to three retries of retryable statuses.
	 * 
	 * @throws HttpRetryException 
	 */
	public void retry() throws HttpRetryException {
		// retryCount starts at 0, so three calls succeed (0 to 3) and the fourth throws. The count
		// limit is checked before the status.
		if (retryCount == 3) {
			throw new HttpRetryException("Connection to " + url + " failed with status " + statusCode + " on retry number " + retryCount + ".");
		}

		// Only 0 and the codes in retryCodes pass. This method only updates counters; it does not
		// enqueue anything.
		if (!isRetryableStatus()) {
			throw new HttpRetryException("Status " + statusCode + " is not retryable.");
		}

		// Reset the status code so we know we're trying again.
		retryCount++;
		statusCode = 0;
	}

	/**
	 * Is logging enabled?
	 */
	public boolean isLogging() {
		return loggingEnabled;
	}

	/**
	 * Load the data for this connection from the cache.
	 */
	private void loadFromCache() {
		// These methods read a stream from the cache, matching their network delivery. The
		// others fall through to the string branch.
		if (method == RequestMethod.GET_STREAM || method == RequestMethod.POST_OAUTH || method == RequestMethod.POST
				|| method == RequestMethod.POST_STREAM || method == RequestMethod.GET_OAUTH || method == RequestMethod.PUT_STREAM) {

			// The stream goes to the handler, whose receiver has to close it.
			@SuppressWarnings("resource")
			InputStream inputStream = cache.getStream(url);
			if (inputStream == null) {
				throw new RuntimeException("Null cache found while loading input stream.");
			}
			handler.sendMessage(Message.obtain(handler, 2, inputStream));

		} else if (method == RequestMethod.BITMAP) {

			Bitmap bitmap = null;
			if (imageRequest != null) {
				// Load the bitmap from the cached file
				String cachedBitmap = cache.getBitmapString(url);
				imageRequest.loadFile(cachedBitmap);
				bitmap = imageRequest.getBitmap();
			} else {
				bitmap = cache.getBitmap(url);
			}
			// May send a null bitmap without throwing, so the network fallback in run does not
			// happen here.
			handler.sendMessage(Message.obtain(handler, 2, bitmap));

		} else {
			String cachedString = cache.getString(url);
			if (cachedString == null) {
				throw new RuntimeException("Null cache found while loading string.");
			}

			Message result = Message.obtain(handler, 2, cachedString);
			handler.sendMessage(result);
		}
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Configure a connection.
	 * @param method Request method
	 * @param url Request URL
	 * @param cacheDuration URL cache duration
	 * @param requestBody Request body, string
	 * @param headers User-defined request headers
	 */
	public void configure(final RequestMethod method, final String url, final int cacheDuration, final String requestBody, final Map<String, String> headers) {
		configure(method, url, cacheDuration, requestBody, headers, null);
	}

	/**
	 * Configure a connection.
	 * @param method Request method
	 * @param url Request URL
	 * @param cacheDuration URL cache duration
	 * @param requestBody Request body, string
	 */
	public void configure(final RequestMethod method, final String url, final int cacheDuration, final String requestBody) {
		configure(method, url, cacheDuration, requestBody, null, null);
	}

	/**
	 * Configure a connection.
	 * @param method Request method
	 * @param url Request URL
	 * @param cacheDurationSeconds URL cache duration; zero or less disables cache lookup
	 * @param requestBody Request body, string
	 * @param headers User-defined request headers
	 * @param formParams Request parameters in name\value pairs
	 */
	public void configure(final RequestMethod method, final String url, final int cacheDurationSeconds, final String requestBody, final Map<String, String> headers, final List<BasicNameValuePair> formParams) {

		this.method = method;
		this.url = url;
		this.cacheDuration = cacheDurationSeconds;
		// Clearing is never done here, so reusing this instance with a positive duration still
		// skips the cache lookup.
		if (this.cacheDuration <= 0) {
			noCache = true;
		}

		this.requestBody = requestBody;
		this.headers = headers;
		this.formParams = formParams;

		// Queued as soon as it is configured; all fields must be set before this line.
		ConnectionManager.getInstance().enqueue(this);
	}

	/**
	 * Configure a connection whose response is written to a file.
	 * @param method Request method
	 * @param url Request URL
	 * @param cacheDurationSeconds URL cache duration
	 * @param requestBody Request body, string
	 * @param filePath Path of the file the response is written to
	 */
	public void configureFile(final RequestMethod method, final String url, final int cacheDurationSeconds,
			final String requestBody, final String filePath) {

		// Leaves headers, formParams, noCache, inputStream and the OAuth consumer as an earlier
		// configure set them.
		this.method = method;
		this.cacheDuration = cacheDurationSeconds;

		this.url = url;
		this.requestBody = requestBody;
		this.filePath = filePath;

		ConnectionManager.getInstance().enqueue(this);
	}

	/**
	 * Connect to an Http server and execute a GET command.
	 * @param url Url to hit
	 */
	public void getStream(final String url, final int cacheDuration) {
		configure(RequestMethod.GET_STREAM, url, cacheDuration, null);
	}

	/**
	 * Connect to an Http server and execute a GET command with the given headers.
	 * @param url Url to hit
	 */
	public void getStreamWithHeaders(final String url, final int cacheDuration, final Map<String, String> headers) {
		// GET_STREAM sends no body; this value is only logged. On a fresh instance it is null.
		configure(RequestMethod.GET_STREAM, url, cacheDuration, this.requestBody, headers);
	}

	/**
	 * Connect to an Http server and execute a POST command.
	 * @param url Url to hit
	 */
	public void post(final String url, final int cacheDuration, final String body, final Map<String, String> headers) {
		configure(RequestMethod.POST, url, cacheDuration, body, headers);
	}

	/**
	 * Connect to an Http server and execute a POST command.
	 * @param url Url to hit
	 */
	public void postStream(final String url, final int cacheDuration, final String body, final Map<String, String> headers) {
		configure(RequestMethod.POST_STREAM, url, cacheDuration, body, headers);
	}

	/**
	 * Connect to an Http server and execute a POST command stream the contents to a file.
	 * @param url Url to hit
	 */
	public void postStreamToFile(final String url, final int cacheDuration, final String body, final String filePath, final ProgressBarContainer progressListener) {
		this.progressListener = progressListener;
		configureFile(RequestMethod.POST_STREAM_TO_FILE, url, cacheDuration, body, filePath);
	}

	/**
	 * Connect to an Http server and execute a PUT command.
	 * @param url Url to hit
	 */
	public void put(final String url, final int cacheDuration, final String body, final Map<String, String> headers) {
		configure(RequestMethod.PUT, url, cacheDuration, body, headers);
	}

	/**
	 * Connect to an Http server and execute a DELETE command.
	 * @param url Url to hit
	 */
	public void delete(final String url, final int cacheDuration, final String body, final Map<String, String> headers) {
		configure(RequestMethod.DELETE, url, cacheDuration, body, headers);
	}

	public void getToFile(final String url, final int cacheDuration, final String filePath) {
		configureFile(RequestMethod.GET_STREAM_TO_FILE, url, cacheDuration, null, filePath);
	}

	public void getToFile(final String url, final int cacheDuration, final String filePath, final ProgressBarContainer progressListener) {
		this.progressListener = progressListener;
		configureFile(RequestMethod.GET_STREAM_TO_FILE, url, cacheDuration, null, filePath);
	}

	/**
	 * OAuth-signed POST accepting an XML response.
	 * @param url
	 * @param consumer
	 * @param xmlBody
	 */
	public void postOAuth(String url, OAuthConsumer consumer, String xmlBody) {
		this.oauthConsumer = consumer;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/xml");
		// With a 0 default duration, configure sets noCache, so no cache lookup happens.
		configure(RequestMethod.POST_OAUTH, url, this.defaultCacheDuration, xmlBody, headers);
	}

	/**
	 * OAuth-signed POST accepting the given response type.
	 * @param url
	 * @param consumer
	 * @param responseType
	 * @param requestBody
	 */
	public void postOAuth(String url, OAuthConsumer consumer, String responseType, String requestBody) {
		this.oauthConsumer = consumer;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", responseType);
		configure(RequestMethod.POST_OAUTH, url, this.defaultCacheDuration, requestBody, headers);
	}

	/**
	 * OAuth-signed POST of form parameters, without cache lookup.
	 * @param url
	 * @param consumer
	 * @param formParams
	 */
	public void postOAuthParams(String url, OAuthConsumer consumer, List<BasicNameValuePair> formParams) {
		this.oauthConsumer = consumer;
		noCache = true;
		// configure would set noCache for a duration of 0 anyway. Setting it first changes
		// nothing.
		configure(RequestMethod.POST_OAUTH, url, 0, null, null, formParams);
	}

	/**
	 * OAuth-signed POST of an OAuth verifier.
	 * @param url
	 * @param consumer
	 * @param oauthVerifier
	 */
	public void postOAuthVerifier(final String url, final OAuthConsumer consumer, final String oauthVerifier) {
		this.oauthConsumer = consumer;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("oauth_verifier", oauthVerifier);
		// The verifier is sent twice, as a header and as a form-style body, for example
		// "oauth_verifier=abc".
		configure(RequestMethod.POST_OAUTH, url, this.defaultCacheDuration, "oauth_verifier=" + oauthVerifier, headers);
	}

	/**
	 * OAuth-signed GET.
	 * @param url
	 * @param consumer
	 */
	public void getOAuth(String url, OAuthConsumer consumer) {
		this.oauthConsumer = consumer;

		configure(RequestMethod.GET_OAUTH, url, this.defaultCacheDuration, null);
	}

	/**
	 * Chooses multipart only when the type is exactly "multipart/form-data". "Content-Type" is
	 * checked before "content-type", and a value with parameters such as a boundary goes to
	 * POST_FILE.
	 */
	public void postFile(final String url, final int cacheDuration, final InputStream inputStream, final long length, final Map<String, String> headers) {
		String contentType = null;
		if (headers != null) {
			contentType = headers.get("Content-Type");
			if (contentType == null) {
				contentType = headers.get("content-type");
			}
		}

		if ("multipart/form-data".equals(contentType)) {
			configureStream(RequestMethod.POST_MULTI_PART, url, cacheDuration, inputStream, length, headers);
		} else {
			configureStream(RequestMethod.POST_FILE, url, cacheDuration, inputStream, length, headers);
		}
	}

	/**
	 * Configure a connection with streaming parameters.
	 * 
	 * @param method Request method
	 * @param url Request URL
	 * @param cacheDuration URL cache duration
	 * @param inputStream Input stream
	 * @param inputLength Input stream length
	 * @param headers User-defined request headers
	 */
	private void configureStream(final RequestMethod method, final String url, final int cacheDuration,
			final InputStream inputStream, final long inputLength, final Map<String, String> headers) {

		// Leaves requestBody, formParams and noCache unchanged.
		this.method = method;
		this.url = url;
		this.cacheDuration = cacheDuration;
		this.inputStream = inputStream;
		this.inputLength = inputLength;
		this.headers = headers;

		ConnectionManager.getInstance().enqueue(this);
	}

	/**
	 * Copies each Set-Cookie header into the WebView CookieManager under the request host.
	 */
	private void storeCookies(final HttpResponse response) {
		Header[] headers = response.getHeaders("Set-Cookie");

		for (Header header : headers) {
			String cookie = header.getValue();
			CookieManager.getInstance().setCookie(Uri.parse(url).getHost(), cookie);

			// Each cookie schedules its own sync about 1 s later. CookieSyncManager.getInstance
			// needs createInstance to have been called earlier in the process.
			new WireTask<Void, Void, Void>() {

				@Override
				protected Void doWork(Void... params) {
					SystemClock.sleep(1000);
					return null;
				}

				@Override
				protected void onTaskResult(Void result) {
					CookieSyncManager syncManager = null;
					syncManager = CookieSyncManager.getInstance();
					syncManager.sync();
				}

			}.execThreaded(new Void[]{null});
		}
	}

	/**
	 * Returns "" when the body cannot be read. Bytes are decoded with the platform default
	 * charset.
	 */
	private String entityToString(final HttpEntity entity) {
		String result = "";
		ByteArrayOutputStream entityOutputStream = new ByteArrayOutputStream();
		try {
			entity.writeTo(entityOutputStream);
			result = entityOutputStream.toString();
			entityOutputStream.close();
		} catch (IOException e) {
			Logger2.error("HttpConnection", e, "Error writing entity to output string.");
		}
		return result;
	}

	/**
	 * Log a HTTP request.
	 */
	public void logRequest() {
		if (loggingEnabled) {
			StringBuilder sb = new StringBuilder();

			sb.append("HTTP Request\n");
			sb.append("---------------------\n");
			sb.append("URL: ");
			sb.append(url);
			sb.append("\n");
			sb.append("Method: ");
			sb.append(method);
			sb.append("\n");
			if (headers != null && !headers.isEmpty()) {
				sb.append("Headers:\n");
				for (String key : headers.keySet()) {
					String value = headers.get(key);
					sb.append("     ");
					sb.append(key);
					sb.append(": ");
					sb.append(value);
					sb.append("\n");
				}
			}

			if (formParams != null && !formParams.isEmpty()) {
				sb.append("Parameters:\n");
				for (BasicNameValuePair nvp : formParams) {
					sb.append("     ");
					sb.append(nvp.getName());
					sb.append(": ");
					sb.append(nvp.getValue());
					sb.append("\n");
				}
			}

			if (requestBody != null && !requestBody.isEmpty()) {
				sb.append("\nData:\n");
				sb.append(requestBody);
				sb.append("\n");
			}

			sb.append("=====================\n");

			Logger2.debug("HttpConnection", sb.toString());
		}
	}

	/**
	 * Log a HTTP response.
	 */
	public void logResponse(final HttpResponse response) {
		if (loggingEnabled) {
			StringBuilder sb = new StringBuilder();

			sb.append("HTTP Response\n");
			sb.append("---------------------\n");
			sb.append("URL: ");
			sb.append(url);
			sb.append("\n");
			sb.append("Method: ");
			sb.append(method);
			sb.append("\n");
			sb.append("Status code: ");
			sb.append(statusCode);
			sb.append("\n");
			sb.append("Message: ");
			sb.append(response.getStatusLine().getReasonPhrase());
			sb.append("\n");
			sb.append("Length: ");
			// Prints -1 when the length is unknown.
			sb.append(response.getEntity().getContentLength());
			sb.append("\n");

			sb.append("Headers: ");
			sb.append("\n");
			for (Header header : response.getAllHeaders()) {
				sb.append("     ");
				sb.append(header.getName());
				sb.append(": ");
				sb.append(header.getValue());
				sb.append("\n");
			}

			sb.append("=====================\n");

			Logger2.debug("HttpConnection", sb.toString());
		}
	}
}
