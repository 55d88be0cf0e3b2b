package com.obsavio.android.container;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.UiThreadTask;
import com.obsavio.android.properties.BooleanProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.PathResolver;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class WebContainer extends Container {

    /**
     * Null until the first applyLayout, which is why the load helpers, applyType and the property
     * getters check it.
     */
    protected WebView
        webView;
    /**
     * Set from the onnavigation attribute only when applyLayout loads fresh content, not when it
     * restores saved state.
     */
    private String navigationAction;
    private String lastUrl;
    /**
     * Directory of the last file opened by loadFile. loadFileUrl joins relative links onto it, and
     * isInsideBaseDirectory confines them to it.
     */
    private String baseDirectory;
    /**
     * Used only by getBasedir and setBasedir; loadHtml reads the basedir attribute instead.
     */
    private String basedir;

    public WebContainer(Context c) {
        super(c);
    }

    @Override
    public void applyState() {
    }

    private void loadFile(String html) {
    	String
    		path = new PathResolver().resolve(html, this.getRootView());
    	
    	if (path == null) {
    		path = "/android_asset/"+html;
    	}
    	
    	// Keeps the directory part for loadFileUrl. For example,
    	// "/android_asset/help/index.html" gives baseDirectory "/android_asset/help".
    	int tmpIndex = path.lastIndexOf("/");
    	
        if (tmpIndex >= 0) {
        	baseDirectory = path.substring(0, tmpIndex);
        } else {
        	baseDirectory = path;
        }

    	String
    		newUrl = "file://" + path;
    	
        if (webView != null) {
            webView.loadUrl(newUrl);
        }
    }

    private void loadHtml(String html) {
        if (webView != null) {
            String
                root = getAttributeManager().getString("providerurl", this);

            // The base URL is chosen in this order: providerurl, else the session token followed
            // by the basedir attribute, else about:blank. For example, a basedir of "/docs" gives
            // the token plus "/docs".
            if (root == null) {
                root = getAttributeManager().getString("basedir", this);
                if (root != null) {
                    root = ApplicationContext.getInstance().getSessionToken() + root;
                    Logger2.info("Web", "Using base directory and setting document root to: " + root);
                } else {
                    root = "about:blank";
                }
            }
            webView.loadDataWithBaseURL(root, html, "text/html", "UTF-8", "about:blank");
        }
    }

    private void loadUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }

        Logger2.debug("Web", "Web container %s loading URL: %s", this.getName(), url);
        // The attribute is stored even when there is no webView, so the next applyLayout loads
        // this URL. lastUrl changes only once a load is actually issued.
        getAttributeManager().setAttribute("url", url);

        if (webView != null) {
            webView.loadUrl(url);
            lastUrl = url;
        }
    }

    @Override
    public void unload() {
        super.unload();
        // The page is blanked before the wire's unloadContainers is called with this container.
        webView.loadUrl("about:blank");
        ApplicationContext.getInstance().getWire().unloadContainers(this);
    }

    @Override
    public void applyType(AttributeManager attributes) {
        String
            type = attributes.getString("type", this);

        // Only forward and back are acted on, and other types do nothing. The history moves run on
        // the UI thread through the current activity.
        if (webView == null) {
            Logger2.warn("Web", "Event performed on a Web container that hadn't been built yet.");
            return;
        }
        if (type.equals("forward")) {
            this.notifyUserActivity();
            WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.goForward();
                }
            });
        }
        else if (type.equals("back")) {
            this.notifyUserActivity();
            WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.goBack();
                }
            });
        }
    }

    @Override
    public String getAttributeValue(String name) {
        // "navigation" reports the last URL seen, which may be null. Every other name yields an
        // empty string rather than null.
        if (name.equals("navigation")) {
            return lastUrl;
        }

        String
            val = super.getAttributeValue(name);

        return (val == null ? "" : val);
    }

    @Override
    public void applyAttributes() {
        super.applyAttributes();

        // The cangoback and cangoforward values are read inside a UiThreadTask, so the WebView is
        // queried on the UI thread. They stay false when no webView exists.
        propertyManager.addProperty(new BooleanProperty("cangoback", Property.Access.ReadOnly, false) {
            @Override
            public Boolean getValue() {
                UiThreadTask<Boolean> uiThreadTask = new UiThreadTask<Boolean>(false) {
                    @Override
                    public void performTask() {
                        if (webView != null) {
                            setResult(webView.canGoBack());
                        }
                    }
                };
                uiThreadTask.execute();
                return uiThreadTask.getResult();
            }
        });
        propertyManager.addProperty(new BooleanProperty("cangoforward", Property.Access.ReadOnly, false) {
            @Override
            public Boolean getValue() {
                UiThreadTask<Boolean> uiThreadTask = new UiThreadTask<Boolean>(false) {
                    @Override
                    public void performTask() {
                        if (webView != null) {
                            setResult(webView.canGoForward());
                        }
                    }
                };
                uiThreadTask.execute();
                return uiThreadTask.getResult();
            }
        });

        propertyManager.addProperty(new BooleanProperty("transparent", Property.Access.ReadWrite, false));
        propertyManager.addProperty(new BooleanProperty("scrollenabled", Property.Access.ReadWrite, false));
    }

    public String getBasedir() {
        return basedir;
    }

    public String getLastURL() {
        return lastUrl;
    }

    public WebView getWebview() {
        return webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void applyLayout() {
        super.applyLayout();
        
        if (webView == null) {
            // Created once and reused on later rebuilds; everything below is reapplied on each
            // rebuild.
            webView = new RWWebView(WireFragment.getCurrentActivity(), this);

            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setSupportZoom(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLayoutParams(new WireLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The webView copies the container's own width and height, so the container's layout
        // params must already be set here.
        webView.getLayoutParams().height = this.getLayoutParams().height;
        webView.getLayoutParams().width = this.getLayoutParams().width;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setAllowContentAccess(true);
        webView.setHorizontalScrollBarEnabled(false);
        
        propertyManager.getBoolean("scrollenabled");
        // A missing scrollenabled attribute unlocks touch, and "false" in any case locks it. Any
        // other value leaves the lock as it was.
        if (getAttributeManager().getString("scrollenabled", this) == null) {
        	((RWWebView) webView).setLocked(false);
        } 
        else if ((getAttributeManager().getString("scrollenabled", this) != null) && getAttributeManager().getString("scrollenabled", this).equalsIgnoreCase("false")) {
        	((RWWebView) webView).setLocked(true);
        }
        
        webView.setWebViewClient(new WebViewClient() {
            // Each finished page goes through RWWebView.notifyNavigated to handleNavigation, which
            // records lastUrl and runs the onnavigation action.
            @Override
            public void onPageFinished(WebView view, String url) {
                ((RWWebView)view).notifyNavigated(url);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	if (url.contains("file://")) {
            		((RWWebView)view).loadFileUrl(url);
            		return true;
            	}
            	return false;
            }
            
        });
        webView.setWebChromeClient(new WebChromeClient() {
        });
        // Zoom and fit-to-width are turned on only when pagetofit is present and true; otherwise
        // zoom stays off as set above.
        if ((getAttributeManager().hasAttribute("pagetofit")) && (getAttributeManager().getBoolean("pagetofit", this))) {
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
        }
        if (propertyManager.getBoolean("transparent")) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            webView.setBackgroundColor(Color.WHITE);
        }
        // If the container already existed and the webview has been re-instantiated, get rid of the old view.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }

        this.addView(webView);

        // A bundle saved on the root view under "Web-<name>-savedState" takes the place of a fresh
        // load, so the page comes back without rereading the content attributes.
        Bundle
                previousState = this.getRootView().getBundle("Web-" + this.getName() + "-savedState");

        if (previousState == null) {
            String
                filePath = getAttributeManager().getString("file", this),
                url = getAttributeManager().getString("url", this),
                html = getAttributeManager().getString("html", this);

            navigationAction = getAttributeManager().getString("onnavigation", this);

            // url wins over html, and html wins over file. With none of them set, the webView
            // stays empty.
            if (url != null) {
                loadUrl(url);
            } else if (html != null) {
                loadHtml(html);
            } else if (filePath != null) {
                loadFile(filePath);
            }
        } else {
            webView.restoreState(previousState);
        }

        this.setLayoutBuilt(true);
    }
    
    public void loadFileUrl(String absoluteUrl) {
    	int tmpIndex = absoluteUrl.lastIndexOf("file://");
    	
    	String relativePath = absoluteUrl.substring(tmpIndex + 7);
    	
    	// Links that escape the base directory, such as "../x", are logged and dropped.
    	if (!isInsideBaseDirectory(relativePath)) {
    		Logger2.warn("Web", "Ignoring navigation outside of the base directory: " + absoluteUrl);
    		return;
    	}
    	
    	String tmpNewUrl = "file://" + baseDirectory + "/" + relativePath;
    	
        webView.loadUrl(tmpNewUrl);
    }

    private boolean isInsideBaseDirectory(String relativePath) {
        try {
            // The link is percent-decoded first, so an encoded ".." is caught too. Both paths are
            // then made canonical, which resolves "." and ".." and any symlinks.
            File base = new File(String.valueOf(baseDirectory)).getCanonicalFile();
            File target = new File(base, Uri.decode(relativePath)).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator stops a sibling such as "/a/helpx" from passing as inside the
            // base "/a/help". The base itself is also accepted.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.getPath().equals(basePath) || target.getPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public void handleNavigation(String url) {
        this.notifyUserActivity();
        lastUrl = url;

        if (navigationAction != null) {
            // A failing action is logged and swallowed, so it cannot propagate out of the
            // WebViewClient callback.
            try {
                this.getRootView().getActionManager().runAction(navigationAction, this, this.getVariables());
            } catch (Exception e) {
                Logger2.error("Web", "Error running 'onnavigation' action (" + navigationAction + "): " + e.getMessage(), e);
            }
        }
    }

    public void setBasedir(String bd) {
        basedir = bd;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling also locks the RWWebView, so touches are swallowed. Enabling unlocks it,
        // including a lock set from scrollenabled "false".
        if (webView != null) {
            webView.setEnabled(enabled);
            webView.setClickable(enabled);
            ((RWWebView)webView).setLocked(! enabled);
        }
        super.setEnabled(enabled);
    }

    void setHtml(String html) {
        // Storing the attribute lets a later rebuild load the same HTML.
        getAttributeManager().setAttribute("html", html);
        loadHtml(html);
    }

    public void setLastURL(String url) {
        lastUrl = url;
    }

    public void setWebview(WebView view) {
        webView = view;
    }

    @Override
    public void applyAttributes(Map<String, String> attrs) {
        // url and file each replace the content attribute and remove the other two, so
        // applyLayout's order picks the new source. The layout is only marked unbuilt, and nothing
        // loads here. If both keys are present, the one iterated last wins.
        for (String key : attrs.keySet()) {
            if ("url".equals(key)) {
                getAttributeManager().setAttribute("url", attrs.get("url"));
                getAttributeManager().removeAttribute("html");
                getAttributeManager().removeAttribute("file");
                setLayoutBuilt(false);
            }
            else if ("file".equals(key)) {
                getAttributeManager().setAttribute("file", attrs.get("file"));
                getAttributeManager().removeAttribute("url");
                getAttributeManager().removeAttribute("html");
                setLayoutBuilt(false);
            }
            else {
                Logger2.warn("Web", "I don't know how to handle the onLoad attribute '" + key + "'.");
            }
        }
    }
    @Override
    public void accept(String name, String value)
    {    	
    	// Names match case-insensitively. html and url are also stored as attributes, while file
    	// loads without updating the file attribute.
    	if(name.equalsIgnoreCase("html"))
    	{ setHtml(value);	}
    	else if("url".equalsIgnoreCase(name))
    	{ loadUrl(value);	}
    	else
    	{
    		if("file".equalsIgnoreCase(name))
    		{ loadFile(value);	}
    		else
    		{
    			Logger2.warn("Web", name + " not found value:" + value);
    			super.accept(name, value);
    		}
    	}
    }
}
