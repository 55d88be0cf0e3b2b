/*
 * Lets the user choose one instance from a single-choice list of descriptions, with the matching
 * ids passed as a parallel list by position. The OK button returns the id at the checked position,
 * or an empty string when none fits. Back is ignored, so OK is the only way out.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import app.marker.Messages;

import com.brinetia.mobileclient.honeywell.R;

import java.util.ArrayList;

public class InstanceSelectionActivity extends Activity {
	private ArrayList<String> instanceIds;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instance_selection);
		setTitle(Messages.getText("ProgramName"));

		final Intent intent = getIntent();
		instanceIds = intent.getStringArrayListExtra("instance_ids");
		ArrayList<String> instanceDescriptions = intent
				.getStringArrayListExtra("instance_descriptions");
		int lastInstanceIdPosition = intent.getIntExtra(
				"SelectedInstancePosition", 0);
		// A saved position outside the list falls back to the first entry; for example, 5 with
		// three descriptions becomes 0.
		if (lastInstanceIdPosition < 0
				|| lastInstanceIdPosition >= instanceDescriptions.size())
			lastInstanceIdPosition = 0;
		Log.d("InstanceSelectionActivity", "lastInstanceIdPosition is "
				+ lastInstanceIdPosition);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice,
				instanceDescriptions);

		Button okButton = findViewById(R.id.okBtn);
		okButton.setText(Messages.getText("OK"));

		listView = findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(lastInstanceIdPosition, true);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The incoming intent is reused as the result, so the caller gets its own extras
				// back along with selected_instance_id.
				Intent intent = getIntent();
				int position = listView.getCheckedItemPosition();
				// Also covers a missing id list or no checked row, when the position is -1.
				String instanceId = instanceIds != null && position >= 0
						&& position < instanceIds.size() ? instanceIds
						.get(position) : "";
				intent.putExtra("selected_instance_id", instanceId);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * This activity is not cancellable in any way.
	 */
	@Override
	public void onBackPressed() {
	}
}
