package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Outer layout of the group and panel controls.
 */
public class DSILinearLayout extends LinearLayout {

	public DSILinearLayout(Context context) {
		super(context);
	}

	public DSILinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
