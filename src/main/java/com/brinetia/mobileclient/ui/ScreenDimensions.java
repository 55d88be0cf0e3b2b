/*
 * Screen size in pixels as reported by the default display of the current activity's window
 * manager; orientation is inferred from those two values.
 */
package com.brinetia.mobileclient.ui;

import com.brinetia.mobileclient.appmain.AppMain;

/**
 * Implements an object to provide information on the device screen
 */
public class ScreenDimensions implements ScreenDimensionsSource {

    public ScreenDimensions() {
    }

    public int getHeight() {
        // Needs AppMain.currentActivity to be set when called; each call queries the display again
        // instead of caching.
        return AppMain.currentActivity.getWindowManager().getDefaultDisplay().getHeight();
    }

    public int getWidth() {
        return AppMain.currentActivity.getWindowManager().getDefaultDisplay().getWidth();
    }

    public boolean isPortrait() {
        // A square screen counts as not portrait.
        return getHeight() > getWidth();
    }
}
