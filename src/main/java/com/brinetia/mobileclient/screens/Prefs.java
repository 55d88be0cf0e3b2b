/*
 * Shows the preferences from R.xml.preferences and attaches click listeners to the newCommsPref
 * and newScalePref entries.
 */
package com.brinetia.mobileclient.screens;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.brinetia.mobileclient.honeywell.R;

public class Prefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// findPreference returns null when the key is missing from the XML, so both keys must be
		// defined there.
		Preference newCommsPref = findPreference("newCommsPref");
		newCommsPref
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(
									Preference preference) {

								SharedPreferences comboPrefs = PreferenceManager
										.getDefaultSharedPreferences(
												Prefs.this);
								// The stored flag, false when unset, becomes the listener's
								// result; true marks the click as handled, so Android skips its
								// own follow-up, such as launching the preference's intent.
								boolean newComms = comboPrefs
										.getBoolean(
												"newCommsPref",
												false);

								return newComms;
							}

						});
		Preference newScalePref = findPreference("newScalePref");
		newScalePref
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(
									Preference preference) {

								SharedPreferences comboPrefs = PreferenceManager
										.getDefaultSharedPreferences(
												Prefs.this);
								boolean newScale = comboPrefs
										.getBoolean(
												"newScalePref",
												false);

								return newScale;
							}

						});
	}
}
