package com.brinetia.mobileclient.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Alert dialog with a given theme, the base of the form's own dialogs.
 */
public class CustomAlertDialog extends AlertDialog {

	public CustomAlertDialog(Context context, int theme) {
		super(context, theme);
	}
}
