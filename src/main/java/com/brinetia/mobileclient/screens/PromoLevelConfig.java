/*
 * Activity where the user picks a promotion level and then an environment under that level, from a
 * map passed in the launching intent. onCreate reads the map and the current choices from the
 * extras and fills the level spinner with the map's keys. The environment spinner's backing list
 * is rebuilt from the selected level's set, both at creation and on each level change. Apply
 * writes both choices to the shared config store, saves it and returns them as result extras. For
 * license name "NW" it also starts a background environment-list request before finishing.
 */
package com.brinetia.mobileclient.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import app.engine.CommandThread;
import app.marker.Messages;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class PromoLevelConfig extends MCActivity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Maps each promotion level name to its environment names; stays null if the extra is missing
	 * or loading fails, and then the spinners are left without adapters.
	 */
	private Map<String, Set<String>> promoEnvInfo = null;
	private Spinner promoLevelSpinner = null, environmentSpinner = null;
	private ArrayAdapter<String> environmentAdapter = null;
	/**
	 * Backing list of environmentAdapter; populateEnvironments mutates this same instance, so the
	 * adapter sees new contents once notifyDataSetChanged is called.
	 */
	private ArrayList<String> environments = null;
	private Button applyButton = null, cancelButton = null;
	private String currentPromoLevel, currentEnv;
	private boolean dialogMode = false;

	/**
	 * Runs the environment-list request on a CommandThread so the client call stays off the UI
	 * thread; the holder and list passed in are created inline and not read here.
	 */
	private void runLookupAsync(final String levelName) {
		new CommandThread(new Runnable() {
			public void run() {
				AppMain.appRepository.client.getEnvironmentList(
						new StringHolder(), new ArrayList<String>());
			}
		}).start();
	}

	/**
	 * Requires promoLevel to be a key of promoEnvInfo, since a missing key gives a null set and
	 * size() then throws.
	 */
	private void populateEnvironments(String promoLevel) {
		Set<String> envSet = promoEnvInfo.get(promoLevel);
		environments.clear();

		String[] envs = new String[envSet.size()];
		envSet.toArray(envs);
		
		// Case-insensitive sort, e.g. {"prod", "Dev", "qa"} becomes Dev, prod, qa, matching the
		// order used for the level spinner.
		Arrays.sort(envs, String.CASE_INSENSITIVE_ORDER);
		
		for (int i=0; i < envs.length; i++)
			environments.add(envs[i]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the presence of the extra matters, not its value; it decides whether Back is
		// consumed in onKeyDown.
		dialogMode = getIntent().hasExtra("DIALOG_MODE");

		setContentView(R.layout.promoconfig);
		setTitle(Messages.getText(0, "ProgramName"));

		Bundle extras = getIntent().getExtras();
		promoLevelSpinner = findViewById(R.id.spinnerPromoLevel);
		environmentSpinner = findViewById(R.id.spinnerEnvironment);
		applyButton = findViewById(R.id.btnApply);
		cancelButton = findViewById(R.id.btnCancel);

		applyButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		try {

			// A null extras bundle or a wrongly typed extra throws here and is logged by the
			// catch, leaving promoEnvInfo null.
			promoEnvInfo = (Map<String, Set<String>>) extras
					.getSerializable("PROMO_ENV_INFO");
			currentPromoLevel = extras.getString("CURRENT_PROMO_LEVEL");
			currentEnv = extras.getString("CURRENT_ENV");
		} catch (Exception ex) {
			Services.fileOptions.logError(
					1,
					"PromoLevelConfig: Error in loading PromotionLeval and Environment Information  ",
					ex);
		}

		if (promoEnvInfo != null) {
            String[]   promoLevels = new String[ promoEnvInfo.size() ];
			promoEnvInfo.keySet().toArray(promoLevels);
			
			Arrays.sort( promoLevels, String.CASE_INSENSITIVE_ORDER);
			
			ArrayAdapter<String> levelAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, promoLevels);
			promoLevelSpinner.setAdapter(levelAdapter);

			// binarySearch uses the same array and comparator as the sort. A miss returns a
			// negative insertion point, clamped to 0, so an unknown level selects the first item:
			// levels [Dev, Prod] with current "QA" give -3, then index 0.
			if (!StringUtils.isEmpty(currentPromoLevel))
				promoLevelSpinner.setSelection(
						Math.max(0, Arrays.binarySearch(promoLevels, currentPromoLevel, String.CASE_INSENSITIVE_ORDER)),
						true);
			else
				promoLevelSpinner.setSelection(0);

			// onItemSelected calls notifyDataSetChanged on environmentAdapter, which is created
			// just below; the initial environment list is filled directly rather than through this
			// listener.
			promoLevelSpinner.setOnItemSelectedListener(this);

			environments = new ArrayList<String>();
			populateEnvironments((String) promoLevelSpinner.getSelectedItem());
			environmentAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, environments);

			environmentSpinner.setAdapter(environmentAdapter);

			// indexOf is an exact, case-sensitive match, unlike the case-insensitive lookup used
			// for the level.
			if (!StringUtils.isEmpty(currentEnv))
				environmentSpinner.setSelection(environments.indexOf(
						currentEnv), true);
			else
				environmentSpinner.setSelection(0);

			levelAdapter
					.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			environmentAdapter
					.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android
	 * .widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Rebuilds the environment list for the newly chosen level; notifyDataSetChanged makes the
		// environment spinner redraw from the changed backing list.
		populateEnvironments((String) parent.getItemAtPosition(position));
		environmentAdapter.notifyDataSetChanged();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android
	 * .widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {

		if (view.equals(applyButton)) {
			// Null when there are no levels, e.g. when promoEnvInfo was never loaded.
			if (promoLevelSpinner.getSelectedItem() == null) {
				// Nothing to apply. Finish as for cancel.
				finish();
				return;
			}
			Intent result = new Intent();

			// The store is updated and saved before the result extras are read back from it, so
			// the caller receives the stored values.
			AppMain.appRepository.configStore.setPromoLevel((String) promoLevelSpinner.getSelectedItem());
			AppMain.appRepository.configStore.setEnvironment((String) environmentSpinner.getSelectedItem());
			
			AppMain.appRepository.configStore.save();
			result.putExtra("SEL_PROMO_LEVEL", AppMain.appRepository.configStore.getPromoLevel());
			result.putExtra("SEL_ENV_NAME", AppMain.appRepository.configStore.getEnvironment());

			setResult(RESULT_OK, result);
			// The license name is trimmed before the comparison, so surrounding spaces still match
			// "NW".
			if (AppMain.appRepository.getCurrentUser().getLicenseName().trim().equals("NW"))
				runLookupAsync(promoLevelSpinner.getSelectedItem().toString());
			finish();

		} else if (view.equals(cancelButton)) {
			// Discard any modifications. Just finish()
			finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Records activity on every key press. Only Back in dialog mode is consumed; other keys return
		// false.
		AppMain.inactivityMonitor.recordActivity();
		boolean isHandled = false;

		if ((keyCode == KeyEvent.KEYCODE_BACK) && dialogMode) {
			finish();
			isHandled = true;
		}

		return isHandled;
	}

}
