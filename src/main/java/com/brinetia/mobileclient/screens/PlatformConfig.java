/*
 * Lets the user pick a platform from an expandable list built from the PLATFORMS extra, and
 * returns its name as SELECTED when back is pressed. Tapping a child row toggles its checkbox. On
 * back, getSelectedPlatform scans the visible rows for the first checked box whose tag resolves to
 * the root platform or one of its children, stores that platform's detail and category in the
 * config store and returns its name. With nothing selected, a dialog asks for a choice and the
 * screen stays open.
 */
package com.brinetia.mobileclient.screens;

import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import app.marker.Marker;
import app.marker.Messages;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.Platform;
import com.brinetia.mobileclient.ui.PlatformAdapter;

public class PlatformConfig extends
		ExpandableListActivity implements
		Marker {

	private PlatformAdapter platformAdapter;
	private Platform platformConfig = null;

	/**
	 * Returns the selected platform from the UI,
	 * or an empty string if none is selected
	 */
	private String getSelectedPlatform() {

		// find the platform selected
		int selected = -1;
		// Stays empty unless a matching checked box is found, which onBackPressed treats as no
		// selection.
		String pName = "";
		ExpandableListView listView = getExpandableListView();
		if (listView != null) {
			// getChildCount covers only the rows the list currently has laid out, so rows scrolled
			// out of view or inside collapsed groups are not scanned.
			int count = listView.getChildCount();
			for (int i = 0; i < count; i++) {

				ViewGroup l = (ViewGroup) listView
						.getChildAt(i);

				// The checkbox is expected as the third child of the row.
				if (l.getChildCount() > 2) {
					View element3 = l
							.getChildAt(2);

					if (element3 instanceof CheckBox) {

						CheckBox cb = (CheckBox) element3;
						if (cb.isChecked()) {

							// get platform type
							// and the specific
							// platform selected
							String tag = (String) cb
									.getTag();
							// Tags are read as group:child, e.g. 0:2 selects child 2 of the root
							// platform and 0 alone selects the root; a first token other than 0
							// matches nothing and the scan goes on.
							String[] tokens = tag
									.split(":");

							// group platform
							// found ("platform")
							if (tokens.length > 0)
								selected = Integer
										.parseInt(tokens[0]);

							// tab on sub
							// platform ("general")
							if (selected == 0
									&& tokens.length > 1) {

								// get the details
								// of the
								// Platform
								// selected
								// (to set the
								// URL)
								int childIndex = Integer
										.parseInt(tokens[1]);
								Platform[] subPlatforms = platformConfig
										.getChildren();
								// An out-of-range child index leaves pName empty but still stops
								// the scan.
								if (childIndex < subPlatforms.length) {
									pName = subPlatforms[childIndex]
											.getName();
									saveSelectedPlatform(subPlatforms[childIndex]);
								}
								break;

							} else if (selected == 0
									&& tokens.length == 1) {

								pName = platformConfig
										.getName();
								saveSelectedPlatform(platformConfig);
								break;
							}

						}
					}

				}

			}
		}

		return pName;
	}

	@Override
	public void onBackPressed() {

		Intent intent = getIntent();
		String selected = getSelectedPlatform();
		if (selected == null
				|| selected.length() == 0) {

			// Create a Dialog
			AlertDialog.Builder dialog = ProgressDialogHelper
					.createDialogBuilder(this);
			dialog.setCancelable(false);
			dialog.setTitle(Messages.getText(
					0,
					"PlatformConfig"));
			dialog.setMessage(Messages.getText(
					0,
					"PlatformConfigSelectPlatform"));
			dialog.setCancelable(false);
			dialog.setPositiveButton(
					Messages.getText(0,
							"OK"),
					new DialogInterface.OnClickListener() {

						public void onClick(
								DialogInterface dialog,
								int which) {

						}
					});

			dialog.create().show();

		} else {

			intent.putExtra("SELECTED",
					selected);
			setResult(RESULT_OK, intent);
			finish();

		}

	}

	@Override
	public boolean onChildClick(
			ExpandableListView parent,
			View v, int groupPosition,
			int childPosition, long id) {

		CheckBox cb = v
				.findViewById(R.id.check1);
		if (cb != null) {
			// Returning false leaves the click to the list's default handling after the toggle.
			cb.toggle();
		}
		return false;

	}

	@Override
	public void onContentChanged() {

		super.onContentChanged();
	}

	@Override
	public void onCreate(
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.platform);
		setTitle(Messages.getText(0,
				"ProgramName"));

		Bundle extras = getIntent()
				.getExtras();

		String platformList = "";
		String selected = "";
		// If the extras are missing, the exception is printed and both strings stay empty.
		try {
			platformList = extras
					.getString("PLATFORMS");
			selected = extras
					.getString("SELECTED");
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		platformConfig = Platform
				.parse(platformList);
		platformAdapter = new PlatformAdapter(
				this, platformConfig);
		setListAdapter(platformAdapter);

		// set the details listview
		platformAdapter
				.setListView(getExpandableListView());
		platformAdapter
				.setPendingName(selected);

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public void onUserInteraction() {

		// Each touch or key press resets the inactivity timers, if a monitor is running.
		if (AppMain.inactivityMonitor != null)
			AppMain.inactivityMonitor
					.recordActivity();

		super.onUserInteraction();

	}

	/**
	 * Writes detail and category into the shared config store; getSelectedPlatform calls it, so
	 * each back press with a selection saves again.
	 */
	private void saveSelectedPlatform(
			Platform platform) {

		// save the selected Platform
		AppMain.appRepository.configStore
				.setPlatformDetail(platform
						.getDetail());
		AppMain.appRepository.configStore
				.setPlatformCategory(platform
						.getCategory());

	}

}
