/*
 * Shows a non-cancelable alert with the parse error's message and an OK button, on whatever thread
 * runs it. WireFragment posts it to the UI thread, and WireErrorOkListener handles the button.
 */
package com.obsavio.android;

import android.app.AlertDialog;

import com.obsavio.android.core.WireParseException;

/**
 * Runnable that shows the wire error dialog.
 */
class WireErrorDialog implements Runnable {
	final WireParseException error;
	final WireFragment fragment;
	
	WireErrorDialog(WireFragment fragment, WireParseException e) {
		this.fragment = fragment;
		this.error = e;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(fragment.getActivity());
		
		dlg.setTitle("Wire Error");
		dlg.setMessage(error.getMessage());
		dlg.setCancelable(false);
		dlg.setIcon(android.R.drawable.ic_dialog_alert);
		dlg.setPositiveButton("OK", new WireErrorOkListener(this));
		dlg.show();
	}
}
