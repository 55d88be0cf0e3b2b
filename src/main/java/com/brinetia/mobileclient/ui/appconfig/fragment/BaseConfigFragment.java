package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Base of the detail fragments that edit one app config preference. AppConfigActivity hands each
 * one the preference key (SELECTED_PREF), its title (DETAIL_TITLE) and help text (HELP_TEXT); a
 * new value is written to the default shared preferences under that key, where
 * AppConfigMainFragment's listener takes it into the config model.
 */
public class BaseConfigFragment extends Fragment {
	protected String preferenceKey;
	protected String detailTitle;
	protected String helpText;

	protected void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			preferenceKey = args.getString("SELECTED_PREF");
			detailTitle = args.getString("DETAIL_TITLE");
			helpText = args.getString("HELP_TEXT");
		}
	}

	protected void setupViews(View rootView) {
		if (detailTitle != null && getActivity() != null)
			getActivity().setTitle(detailTitle);
	}

	protected void saveValue(String value) {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(preferenceKey, value).apply();
	}

	protected void saveState(boolean state) {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(preferenceKey, state).apply();
	}
}
