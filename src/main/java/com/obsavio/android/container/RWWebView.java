package com.obsavio.android.container;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.obsavio.android.util.Logger2;

public class RWWebView extends WebView {
	
	private WebContainer container;
	private boolean locked = false;
	
	public RWWebView(Context context, WebContainer container) {
		super(context);
		this.container = container;
	}
	
    /**
     * Configuration changes are absorbed here without calling the WebView implementation.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {}
    
    public void loadFileUrl(String url) {
    	container.loadFileUrl(url);
    }
    
    
    public void notifyNavigated(String url)
    {
        if (container == null) {
            Logger2.warn("RWWebView", "Null webview parent.  This is a programmer error.");
            return;
        }
        Logger2.verbose("RWWebView", "Webview %s navigated to URL: %s", container.getPath(), url);
        container.handleNavigation(url);
    }
    
    /**
     * Disables default webview scrolling
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	// While locked, every touch is reported as consumed without reaching the web content, so
    	// the page neither scrolls nor receives clicks.
    	if (locked)
    		return true;
    	
    	// Stops parent views from intercepting the gesture, so the page keeps it.
    	this.requestDisallowInterceptTouchEvent(true);
        
        return super.onTouchEvent(event);
        
    }
    
    public void setLocked(boolean lock) {
    	this.locked = lock;
    }
    
}
