/*
 * Preference row for a SwitchSetting: syncFromModel copies the model's on and off strings and then
 * its checked state. setChecked then makes currentValue the string for the chosen state, and
 * getFragment names the switch editing fragment.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.view.View;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.appconfig.models.SwitchSetting;

public class DSISwitchPreference extends DSIPreference {

	private boolean checked;
	private String offValue;
	private String onValue;

	public DSISwitchPreference(Context context) {
		super(context);
		this.setLayoutResource(R.layout.appconfig_switch_preference_layout);
	}

	/**
	 * Shows onValue when checked and offValue otherwise; this updates only the row, not the
	 * SwitchSetting, whose own setChecked tracks modification.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			this.setCurrentValue(onValue);
		} else {
			this.setCurrentValue(offValue);
		}
	}

	@Override
	public void syncFromModel() {
		// The strings are copied before setChecked because setChecked reads them; in the reverse
		// order the row would show the previous string or null.
		this.offValue = ((SwitchSetting)this.model).getOffValue();
		this.onValue = ((SwitchSetting)this.model).getOnValue();
		this.setChecked(((SwitchSetting)this.model).isChecked());
	}

	public boolean isChecked() {
		return checked;
	}

	public String getOffValue() { return offValue; }

	public String getOnValue() { return onValue; }

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		super.onBindView(view);
	}

	@Override
	public String getFragment() {
		return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigSwitchFragment";
	}
}
