/*
 * Handles OK on the wire error dialog. It acts only when the fragment has fatalError set: it
 * detaches the layout listener, unloads the screen, then passes the error's message to openUrl.
 */
package com.obsavio.android;

import android.content.DialogInterface;

/**
 * Handles the OK button of the wire error dialog.
 */
class WireErrorOkListener implements DialogInterface.OnClickListener {
	final WireErrorDialog dialog;
	
	WireErrorOkListener(WireErrorDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (this.dialog.fragment.fatalError) {
			this.dialog.fragment.removeLayoutListener();
			this.dialog.fragment.unloadScreen();
			this.dialog.fragment.openUrl(this.dialog.error.getMessage());
			
		}
	}
}
