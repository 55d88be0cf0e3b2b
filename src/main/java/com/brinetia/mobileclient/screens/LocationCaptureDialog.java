package com.brinetia.mobileclient.screens;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.device.LocationFinder;
import app.marker.Marker;
import app.marker.Messages;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;

public class LocationCaptureDialog extends Dialog implements Marker {

	Button cancelButton;
	Button captureButton;
	ProgressBar progressBar;
	TextView progressText;
	TextView copyrightText;
	LocationFinder callback;

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.equals(cancelButton)) {
				callback.cancel();
			} else if (v.equals(captureButton)) {
				setCaptureState(1, callback.isAllowStale());
				callback.startUpdates();
			}

		}
	};

	public LocationCaptureDialog(Context ctx) {
		super(ctx);

		setContentView(R.layout.locationcapture);
		setCancelable(false);

		// The dialog fills the screen both ways.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Must run before the next two calls, which use the view fields it sets.
		bindViews();
		bindClickListeners();
		showCaptureInfo();

	}

	private void showCaptureInfo() {

		progressText.setText("Capturing Location.Please wait...");

		
		String copyrightTxt = Messages.getString("CopyrightYear") + " " + AppMain.buildYear;
		copyrightText.setText(copyrightTxt);

	}

	private void bindClickListeners() {
		cancelButton.setOnClickListener(clickListener);
		captureButton.setOnClickListener(clickListener);
	}

	public void setCallback(LocationFinder cb) {
		this.callback = cb;
	}

	public void bindViews() {
		cancelButton = findViewById(R.id.buttonLocationCaptureCancel);
		captureButton = findViewById(R.id.buttonLocationCaptureCapture);
		progressBar = findViewById(R.id.progressBarLocationCaptureProgress);
		progressText = findViewById(R.id.textViewLocationCaptureProgressText);
		copyrightText = findViewById(R.id.textViewLocationCaptureCopyRightTitle);
	}

	/**
	 * Set the Form for what the user is doing. State 1 = Active, State 2 =
	 * Inactive
	 * 
	 * @param captureState
	 * @param allowStale whether the cancel button is shown
	 */
	public void setCaptureState(int captureState, boolean allowStale) {
		// Values other than 1 and 2 leave the capture button and progress views unchanged; only
		// the cancel button's visibility is updated.
		if (captureState == 1) {
			captureButton.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);

		} else if (captureState == 2) {
			captureButton.setEnabled(true);
			progressBar.setVisibility(View.INVISIBLE);
			progressText.setVisibility(View.INVISIBLE);

		}

		if (allowStale) {
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			// GONE also removes the button from the layout rather than only hiding it.
			cancelButton.setVisibility(View.GONE);
		}
	}
}
