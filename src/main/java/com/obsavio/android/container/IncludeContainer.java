/*
 * Loads a nested wire document into this container and hooks it into its root view. launch reads
 * the attributes and, when an app token is present, an XML rwconfig.properties file from the
 * documents directory. It then queues a layout callback that sets up either the shared Rhino
 * context or a WebView-backed synchronous JS interface. processNode starts a background "1 + 1"
 * self-test that may swap in the root view's JS interface and then calls loadInclude. loadInclude
 * reads the bundle when there is no app token, and otherwise reads local files or starts a
 * download. A successful load swaps the application's current container and wire parser to this
 * include, builds it and registers it as a subwire; unload reverses those steps.
 */
package com.obsavio.android.container;

import android.app.ProgressDialog;
import android.content.Context;

import com.obsavio.android.AppSettings;
import com.obsavio.android.WireFragment;
import com.obsavio.android.core.LayoutException;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.core.RuntimeManager;
import com.obsavio.android.core.StyleManager;
import com.obsavio.android.core.WireDocumentLoader;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.core.WireTask;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.runtime.JavaScriptContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.PathResolver;
import com.obsavio.android.util.WireDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class IncludeContainer extends RootView {
        
    /**
     * Created by startDownload, or by showUpdatingDialog when none exists; dismissed in
     * onUpdateDownloaded.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by onUpdateDownloaded; once true, loadFromFile no longer requires both paths to have
     * resolved before reading local files.
     */
    private boolean finished = false;
    /**
     * When true, loadFromFile always downloads, and onUpdateDownloaded skips its queued dismissal;
     * launch resets it and sets it only from the "force" attribute.
     */
    private boolean forced = false;
    /**
     * Run in the finally block of both load paths, so it fires after failures too, and also right
     * after a download has only been started.
     */
    private Runnable onComplete = null;
    private String externalSubId;
    private String externalSubParam; 
    /**
     * Chooses the shared Rhino context over the per-include syncJS, both in launch's callback and
     * in resolveString.
     */
    private boolean useRhino = false;
    /**
     * Set only when the JS self-test task finishes; until then resolveString returns "" for
     * non-Rhino includes.
     */
    private boolean jsReady = false;

    private WireDownloader updater;
    
    private boolean evaluationDone;
    
    public IncludeContainer(Context context) {
        super(context);
    }
    
    /**
     * Resolves the include file and rwconfig.properties relative to this container, then either
     * parses local files or falls back to a download.
     */
    private void loadFromFile() {
        
        try {
            PathResolver resolver = new PathResolver();
            String filename = resolver.resolvePath(getFile(), this);
            String configFilename = resolver.resolvePath("rwconfig.properties", this);
    
            // && binds tighter than ||, so the test reads: not forced and (finished, or both paths
            // resolved). With forced=false, finished=false and only the config path null, it
            // downloads.
            if (!forced && (finished || filename != null && configFilename != null)) {
    
                try {
                    if (this.getAlpha() > 0) {
                        show();
                    }
                
                    File file = new File(filename);
                    FileInputStream includeInput = new FileInputStream(file);
        
                    WireDocumentLoader includeDocumentLoader = new WireDocumentLoader();
                    // The global runtime's parser is pointed at the include's loader before
                    // parsing, so parseWire uses this document's loader.
                    ApplicationContext.getInstance().getWire().setWireParser(includeDocumentLoader);            
                    WireNode documentRoot;
                    try {
                        documentRoot = ApplicationContext.getInstance().getWire().parseWire(includeInput, this);
                    } finally {
                        // Closed in finally so a parse failure does not leak the stream.
                        includeInput.close();
                    }
        
                    // The root view is taken from the current container before this include
                    // replaces it; swapping these two lines would make the include its own root.
                    this.setRootView(ApplicationContext.getInstance().getContainer());
                    ApplicationContext.getInstance().setContainer(this);
        
                    this.setWireParser(includeDocumentLoader);
                    // Built while this include is the global current container, so nodes created
                    // during the build attach to it.
                    ApplicationContext.getInstance().getWire().buildContainer(documentRoot, this);
        
                    // Registered under its name. unload removes the same key, so the
                    // name must not change in between.
                    this.getRootView().addSubwire(this.getName(), this);
                    this.setRootView(this.getRootView());
                                    
                } catch (IOException e) {
                    
                    // I/O failures are only logged; the container stays unbuilt and onComplete
                    // still runs.
                    Logger2.error("Include", e.getMessage());
                    
                } catch (WireParseException e) {
                    
                    Logger2.error("Include", "Wire parse exception: " + e.getMessage());
                    ((WireFragment) WireFragment.getInstance()).showWireError(e);
                }
                
            } else {
                
                // Reached when forced, or when no update has finished and either path failed to
                // resolve.
                startDownload();
            }
        } finally {
        	
        	if(this.onComplete != null) {
        		this.onComplete.run();
        	}
        }
    }
    
    /**
     * Used when there is no app token: opens the include through FileUtils relative to the root
     * view and inherits that root's app token and properties.
     */
    private void loadFromBundle() {
        
    	try {

	        String includeFilename = getFile();
	        // A null or empty file name skips all loading; only onComplete runs.
	        if (includeFilename != null && includeFilename.length() > 0) {
		
		        InputStream includeInput = FileUtils.getInstance().openStream(includeFilename, this.getRootView());
		        
		        WireDocumentLoader includeDocumentLoader = new WireDocumentLoader();
		        ApplicationContext.getInstance().getWire().setWireParser(includeDocumentLoader);
		
		        // getRootView must already be non-null here; unlike loadFromFile, this path does
		        // not take the root from the current container.
		        this.setAppToken(this.getRootView().getAppToken());
		        
		        ApplicationContext.getInstance().setContainer(this);
		        this.setWireParser(includeDocumentLoader);
		        
		        this.setProperties(this.getRootView().getProperties());
		        
		        try {
		            
		            WireNode documentRoot = ApplicationContext.getInstance().getWire().parseWire(includeInput, this);
		            this.setWillUpdate(false);
		            
		            ApplicationContext.getInstance().getWire();
		
		            ApplicationContext.getInstance().getWire().buildContainer(documentRoot, this);
		
		            this.getRootView().addSubwire(this.getName(), this);
		            this.setRootView(this.getRootView());
		        } catch (WireParseException e) {
		            
		            ((WireFragment) WireFragment.getInstance()).showWireError(e);
		        } finally {
		            try {
		                if (includeInput != null) {
		                    includeInput.close();
		                }
		            } catch (IOException e) {
		                // A close failure is logged only; it does not undo the build.
		                Logger2.error("Include", e.getMessage());
		            }
		        }
		    }
    	} finally {
    		
        	if(this.onComplete != null) {
        		this.onComplete.run();
        	}
    	}
    }
    
    private boolean isUsingRhino() {
		return useRhino;
	}

	/**
	 * Progress appears either on the progress target, switched to manual, or in a modal dialog.
	 * onUpdateDownloaded dismisses that dialog. The mode is "dev" in dev mode and "release"
	 * otherwise.
	 */
	private void startDownload() {
        
        // Each call replaces any earlier downloader held in updater.
        this.updater = new WireDownloader(this);
        
        if (this.getProgressTarget() != null) {            
			this.getProgressTarget().setManual(true);
        } else {
            progressDialog = ProgressDialog.show(ApplicationContext.getAppContext(), "", "Updating");
        }
        
        String mode = "release";
        if (isDevMode()) {
            mode = "dev";
        }
        
        this.updater.checkForUpdate(this.getAppToken(), this.getProgressTarget(), this.getRevision(), mode, this.externalSubId, this.externalSubParam);
	}
	
	/**
	 * Case-insensitive: "true"/"yes" enable Rhino and "false"/"no" disable it. Any other value,
	 * including null, defers to AppSettings.isRhinoEnabled(). Example: "YES" gives true, null
	 * gives the global setting.
	 */
	private void setUseRhino(String useRhinoAttr) {
		
		if (!"true".equalsIgnoreCase(useRhinoAttr) && !"yes".equalsIgnoreCase(useRhinoAttr)) {
			if ("false".equalsIgnoreCase(useRhinoAttr) || "no".equalsIgnoreCase(useRhinoAttr)) {				
				this.useRhino = false;
			} else {
				this.useRhino = AppSettings.isRhinoEnabled();
			}
		} else {			
			this.useRhino = true;
		}
	}
    
    @Override
    public void unload() {
        
        this.getRootView().getSubwires().remove(this.getName());
        
        ApplicationContext.getInstance().setContainer(this.getRootView());
                
        ApplicationContext.getInstance().getWire().setWireParser(this.getRootView().getWireParser());
        ApplicationContext.getInstance().setContainer(this.getRootView());
        
        this.getActionManager().clearTriggers();
        this.destroyChildren();
        this.getParentContainer().removeView(this);
        // Clearing the node's children lets a later load rebuild from a fresh parse.
        this.getWireNode().clearChildren();
                
        this.setDataSourceMap(new HashMap<>());
        this.setStyleManager(new StyleManager());
        this.setAliasMap(new HashMap<>());
        
        this.unregisterShakeListener();
        
        this.hide();
    }

    @Override
    public void checkForUpdate() {
        
        if (!AppSettings.isUpdateEnabled()) {
            return;
        }
        
        this.updater = new WireDownloader(this);
        
        if (this.getProperties() != null) {
            this.getProperties().getProperty("mode", null);
        }

        // Activity.runOnUiThread runs the action at once on the UI thread and posts it otherwise.
        // When posted, token, progress target and revision are read at run time, not at this call.
        WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                updater.checkForUpdate(getAppToken(), getProgressTarget(), getRevision(), "dev", externalSubId, externalSubParam);                        
            }
        });        
    }

    @Override
    public void showUpdatingDialog() {

        Logger2.warn("Include", "Has update.");
        if (progressDialog == null) {            
            progressDialog = new ProgressDialog(ApplicationContext.getAppContext());
            
            progressDialog.setTitle("Updating");
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
            Logger2.info("Include", "Showing progress dialog.");
        }
    }
    
    void loadInclude() {
        
        // A null app token means a bundled include; any token means local downloaded files or a
        // download.
        if (this.getAppToken() == null) {
            loadFromBundle();
        } else {
            loadFromFile();
        }
    }
    
    /**
     * When a sync JS interface exists, "1 + 1" is evaluated off the UI thread with a 2000 timeout.
     * Any result other than "2", or a LayoutException, swaps in the root view's interface. Only
     * this path sets jsReady before loading; without an interface, loadInclude runs directly and
     * jsReady stays false.
     */
    void testJavaScript() {
        
        if (this.getSyncJS() != null) {
                        
            new WireTask<Void,Void,Void>() {
    
                @Override
                protected Void doWork(Void... params) {
                    try {
                        
                        String result = IncludeContainer.this.getSyncJS().evaluate("1 + 1", 2000);
                        
                        if (!"2".equals(result)) {
                            
                        	Logger2.warn("Include", "Test evaluation failed (1+1=`%s`).  Falling back to RootView's JS interface.", result);
                        	IncludeContainer.this.setSyncJS(IncludeContainer.this.getRootView().getSyncJS());
                        }
                    } catch (LayoutException e) {
                        
                    	Logger2.warn("Include", "Test JavaScript evaluation timed out.  Falling back to RootView's JS interface.");
                    	IncludeContainer.this.setSyncJS(IncludeContainer.this.getRootView().getSyncJS());
                    }
                    
                    return null;
                }
    
                @Override
                protected void onTaskResult(Void result) {
                    
                    jsReady = true;
                    IncludeContainer.this.loadInclude();
                }
                                            
            }.execThreaded();
        } else {
            this.loadInclude();
        }
    }
    
    @Override
    public void applyAttributes() {
                
        // The name read here is the key later used by addSubwire and by unload.
        this.setName(this.getAttributeManager().getString("name", this));        
        super.applyAttributes();
    }
    
    /**
     * Strips the last extension. "screens/main.wire" gives "screens/main", "main" stays "main",
     * null stays null. The dot may fall in a directory: "v1.2/main" gives "v1".
     */
    public String getSubwireId() {
        
        String file = getFile();
        
        if (file == null) return file;
        
        // Files without an extension are used as they are.
        int dot = file.lastIndexOf(".");
        if (dot < 0) return file;
        
        return file.substring(0, dot);
    }
    
    /* (non-Javadoc)
     * @see com.obsavio.android.container.RootView#onUpdateDownloaded(java.lang.String)
     */
    @Override
    public void onUpdateDownloaded(String name) {

        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        
        finished = true;
        
        if (!forced) {
            
            // Captured before the async work, so the queued task dismisses this dialog even if the
            // field is later replaced.
            final ProgressDialog dialog = this.progressDialog;
            
            new WireTask<Void,Void,Void>() {

                @Override
                protected Void doWork(Void... params) {
                    
                    evaluationDone = true;
                    return null;
                }
    
                @Override
                protected void onTaskResult(Void result) {
                    
                    // Dismiss the dialog once the tasks queued before it have run.
                    ApplicationContext.getInstance().getWire().queueTask(new LayoutTask(IncludeContainer.this) {
                        
                        @Override
                        public void execute() {
                            
                            Logger2.info("Include", "Dismissing progress dialog.");                            
                            if (dialog != null) {                                                        
                                dialog.dismiss();
                            }
                        }
                        
                        @Override
                        public String toString() {
                            return "Include: dismissProgressDialog";
                        }
                        
                    });
                }
            }.execThreaded((Void) null);            
        }
    }

    @Override
    public String resolveString(String s) throws LayoutException {
        
    	if (useRhino) {

    		try {
    			return JavaScriptContext.getInstance().evaluateExpression(s);
    		} catch (WireParseException e) {
    			((WireFragment) WireFragment.getInstance()).showWireError(e);
    			return "";
    		}
    	}
    	
        if (jsReady) {
            return super.resolveString(s);
        } else {
            return "";
        }
    }
    
    void setExternalSubId (String externalSubId) {
        this.externalSubId = externalSubId;
    }

    void setExternalSubParam (String externalSubParam) {
        this.externalSubParam = externalSubParam;
    }
    
    void setForced(boolean forced) {       
        this.forced = forced;
    }
    
    @Override
    public void applyAttributes(Map<String,String> attributes) throws IOException {

        this.launch(attributes, null);
    }
    
    @Override
    public void processNode(WireNode wireNode) {
        
        testJavaScript();
    }

    /**
     * Order matters: checkForUpdate runs before the file default and before the config file can
     * overwrite revision and app token. Only an exact, case-sensitive "yes" forces, and only mode
     * "test" turns on dev mode.
     */
    public void launch(final Map<String, String> attributes, Runnable onComplete) throws IOException {		              
    	
        Logger2.info("Include", "Launching include with attributes:  " + attributes);
        
        this.onComplete = onComplete;
                  
        this.forced = false;
        this.jsReady = false;
        
        this.setAppToken(attributes.get("apptoken"));
        this.setMode(attributes.get("mode"));
        this.setRevision(attributes.get("revision"));
        this.setFile(attributes.get("file"));
        this.setProductId(attributes.get("productid"));
        this.setExternalSubParam(attributes.get("externalsubparam"));
        this.setExternalSubId(attributes.get("externalsubid"));
        // Forces Rhino off first; a config file, or the no-token branch, may turn it back on.
        this.setUseRhino("no");
        
        String forced = attributes.get("force");
                  
        this.checkForUpdate();
        
        if (this.getFile() == null) {
            this.setFile("main.wire");
        }
        
        if (forced != null) {
            this.setForced(forced.equals("yes"));
        }
        
        String modeAttr = attributes.get("mode");
        if (modeAttr != null && modeAttr.equals("test")) {
            this.setDevMode(true);
        }

        // With a token, the config path is documents/<apptoken>/rwconfig.properties. Its revision,
        // applicationId and userhino replace the attribute values, so a missing key leaves null
        // revision or token.
        if (this.getAppToken() != null) {
            
            String targetDir = FileUtils.getInstance().getDocumentsDir().getAbsolutePath() + File.separator;                            
            String configFile = targetDir + this.getAppToken() + File.separator + "rwconfig.properties";
            
            Properties props = new Properties();
            
            Logger2.info("Include", "Config path: %s", configFile);
            
            File config = new File(configFile); 
            if (config.exists()) {
                
                // Properties.loadFromXML expects the XML properties format, despite the
                // .properties name.
                props.loadFromXML(new FileInputStream(config));
                this.setProperties(props);
                
                String rev = this.getProperties().getProperty("revision", null);
                String apptoken = this.getProperties().getProperty("applicationId", null);
                String useRhinoAttr = this.getProperties().getProperty("userhino", null);
                
                this.setRevision(rev);
                this.setAppToken(apptoken);
                setUseRhino(useRhinoAttr);
            } else {
                Logger2.warn("Include", "Couldn't find an rwconfig.properties file in the bundle!");
            }
        } else {
        	
        	this.useRhino = AppSettings.isRhinoEnabled();
        }
        
        String progressTarget = attributes.get("progresstarget");
        if (progressTarget != null) {
            // The container found under that name must be a ProgressBarContainer, or the cast
            // throws ClassCastException.
            this.setProgressTarget((ProgressBarContainer)this.getRootView().findContainer(progressTarget));
        }    
        
        // Runs later on the layout queue. It shows the view when not transparent and then prepares
        // JavaScript, either loading functions into the shared Rhino context or creating this
        // include's own WebView-backed syncJS.
        ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(this) {

            @Override
            public void execute() {
                
                if (IncludeContainer.this.getAlpha() > 0) {
                    show();
                }
                
                RuntimeManager runtime = ApplicationContext.getInstance().getWire();
            
                if (isUsingRhino()) {
                	
					Logger2.info("Include", "Using Rhino for JavaScript evaluation.");
					
					JavaScriptContext.getInstance().loadFunctions(null, IncludeContainer.this);
                } else {

                	Logger2.info("Include", "Using native Android WebView for JavaScript evaluation.");
                	
	                IncludeContainer.this.setSyncJS(runtime.createWireLoader(null, IncludeContainer.this));
                }
            }
            
            @Override
            public String toString() {
                return "Include: test javascript evaluation";
            }            
        });
    }
}
