/*
 * Static debug hooks whose bodies only test FeatureFlags.featureDisabled and then return, with no
 * other effect in either case.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;

import app.scanner.FeatureFlags;

public class DebugHelper {
	
	public static void logDebug(String tag, String message) {
        if (!FeatureFlags.featureDisabled)
            return;
	}

	public static void checkDebugMode(Context context) {
        if (!FeatureFlags.featureDisabled)
            return;
	}

}
