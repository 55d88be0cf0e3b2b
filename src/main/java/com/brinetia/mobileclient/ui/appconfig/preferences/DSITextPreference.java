/*
 * Preference row for a TextSetting that shows the model's text as its current value and names the
 * text editing fragment; it binds its views through the base class unchanged.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.appconfig.models.TextSetting;

public class DSITextPreference extends DSIPreference {

	public DSITextPreference(Context context) {
		super(context);
		this.setLayoutResource(R.layout.appconfig_text_preference_layout);
	}

	@Override
	public void syncFromModel() {
		// Needs a TextSetting model; one built with the no-argument constructor gives null text.
		this.setCurrentValue(((TextSetting)this.model).getTextValue());
	}

	@Override
	public String getFragment() {
		return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigTextFragment";
	}

}
