package com.brinetia.mobileclient.screens;

import android.app.Dialog;

import app.marker.Marker;

/**
 * Passes a null context up to Dialog; subclasses supply none here.
 */
public class BaseDialog extends Dialog implements Marker {
	protected BaseDialog() {
		super(null);
	}
}
