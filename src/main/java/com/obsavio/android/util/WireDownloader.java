package com.obsavio.android.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.obsavio.android.WireFragment;
import com.obsavio.android.cache.HttpConnection;
import com.obsavio.android.container.ProgressBarContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.runtime.ApplicationContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Fetches a zipped application package into the documents directory and unpacks it next to the
 * zip, optionally after an update check. Every HTTP and unzip result arrives as a Handler message:
 * what 0 is completion, 1 an error with an Exception in obj, 2 a success with the payload in obj.
 */
public class WireDownloader {

	private RootView appContainer;
	private String zipPath = null;
	private String appToken = null;
	private String extractDir = null;
	private ProgressBarContainer callback;
	private String buildId;
	private String account;
	private String credentialType;
	private String credentialsJson;
	private Handler handler;
	private boolean callbackSent = false;
	private String buildType;

	RootView getAppContainer() {
		return appContainer;
	}

	public WireDownloader(RootView container) {
		super();
		this.setAppContainer(container);
	}
	
	public WireDownloader(Handler handler) {
		this.setHandler(handler);
	}

	public void setAppContainer(RootView appContainer) {
		this.appContainer = appContainer;
	}

	void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Uses the callback stored by checkForUpdate, not the one passed to startDownload. Does
	 * nothing when that field is null or callbackSent is set.
	 */
	private void notifyCallback() {
		ProgressBarContainer callback = this.callback;
		if (callback != null && !callbackSent) {
			callback.runCompleteActions();
		}
	}

	/**
	 * <p> Starts an application download. </p>
	 *
	 * @param appToken
	 *            The application token.
	 * @param postContent
	 *            The JSON string posted with the download request.
	 * @param callback  Optional.  Passed on to the download request.
	 */
	public void startDownload(String appToken, String postContent, ProgressBarContainer callback) {
		File documentsDir = FileUtils.getInstance().getDocumentsDir();
		// Kept in fields because the unpack handlers read them later. Token "abc" gives
		// "<documents>/abc.zip", extracted into "<documents>/abc".
		zipPath = documentsDir.getAbsolutePath() + "/" + appToken + ".zip";
		extractDir = documentsDir.getAbsolutePath() + "/" + appToken;
		ApplicationContext instance = ApplicationContext.getInstance();
		// Without a network nothing is requested, and neither the callback nor the outer handler
		// is told.
		if (instance.isNetworkConnected()) {
			String url = "https://content.buildservice.example/api/v2/buildservice/package/release/" + appToken;
			Logger2.warn("WireDownloader", "postContent=%s", postContent);
			requestWire(url, postContent, zipPath, callback);
		} else {
			Logger2.info("WireDownloader", "No network connection.");
		}
	}

	/**
	 * <p> Requests the application package and unpacks it when it arrives. </p>
	 *
	 * @param url
	 *            The URL to use in obtaining the binary application package.
	 * @param postContent
	 *            The JSON string posted with the request.
	 * @param filePath
	 *            The path the package is saved to.
	 * @param callback
	 *            Optional.  Passed on to the download request.
	 */
	private void requestWire(String url, String postContent, String filePath,
			final ProgressBarContainer callback) {
		
		// The no-argument Handler binds to the calling thread's Looper, so this must run on a
		// thread that has one, and replies are handled there. A success (2) is unpacked and then
		// reported to the outer handler.
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					onComplete();
					break;
				}

				case 1: {
					Exception e = (Exception) msg.obj;
					reportError(e);
					break;
				}

				case 2: {
					String pkg = (String) msg.obj;
					unpackWireAndNotify(pkg);
					break;
				}
				}
			}
		};

		// Requests the fetching of the binary.
		new HttpConnection(mHandler).postStreamToFile(url, 0, postContent, filePath, callback);
	}

	/**
	 * <p>
	 * Checks for a new application package update without credentials.
	 * </p>
	 *
	 * @param appToken
	 *            The application token.
	 * @param callback
	 *            Optional. If specified, it is notified once a download has been unpacked.
	 * @param buildId	Optional.  If specified, the update check endpoint is queried first.
	 * @param buildType	The build type.  For <i>release</i> and <i>production</i> builds the users are asked before a new version
	 * 					is downloaded, other builds update without user interaction.  <i>adhoc</i> builds are not checked.
	 */
	public void checkForUpdateDefaults(String appToken, ProgressBarContainer callback,
			final String buildId, String buildType) {
		// Null account and credentials type, so no credentials body is built.
		checkForUpdate(appToken, callback, buildId, buildType, null, null);
	}	
		
	/**
	 * <p>
	 * Checks for a new application package update.
	 * </p>
	 *
	 * @param appToken
	 *            The application token.
	 * @param callback
	 *            Optional. If specified, it is notified once a download has been unpacked.
	 * @param buildId	Optional.  If specified, the update check endpoint is queried first.
	 * @param buildType	The build type.  For <i>release</i> and <i>production</i> builds the users are asked before a new version
	 * 					is downloaded, other builds update without user interaction.  <i>adhoc</i> builds are not checked.
	 * @param account 	Optional.  If specified together with the credentials type, the request carries these credentials.
	 * @param credentialsType Optional.  If specified together with the account, the request carries these credentials.
	 */
	public void checkForUpdate(final String appToken, final ProgressBarContainer callback,
			final String buildId, String buildType, final String account, final String credentialsType) {		
		if (appToken != null) {
			// Trimmed once here. All paths and URLs below use the trimmed field, so " abc " and
			// "abc" target the same files.
			this.appToken = appToken.trim();
			
			zipPath = FileUtils.getInstance().getDocumentsDir().getAbsolutePath() + "/" + this.appToken + ".zip";
			extractDir = FileUtils.getInstance().getDocumentsDir().getAbsolutePath() + "/" + this.appToken;
			
			// Stored before the adhoc check because the asynchronous handlers and handleUpdateInfo
			// read these fields later. An adhoc call still overwrites them.
			this.buildId = buildId;
			this.callback = callback;
			this.account = account;
			this.credentialType = credentialsType;
			this.buildType = buildType;

			// Case-insensitive, so "AdHoc" is skipped too. Returns before any request or callback
			// notification.
			if ("adhoc".equalsIgnoreCase(buildType)) {
				Logger2.warn("WireDownloader", "Refusing to check updates for an adhoc-mode app.");
				return;
			}
			// Built only when both values are present. Otherwise credentialsJson keeps whatever an
			// earlier call left.
			if (account != null && credentialsType != null) {
				this.credentialsJson = String.format(
						"{ \"credentials\" : [ { \"type\" : \"%s\", \"account\": \"%s\" } ] }",
						credentialsType, account);
			}
			ApplicationContext instance = ApplicationContext.getInstance();
			if (instance.isNetworkConnected()) {
				// With a build identifier the update check endpoint is queried first.
				//
				if (buildId != null) {
					// A null build type checks the dev channel. For example, token "abc" with
					// build "42" gives .../check/android/dev/abc/42.
					String url = "https://content.buildservice.example/api/v3/buildservice/check/android/"
							+ (buildType == null ? "dev" : buildType)
							+ "/"
							+ this.appToken + "/" + buildId;

					// Check for an update with the account credentials.
					//
					if (account != null && credentialsType != null) {
						checkUpdateWithCredentials(url);
					} else {
						// Check for an update without credentials.
						//
						checkUpdate(url);
					}
				} else {
					if (account != null && credentialsType != null) {
						// Forces a download with credentials.
						//
						startDownload(this.appToken, credentialsJson, this.callback);
					} else {
						// Only the exact string "production" selects the release package.
						// "release" and any other type, including null, fall to dev.
						String restOfUrl = (buildType != null && buildType.equals("production")
								? "https://content.buildservice.example/api/v3/buildservice/package/android/release/"
								: "https://content.buildservice.example/api/v3/buildservice/package/android/dev/"
								);
						downloadFile(restOfUrl + this.appToken, zipPath, this.callback);
					}
				}
			} else {
				Logger2.info("WireDownloader", "No network connection.");
			}
		} else {
			Logger2.warn("WireDownloader", "Can't check for updates - no app token.");
		}
	}

	private void onComplete() {
		/* STUB */
	}

	/**
	 * The error goes to the outer handler as what 1 before it is logged. A null exception is still
	 * forwarded but not logged.
	 */
	private void reportError(Exception e) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, 1, e));
		}
		if (e != null) {
			Logger2.error("WireDownloader", e, "Error downloading wire: %s.", e.getMessage());
		}
	}

	/**
	 * Performs a file download.
	 *
	 * @param restOfUrl
	 *            The URL of the package.
	 * @param savePath
	 *            The save path.
	 * @param callback
	 *            The callback.
	 */
	private void downloadFile(String restOfUrl, final String savePath, ProgressBarContainer callback) {
		// Unlike requestWire, a success here unpacks without sending what 2 to the outer handler.
		String completeUrl = restOfUrl;
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String rawString;
				switch (msg.what) {
				case 0: {
					onComplete();
					break;
				}

				case 1: {
					Exception e = (Exception) msg.obj;
					Logger2.error("WireDownloader", e, "Error downloading wire: %s",
							e.getMessage());
					reportError(e);
					break;
				}

				case 2: {
					rawString = (String) msg.obj;
					unpackWire(rawString);
					break;
				}
				}
			}
		};

		if (callback == null) {
			new HttpConnection(mHandler).getToFile(completeUrl, 0, savePath);
		} else {
			new HttpConnection(mHandler).getToFile(completeUrl, 0, savePath, callback);
		}
	}

	/**
	 * Unpacks the downloaded wire and notifies the handler.
	 *
	 * @param buildWire
	 *            The build wire.
	 */
	private void unpackWireAndNotify(String buildWire) {
		// Extracts the file at zipPath, not the argument, into extractDir. On success the zip is
		// cleaned up and then the outer handler gets what 2. On failure the extractor's exception
		// is forwarded.
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				File zipFile;

				switch (msg.what) {
				case 0:
					zipFile = (File) msg.obj;
					cleanupDownload(zipFile);
					if (handler != null) {
						// Send out notification.
						handler.sendMessage(Message.obtain(handler, 2));
					}
					break;
				case 1: {
					Exception x = (Exception) msg.obj;
					reportError(x);
					break;
				}
				}
			}
		};
		// Both paths are read when extraction starts, so a later startDownload or checkForUpdate
		// with another token redirects it.
		File zipFile = new File(zipPath);
		new ZipExtractor(mHandler).extract(zipFile, extractDir);
	}

	/**
	 * Unpacks the wire.
	 *
	 * @param buildWire
	 *            The build wire.
	 */
	private void unpackWire(final String buildWire) {
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				File zipFile;

				switch (msg.what) {
				case 0:
					zipFile = (File) msg.obj;

					cleanupDownload(zipFile);
					break;

				case 1: {
					// The extractor's own exception is replaced by one naming the payload.
					reportError(new Exception(String.format(
							"Unzipping the zip file (%s) failed for some reason.", buildWire)));
					break;
				}
				}
			}
		};
		File zipFile = new File(zipPath);
		new ZipExtractor(mHandler).extract(zipFile, extractDir);
	}

	/**
	 * Cleans off the downloaded artifacts
	 *
	 * @param zipFile
	 *            The file to remove.
	 */
	private void cleanupDownload(File zipFile) {
		// Order matters: the zip is deleted first (result ignored), then the container is touched
		// only when it shows this downloader's app token, and the callback is notified last.
		RootView appContainer;

		if (zipFile != null) {
			zipFile.delete();
		}

		appContainer = getAppContainer();
		if (appContainer != null && appToken != null && appToken.equals(appContainer.getAppToken())) {
			getAppContainer().onUpdateDownloaded(null);
		}

		notifyCallback();
	}

	/* ---------------------------------- Utility Helper Methods ------------------------------- */

	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Checks the update
	 *
	 * @param restOfUrl
	 *            The URL of the update check.
	 */
	private void checkUpdate(String restOfUrl) {
		// The response is read as an XML properties set. Anything that fails to parse, an empty
		// body included, counts as no update and only notifies the callback.
		String completeUrl = restOfUrl;
		Handler completionHandler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				InputStream is;

				switch (m.what) {
				case 0:
					onComplete();
					break;

				case 1:
					Exception e = (Exception) m.obj;
					Logger2.error("WireDownloader", e, "Error checking for updates: %s.",
							e.getMessage());
					reportError(e);
					break;

				case 2:
					is = (InputStream) m.obj;
					Properties props = new Properties();
					try {
						// loadFromXML closes the stream when it returns.
						props.loadFromXML(is);
					} catch (Exception e1) {
						closeQuietly(is);
						Logger2.info("WireDownloader", "No Update...");
						// Not a legit properties set.
						//
						notifyCallback();
						return;
					}
					try {
						handleUpdateInfo(props, buildType);
					} catch (Exception e2) {
						reportError(e2);
						notifyCallback();
					}
					break;

				default:
					/* do nothing */
				}
			}
		};
		new HttpConnection(completionHandler).getStream(completeUrl, 0);
	}

	/**
	 * Checks for product update.
	 *
	 * @param restOfUrl
	 *            The URL of the update check.
	 */
	private void checkUpdateWithCredentials(String restOfUrl) {
		Handler completionHandler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				Properties props;
				InputStream is;

				switch (m.what) {
				case 2:
					is = (InputStream) m.obj;
					props = new Properties();
					try {
						props.loadFromXML(is);
					} catch (Exception e1) {
						closeQuietly(is);
						Logger2.info("WireDownloader", "No update.");
						// Not a legit properties set.
						//
						notifyCallback();
						return;
					}
					try {
						handleUpdateInfo(props, buildType);
					} catch (Exception e2) {
						reportError(e2);
						notifyCallback();
					}
					break;

				case 1:
					Exception e = (Exception) m.obj;
					Logger2.error("WireDownloader", e,
							"Error checking product for update: %s.", e.getMessage());
					reportError(e);
					break;
				case 0:
					onComplete();
					break;

				default:
					/* do nothing */
				}
			}
		};
		HttpConnection connection = new HttpConnection(completionHandler);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		// The reply is parsed with loadFromXML, so XML is requested.
		headers.put("Accept", "text/xml");
		connection.post(restOfUrl, 0, credentialsJson, headers);
	}

	/**
	 * Handle the case when we get an update.
	 *
	 * @param props
	 *            The update properties, including the alert texts.
	 */
	private void handleUpdateInfo(final Properties props, String buildType) {
		// Any parsed properties mean an update exists. With credentials, the package is fetched
		// from the v2 release endpoint and unpacked with notification. Release and production
		// builds ask the user first. All other build types download from dev without asking.
		AlertDialog.Builder builder;

		if (props != null) {
			if (account != null && credentialType != null) {
				// Kick off the download with the credentials
				//
				String credentials = String.format(
						"{ \"credentials\" : [ { \"type\" : \"%s\", \"account\": \"%s\" } ] }",
						credentialType, account);
				getAppContainer().showUpdatingDialog();
				String restOfUrl = "https://content.buildservice.example/api/v2/buildservice/package/release/"
						+ this.appToken + "/" + buildId;
				this.requestWire(restOfUrl, credentials, zipPath, callback);
			} else {
				if ("release".equals(buildType) || "production".equals(buildType)) {
					// The dialog is built on the current activity. Button texts and the message
					// come from the update properties.
					builder = new AlertDialog.Builder(WireFragment.currentActivity);
					builder.setPositiveButton(props.getProperty("alertNewVersionOkButton"),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							getAppContainer().showUpdatingDialog();
							downloadLatest();
						}
					});
					builder.setNegativeButton(props.getProperty("alertNewVersionSkipButton"),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Skipping downloads nothing and does not notify the callback.
							dialog.cancel();
						}
					});
					builder.setMessage(props.getProperty("alertNewVersionTitle"));
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Auto-update this dev app...
					//
					getAppContainer().showUpdatingDialog();
					String restOfUrl = "https://content.buildservice.example/api/v3/buildservice/package/android/dev/"
							+ this.appToken + "/" + buildId;
					downloadFile(restOfUrl, zipPath, this.callback);					
				}
			}
		}
	}

	private void downloadLatest() {
		// For example, token "abc" with build "42" gives .../package/android/release/abc/42.
		String completeUrl = "https://content.buildservice.example/api/v3/buildservice/package/android/release/"
				+ this.appToken + "/" + buildId;
		downloadFile(completeUrl, zipPath, this.callback);
	}
}
