package com.brinetia.mobileclient.screens;

import android.app.Dialog;
import android.content.Context;

import app.marker.Marker;

/**
 * Passes the subclass's context up to Dialog, which reads its theme and window from it.
 */
public class BaseDialog extends Dialog implements Marker {
	protected BaseDialog(Context context) {
		super(context);
	}
}
