/*
 * Reports screen facts from the display metrics and configuration of a Context that is looked up
 * on every call. Every scaling alias goes through scale, so they all round the same way.
 * screenSize is cached: filled on first use, and replaced only by updateScreenSize or
 * setScreenSize.
 */
package com.obsavio.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.obsavio.android.WireFragment;
import com.obsavio.android.runtime.ApplicationContext;

/**
 * Screen facts of the device: size, orientation, tablet or phone, and the scaling of wire units
 * (density-independent pixels) to pixels. Also matches the device names of platform tags.
 */
public class DeviceMatcher {
	/**
	 * Not refreshed on rotation by itself; it keeps whatever size was last set.
	 */
	private static Point screenSize;

	/**
	 * Prefers the current activity and falls back to the application context.
	 */
	private static Context context() {
		Context c = WireFragment.getCurrentActivity();
		return c != null ? c : ApplicationContext.getAppContext();
	}

	private static DisplayMetrics metrics() {
		return context().getResources().getDisplayMetrics();
	}

	public static Point getDisplaySize() {
		DisplayMetrics dm = metrics();
		// Pixel size in the current orientation.
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	public static Point getScreenSize() {
		if (screenSize == null)
			updateScreenSize();
		return screenSize;
	}

	public static void setScreenSize(Point size) {
		screenSize = size;
	}

	public static void updateScreenSize() {
		screenSize = getDisplaySize();
	}

	/**
	 * At density 2.0, 15 becomes 30. At density 1.5, 15 becomes 22.5, which rounds to 23.
	 */
	public static int scale(int value) {
		return Math.round(value * metrics().density);
	}

	public static int scaleSize(int value) {
		return scale(value);
	}

	public static int scaleValue(int value) {
		return scale(value);
	}

	public static int toPixels(int value) {
		return scale(value);
	}

	public static int dpToPx(int value) {
		return scale(value);
	}

	public static int dpToPixels(int value) {
		return scale(value);
	}

	/**
	 * Inverse of scale: at density 1.5, 100 px is 66.67, which rounds to 67 dp.
	 */
	public static int pxToDp(int value) {
		return Math.round(value / metrics().density);
	}

	public static boolean isLandscape() {
		Point p = getDisplaySize();
		// A square display counts as portrait.
		return p.x > p.y;
	}

	/**
	 * Reads the configuration's orientation rather than comparing pixel sizes as isLandscape does.
	 */
	public static boolean isLandscapeDevice() {
		return context().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isTablet() {
		// A smallest width of 600 dp or more counts as a tablet. For example, 411 dp is a phone.
		return context().getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isLargeScreen() {
		return isTablet();
	}

	/**
	 * Landscape sizes (lwidth, lheight) apply on tablets only.
	 */
	public static boolean isAltScaleSupported() {
		return isTablet();
	}

	public static int getLandscapeWidth() {
		Point p = getDisplaySize();
		// For 1080x2400 in either orientation, this is 2400 and the landscape height is 1080. The
		// portrait getters swap them.
		return Math.max(p.x, p.y);
	}

	public static int getLandscapeHeight() {
		Point p = getDisplaySize();
		return Math.min(p.x, p.y);
	}

	public static int getPortraitWidth() {
		return getLandscapeHeight();
	}

	public static int getPortraitHeight() {
		return getLandscapeWidth();
	}

	public static String getOrientation() {
		return isLandscape() ? "landscape" : "portrait";
	}

	public static String getPlatform() {
		return isTablet() ? "androidtablet" : "androidphone";
	}

	/**
	 * A platform tag's device list, comma separated: "android", "androidphone"/"phone",
	 * "androidtablet"/"tablet" or "*".
	 */
	public static boolean matches(String device) {
		if (device == null)
			return false;
		// "Tablet, iOS" is lowercased and split into "tablet" and " ios", which are trimmed, so it
		// matches on a tablet. An empty string yields one empty entry and gives false.
		for (String d : device.toLowerCase().split(",")) {
			d = d.trim();
			if (d.equals("*") || d.equals("android") || d.equals(getPlatform())
					|| d.equals(isTablet() ? "tablet" : "phone"))
				return true;
		}
		return false;
	}
}
