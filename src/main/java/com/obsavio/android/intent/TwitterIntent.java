/*
 * A launch intent named twitter that reads the action parameter and opens a Twitter page through
 * ACTION_VIEW. For user it opens a profile page built from the user parameter, and for share it
 * opens the tweet composer with optional text and url. openIntent hands the page to an installed
 * app whose package starts with com.twitter when one is found, and to the system's default handler
 * otherwise.
 */
package com.obsavio.android.intent;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.obsavio.android.WireFragment;
import com.obsavio.android.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TwitterIntent extends LaunchIntent {
    /**
     * Opens a URL in the default activity.  This could mean the browser on some platforms, or
     * on others perhaps the installed Twitter app.
     * @param sUrl The URL to open.
     */
    private void openIntent(String sUrl) {
        Intent
            launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));

        // Every matching activity is checked, so when several such packages exist, the last one
        // listed wins.
        for (ResolveInfo ri : WireFragment.getCurrentActivity().getPackageManager().queryIntentActivities(launchBrowser, 0)) {
            if (ri.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                launchBrowser.setPackage(ri.activityInfo.packageName);
            }
        }
        WireFragment.getCurrentActivity().startActivity(launchBrowser);
    }

    private void restoreOrientation() {
        throw new RuntimeException("Not implemented yet.");
    }

    private void runOnDone() {
    	 Uri.Builder launchURL = Uri.parse("https://twitter.com/intent/tweet").buildUpon();
    	 StringBuilder query = new StringBuilder();
    	 
    	 try {
	    	 // Each parameter is URL-encoded and prefixed with "&". With text "hi there" and url
	    	 // "x", the query is "&text=hi+there&url=x".
	    	 if (this.hasParam("text")) {
	    		 query.append("&text=").append(URLEncoder.encode(this.getParam("text"), "UTF-8"));
	    	 }
	    	 if (this.hasParam("url")) {
	    		 query.append("&url=").append(URLEncoder.encode(this.getParam("url"), "UTF-8"));
	    	 }
    	 } catch (UnsupportedEncodingException e) {
    		 Logger2.error("TwitterIntent", e, "UTF-8 is unsupported on this client.");
    		 throw new RuntimeException("UTF-8 is unsupported on this client.");
    	 }
		// The leading "&" is dropped, and encodedQuery keeps the text from being encoded twice.
		// With no parameters, no query is added.
		if (query.length() > 0) {
			launchURL = launchURL.encodedQuery(query.substring(1));
		}
		openIntent(launchURL.build().toString());
    }

    private void saveOrientation() {
        if (this.hasParam("user")) {
            // The user value is appended as it is, without encoding.
            this.openIntent("https://twitter.com/#!/"+this.getParam("user"));
        } else {
            Logger2.warn("TwitterIntent", "`action=\"user\"` for the twitter launch tag requires a `user` parameter.");
        }
    }

    @Override
    public void execute() {
        if (!this.hasParam("action")) {
            Logger2.error("TwitterIntent", "The `action` attribute must be specified for the `twitter` launch tag.");
            return;
        }

        // Matching is case-insensitive. An unknown action returns null and is ignored without a
        // log.
        TwitterAction action = TwitterAction.fromName(this.getParam("action"));

        if (action == null) {
            return;
        }

        switch (action) {
            case USER:
                this.saveOrientation();
                break;
            case IMAGE:
                this.restoreOrientation();
                break;
            case SHARE:
            	this.runOnDone();
            	break;
        }
    }

    @Override
    public String getName() {
        return "twitter";
    }

    @Override
    public int getRequestCode() {
        // No result is expected, since openIntent uses startActivity.
        return -1;
    }

    private enum TwitterAction {
        IMAGE,
        SHARE,
        USER;

        public static TwitterAction fromName(String name) {
            for (TwitterAction action : TwitterAction.values()) {
                if (name.equalsIgnoreCase(action.toString())) return action;
            }
            return null;
        }
    }
}
