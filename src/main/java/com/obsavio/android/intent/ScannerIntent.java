/*
 * Starts a barcode scan through the ZXing SCAN intent and returns the scanned text. execute()
 * launches the scan for result only when some activity can handle the intent; otherwise it logs a
 * localized error.
 */
package com.obsavio.android.intent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.action.ActionType;
import app.marker.Messages;

import com.obsavio.android.WireFragment;
import com.obsavio.android.util.Logger2;

import java.util.List;

public class ScannerIntent extends LaunchIntent {
	/**
	 * Taken from the barcode scanner action type and used both to start the activity and in
	 * getRequestCode(), so the returning result is routed back here.
	 */
	private static final int requestCode = ActionType.BarCodeCameraScanner.getCode();

	private boolean isScannerAvailable(final Intent intent) {
		final List<ResolveInfo> list = WireFragment.getCurrentActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Counts only activities matching the default category; an empty list means no scanner app
		// is installed.
		if (list != null && list.size() > 0) {
			return true;
		}
		if (list.size() > 0) {
		}
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public String getResult(final int responseCode, final Intent data) {
		Logger2.info("ScannerIntent", "Came back from Scanner: %s.");
		if (responseCode != Activity.RESULT_OK) {
			return null;
		}
		// The text in the SCAN_RESULT extra becomes "_launchresults".
		return data.getStringExtra("SCAN_RESULT");
	}

	@Override
	public int getRequestCode() {
		return requestCode;
	}

	@Override
	protected void execute() {
		final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (isScannerAvailable(intent)) {
			WireFragment.getInstance().startActivityForResult(intent, requestCode);
		} else {
			// No activity is started, so no result arrives later; launch() still runs onDone.
			Logger2.error("ScannerIntent", new Exception(Messages.get("ZXingNotInstall")), Messages.get("ZXingNotInstall"));
		}
	}

	@Override
	public String getName() {
		return "scanner";
	}
}
