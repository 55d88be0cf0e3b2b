package com.brinetia.mobileclient.ui.view;

import android.content.Context;

import com.brinetia.mobileclient.ui.DSIRelativeLayout;

/**
 * The inner layout that a container control's children are populated on.
 */
public class ChildContainerView extends DSIRelativeLayout {

	public ChildContainerView(Context context) {
		super(context);
	}
}
