/*
 * Loads content chosen by the action's attributes. With no "intent" and no "external", it refills
 * a target container: an include is relaunched with new parameters, and any other container gets
 * new attributes and a queued layout. An "application/pdf" intent copies or downloads a PDF and
 * opens it in a viewer, "external" opens a file or URL in another app, and any other "intent" goes
 * to a registered LaunchIntent. Paths end in complete, some later from a queued task, a download
 * handler or a handler callback. filePath, mimeType and downloadUrl are set by loadPdf just before
 * openPdf or downloadFile reads them.
 */
package com.obsavio.android.action;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;

import app.scanner.FlagHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.obsavio.android.WireFragment;
import com.obsavio.android.intent.LaunchIntent;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireImage;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.PathResolver;
import com.obsavio.android.cache.HttpConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadAction extends Action {
	/**
	 * Local path that openPdf opens: the copied file in external storage, or the fixed download
	 * target.
	 */
	private String filePath;
	private Container targetContainer;
	/**
	 * Created by showProgress or showDownloadDialog; dismissProgress closes it but leaves the
	 * reference in place.
	 */
	private ProgressDialog progressDialog = null;
	private String downloadUrl;
	private String mimeType;
	
    public LoadAction(ActionManager actionManager, Action parent, Map<String, String> attributes) {
        super(actionManager, parent, attributes);
	}

    private void showProgress(String message) {
        this.progressDialog = ProgressDialog.show(ApplicationContext.getAppContext(), "", message);
    }

    /**
     * Downloads downloadUrl into filePath through HttpConnection, which reports progress as
     * messages to the handler below. loadPdf calls this on the UI thread, so the Handler binds to
     * that thread's looper and the dialogs are shown from there.
     */
    private void downloadFile() {
        // message codes: 0 = download started, 1 = download failed, 2 = download finished
        final Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    // On finish, the dialog is dismissed and openPdf opens the file, which also
                    // completes the action.
                    case 2:
                        dismissProgress();
                        openPdf();
                        break;
                    case 1:
                        // On failure, msg.obj carries the exception, and the action completes with
                        // targetContainer without opening anything.
                        Exception ex = (Exception) msg.obj;
                        Logger2.error("Load", ex, "Error downloading file: %s.", ex.getMessage());
                        dismissProgress();
                        complete(getTargetContainer());
                        break;
                    case 0:
                        showDownloadDialog();
                        break;
                    default:
                        break;
                }
            }

        };

        HttpConnection conn = new HttpConnection(progressHandler);
        conn.getToFile(downloadUrl, 0, filePath);


    }

	/**
	 * Resolves the target and either relaunches an include or re-applies attributes to a plain
	 * container. In both cases the action completes from a queued LayoutTask, not on return.
	 */
	private void loadContainer() {
		try {
            targetContainer = resolveTarget();

			if (targetContainer instanceof IncludeContainer) {
				final IncludeContainer include = (IncludeContainer) targetContainer;
		        try {
					// The action's attributes are resolved against the current container, and
					// "target" is removed so it is not passed on as an include parameter.
					final Map<String, String> includeParams = getProperties().resolveAttributes(container);
		        	includeParams.remove("target");

		        	if (includeParams.containsKey("file")){
		        		String wireFileName = includeParams.get("file");
		        		String[] WireFileNameSplit = null;

		        		if (wireFileName != null){
		        			// clean up the wirefile name so we can get the id
		        			WireFileNameSplit = StringUtils.splitByChar(wireFileName, '.');
		        		}

		        		// for a .wire include, load its scan response wire first and wait until it has rendered
		        		if (WireFileNameSplit != null && WireFileNameSplit.length > 1 && WireFileNameSplit[1].equals("wire")) {
		        			// The file name is split on '.', so "Home.wire" gives the id "Home".
		        			// On a ClientAppScreenImpl this becomes the handle "Wire_Load_Home".
		        			// The extra load happens only if the app definition holds an item with
		        			// that handle.
		        			String scanResponseWireId = WireFileNameSplit[0];
	        				if (WireFragment.getCurrentActivity() instanceof ClientAppScreenImpl) {
		        				FlagHolder rspWireRenderChkObj = AppMain.appRepository.clientState.session;
		        				scanResponseWireId =
			        				   "Wire_Load_" +
		        				       scanResponseWireId;

	        				   if (AppMain.appRepository.appDefinition.items.findByHandle(scanResponseWireId) != null){
		        				   ClientAppScreenImpl currentScreen = (ClientAppScreenImpl) WireFragment.getCurrentActivity();
		        				   // load the wire outside of the parsing thread
			        			   currentScreen.loadWire(scanResponseWireId, false, true);

			        			   // Blocks this thread only while the session FlagHolder's
			        			   // enabled flag is off. The wait has no timeout and returns only
			        			   // when this same object is notified; any exception from it is
			        			   // swallowed.
			        			   synchronized (rspWireRenderChkObj) {
			        				   try {
			        					   if (!rspWireRenderChkObj.enabled) {
			        						   rspWireRenderChkObj.wait();
			        					   }
			        				   } catch (Exception e) {

			        				   }
			        			   }
		        				   }
	        				   }
		        		}
		        	}

		        	// reset the scan wire flag before launching the include
		        	AppMain.appRepository.clientState.session = new FlagHolder();

		        	android.os.Process.getThreadPriority(android.os.Process.myTid());

		            // The callback runs after the include has launched. It queues a LayoutTask
		            // that applies the parameters to the include and only then completes the
		            // action.
		            include.launch(includeParams, new Runnable() {
		                @Override
						public void run() {
		                    ApplicationContext.getInstance().getWire().queueTask(new LayoutTask(include) {
		                        @Override
                                protected void execute() {
		                            ApplicationContext.getInstance().getWire().loadContainerProps(targetContainer, includeParams);
		                            complete(LoadAction.this.container);
		                        }
		                    });
		                }
		            });
		        } catch (Exception e) {
		            Logger2.error("Load", e, "Error loading include: %s", e.getMessage());
	                complete(container);
	            }
			} else {
		        try {
		            Map<String, String> params = getProperties().resolveAttributes(container);
		            params.remove("target");
	
		            // When only "target" was given, nothing is left after removing it, so the
		            // container's own attributes are reapplied to its children instead.
		            if (params.size() > 0) {
		                ApplicationContext.getInstance().getWire().applyChildAttributes(targetContainer, params);
		            } else {
		                ApplicationContext.getInstance().getWire().applyChildAttributes(targetContainer, targetContainer.getAttributeManager().getAttributes());
		            }

		            // loadContainerProps still receives the possibly empty params map, even when
		            // the container's own attributes were used above.
		            ApplicationContext.getInstance().getWire().loadContainerProps(targetContainer, params);

                    ApplicationContext.getInstance().getWire().queueLayout(targetContainer);
                    if (targetContainer instanceof WireImage) {
                    	((WireImage) targetContainer).unsuppress();
                    }
		            
                    // Completion is queued as a LayoutTask after the layout request rather than
                    // run here.
                    ApplicationContext.getInstance().getWire().queueTask(new LayoutTask(targetContainer) {
                        @Override
					    protected void execute() {
                            complete(LoadAction.this.container);
	    	            }
					});
		        } catch (Exception e) {
		            Logger2.error("Load", e, "Error loading container: %s", e.getMessage());
		            complete(container);
		        }
			}
		} catch (RuntimeException e) {
	        complete(container);
	        throw e;
		}
}
	
	/**
	 * Looks up a handler by the "intent" attribute and passes it every other non-empty resolved
	 * attribute. Completion comes from the handler's onDone callback, or at once if no handler is
	 * registered.
	 */
	private void launchIntent() {
		LaunchIntent handler = ApplicationContext.getInstance().getHandler(getAttribute("intent"));
		
		if (handler == null) {
			Logger2.error("Load", "No launch configuration was found for intent `%s`.", getAttribute("intent"));
			
			complete(container);
			return;
		}
		
		handler.setOnDone(new Runnable() {
			public void run() {
				complete(container);
			}
		});
		
		Map<String, String> args = new HashMap<String, String>();
		
		for (String key : getProperties().getAttributes().keySet()) {
			String attribute = getAttribute(key);
			
			if (!"intent".equals(key) && !attribute.isEmpty()) {
				args.put(key, attribute);
			}
		}
		
		handler.launch(new HashMap<String, String>(args));
	}

	private void showDownloadDialog() {
        this.progressDialog = ProgressDialog.show(ApplicationContext.getAppContext(), "", "Downloading PDF");
    }
	
	private void dismissProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}
	
	Container getTargetContainer() {
		return targetContainer;
	}
	
	/**
	 * Opens filePath with an ACTION_VIEW intent of type mimeType. A missing viewer activity is
	 * only logged, and the action completes with targetContainer either way.
	 */
	void openPdf() {
		File pdfFile = new File(this.filePath);
		Uri uri = Uri.fromFile(pdfFile);
		Intent reader = new Intent(Intent.ACTION_VIEW);	
		reader.setDataAndType(uri, this.mimeType);
		
		reader.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			ApplicationContext.getAppContext().startActivity(reader);
		} catch (ActivityNotFoundException ex) {
            Logger2.error("LOAD", "unable to launch intent with type:" + reader);
		}
		complete(targetContainer);
	}

	/**
	 * Returns true when any activity matches ACTION_VIEW for mimeType with the default category.
	 * Otherwise it shows an alert on the current activity and returns false, and loadPdf then
	 * takes its download path.
	 */
	boolean hasPdfReader(Context ctx, String mimeType) {
		
		PackageManager packageManager = ctx.getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setType(mimeType);
		List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
		    return true;
		}
		else {
		   //app not installed
			AlertDialog.Builder builder = new AlertDialog.Builder(WireFragment.currentActivity);
			builder.setMessage("A PDF reader is required to view this file.  Please download a the appropriate app from the Google Play Store")
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               dialog.cancel();
			           }
			       });
			 
			AlertDialog alert = builder.create();
			alert.show();
		}
		return false;
		
	}
	
	@Override
    public void run2(Container container) {
		// Stored first, because the download-failure handler and openPdf complete with targetContainer.
		targetContainer = container;
		applyAttributes();
		String intentName = getProperties().getString("intent", container);
		String urlName = getProperties().getString("url", container);
		boolean external = getProperties().getBoolean("external", container);
		String fileName = getProperties().getString("file", container);
		getProperties().getString("asset",container);

		// Branch order decides overlaps. An "application/pdf" intent with external=true goes to
		// loadPdf because that test comes first. With external=true but neither url nor file, it
		// falls through to the "intent" check or the error.
		if (intentName == null && !external) {
			loadContainer();
		} else if ("application/pdf".equalsIgnoreCase(intentName)) {
            loadPdf(intentName, fileName, urlName);
		} else if(external && (urlName != null || fileName != null)) {
            loadExternal(fileName, urlName);
        } else if (hasAttribute("intent")) {
			launchIntent();
		} else {
			Logger2.error("Load", "Couldn't load - a 'url' or 'file' attribute must be provided.");
			complete(container);
		}
	}

    /**
     * A file name is copied to external storage and opened through a file URI; a URL is parsed
     * directly. Either way, the MIME type comes from the lower-cased extension, and complete runs
     * in finally on every path.
     */
    private void loadExternal(String fileName, String urlName) {
        try {
            Uri uri;
            String extension;

            if(fileName != null) {

                // Copy live file to external storage to load it externally
                PathResolver resolver = new PathResolver();
                extension = MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase();
                String liveFile = resolver.resolve(fileName, this.getActionManager().getRootContainer());
                // The destination name is fixed apart from its extension: "report.pdf" gives
                // "<external storage>/test.pdf". Every external load with the same extension
                // therefore reuses one file.
                File dest = new File(Environment.getExternalStorageDirectory().getPath() + "/test." + extension);

                // If the file cannot be resolved it may have been shipped in the release
                // so we'll attempt to pull from there
                if(liveFile == null) {
                    try {
                        if(!FileUtils.copyStream(WireFragment.getCurrentActivity().getAssets().open(fileName), new FileOutputStream(dest))) {
                            throw new IOException("File didn't copy correctly for some reason.");
                        }
                    } catch(IOException ex) {
                        Logger2.error("Load", ex, "Couldn't copy fileName file external storage for loading: ", ex.getMessage());
                    }
                } else {
                    FileUtils.copyFile(new File(liveFile), dest);
                }

                // Build URI for file
                uri = Uri.fromFile(dest);
            } else {
                extension = MimeTypeMap.getFileExtensionFromUrl(urlName).toLowerCase();
                uri = Uri.parse(urlName);
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                intent.setDataAndType(uri,  type);
                Logger2.info("Load", "Launching intent for URI `%s` with mime type `%s`.", uri, type);
                ApplicationContext.getAppContext().startActivity(intent);

            } catch (ActivityNotFoundException e) {
                Logger2.error("Load", e, "Activity not found for external load: %s.", uri);
            }
        } finally {
            complete(container);
        }
    }

    /**
     * Compares canonical paths with a trailing separator, so "/data/docs2/a.pdf" does not count as
     * inside "/data/docs". A name like "../a.pdf" canonicalises outside the base and returns
     * false, and so does any IOException.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * With a file name and a PDF viewer present, the file is copied into external storage and
     * opened directly. Otherwise the url is downloaded first. hasPdfReader runs only when a file
     * name is set, since the && short-circuits.
     */
    private void loadPdf(String intentName, String fileName, String urlName) {
        try {
            // With a PDF viewer on the device, copy the file to external storage and open it from there
            if (fileName != null && hasPdfReader(ApplicationContext.getAppContext(), "application/pdf")) {
                showProgress("Launching PDF");
                RootView rv = container instanceof RootView ? (RootView) container : container.getRootView();

                // The copy target is the external storage root plus the raw file name; the check
                // below rejects names that resolve outside that folder.
                String newFileName = Environment.getExternalStorageDirectory().getPath() + "/" + fileName;
                File f = new File(newFileName);
                if (!isInsideFolder(Environment.getExternalStorageDirectory(), f)) {
                    Logger2.error("Load", "PDF file name resolves outside external storage: %s.", fileName);
                    dismissProgress();
                    complete(container);
                    return;
                }

                InputStream stream = FileUtils.getInstance().openStream(fileName, rv);

                // If the output file cannot be opened, the source stream is closed, the dialog
                // dismissed and the action completed before returning.
                FileOutputStream m_fop = null;
                try {
                    m_fop = new FileOutputStream(f);
                } catch (IOException ioe) {
                    Logger2.error("Load", ioe, "Error writing PDF fileName: %s.", ioe.getMessage());
                    dismissProgress();
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                    complete(container);
                    return;
                }

                FileUtils.copyStream(stream, m_fop);

                File openthis = new File(newFileName);
                if (!openthis.exists()) {
                    newFileName = null;
                }

                dismissProgress();

                // openPdf, which completes the action itself, runs only if the copied file exists;
                // otherwise the action completes here.
                if(newFileName != null && new File(newFileName).exists()){
                    filePath = newFileName;
                    mimeType = intentName;
                    openPdf();
                } else {
                    complete(container);
                }
            } else {
                // First try and download the pdf to disk
                filePath = Environment.getExternalStorageDirectory().getPath() + "/test.pdf";
                File download = new File(filePath);
                if (download.exists()) {
                    download.length();
                    download.delete();
                }

                mimeType = intentName;
                downloadUrl = urlName;
                WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadFile();
                    }
                });
            }
        } catch (RuntimeException e) {
            complete(container);
            throw e;
        }
    }
}
