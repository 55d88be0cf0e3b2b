/*
 * WebView with JavaScript and built-in zoom turned on, a client that logs page start, finish and
 * load errors at level 3, and a public touchBlocked switch. While touchBlocked is true, both the
 * touch listener and onTouchEvent consume every touch. Otherwise a down or up event first gives
 * the view focus, and then normal WebView handling goes on.
 */
package com.brinetia.mobileclient.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.Services;

public class LockableWebView extends WebView {

    /**
     * Public and read on every touch, so callers can lock or unlock input at any time without
     * other calls.
     */
    public boolean touchBlocked = false;

    public LockableWebView(Context context)  {
        super(context);
        configureWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(){
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Services.fileOptions.logError(3, "DSIWebView : Page Finished Loading " + url, null);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Services.fileOptions.logError(3, "DSIWebView : Page Started Loading " + url, null);
            }

            // WebResourceError's code and description accessors need API 23, hence the M target on
            // this overload.
            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                super.onReceivedError(view, req, error);
                Services.fileOptions.logError(3, String.format("DSIWebView: Error Loading Page %s : %s ", error.getErrorCode(), error.getDescription()), null);
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Prevent all user interaction while the Webview is locked
                if(touchBlocked){
                    v.clearFocus();
                    // Returning true consumes the event, and clearing focus makes sure a locked
                    // view keeps no focus.
                    return true;
                }
                int action = event.getAction();
                if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP){
                    // Focus
                    if(!v.hasFocus()){
                        v.requestFocus();
                    }
                }
                // Returning false lets the WebView still scroll, zoom and click after the focus
                // request.
                return false;
            }
        });


    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(touchBlocked) return true;
        return super.onTouchEvent(event);
    }

    /**
     * Hiding uses GONE, so the view frees its layout space. A view that is INVISIBLE counts as not
     * visible: setVisible(false) leaves it INVISIBLE, and setVisible(true) makes it VISIBLE.
     */
    public void setVisible(boolean visible){
        if(getVisibility() == VISIBLE){
            if(!visible) setVisibility(View.GONE);
        }
        else if(visible) setVisibility(View.VISIBLE);
    }
}
