package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The layout that a form's controls (or a container's children) are placed on.
 */
public class DSIRelativeLayout extends RelativeLayout {

	public DSIRelativeLayout(Context context) {
		super(context);
	}

	public DSIRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
