package com.brinetia.mobileclient.appmain.applist;

/**
 * Display size in pixels and the orientation (Configuration.ORIENTATION_*) the list is laid out
 * for.
 */
public class ScreenMetrics {
	public final int width;
	public final int height;
	public final int orientation;

	public ScreenMetrics(int width, int height, int orientation) {
		this.width = width;
		this.height = height;
		this.orientation = orientation;
	}

	public int getWidth() {
		return width;
	}

	public int getOrientation() {
		return orientation;
	}
}
