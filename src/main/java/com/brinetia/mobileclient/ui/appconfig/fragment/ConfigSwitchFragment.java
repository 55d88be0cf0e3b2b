/*
 * Edits an on/off setting with a checkbox and a caption showing the on text or the off text from
 * the arguments. readArguments fills in the state and both captions before setupViews uses them.
 * Each toggle saves the new state through the base class and swaps the caption.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brinetia.mobileclient.honeywell.R;

public class ConfigSwitchFragment extends BaseConfigFragment {
		private boolean state = false;
		private String onText, offText;
		private CheckBox checkBox = null;
		private TextView stateText = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View rootView = null;
				readArguments();
				rootView = inflater.inflate(R.layout.appconfig_switch_preference_detail_layout, container, false);
				setupViews(rootView);
				setHasOptionsMenu(true);
				return rootView;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
				if (item.getItemId() == android.R.id.home) {
						if (!getActivity().getFragmentManager().popBackStackImmediate()) {
								getActivity().onBackPressed();
						}
						return true;
				}
				return super.onOptionsItemSelected(item);
		}

		@Override
		protected void readArguments() {
				super.readArguments();
				Bundle args = getArguments();
				// Without arguments, the switch starts off and both captions stay null.
				if (args != null) {
						state = args.getBoolean("SWITCH_STATE", false);
						onText = args.getString("SWITCH_ON_TEXT", "");
						offText = args.getString("SWITCH_OFF_TEXT", "");
				}
		}

		@Override
		protected void setupViews(View rootView) {
				super.setupViews(rootView);
				stateText = (TextView)rootView.findViewById(R.id.switch_state_text);
				stateText.setText(state ? onText : offText);
				checkBox = (CheckBox)rootView.findViewById(R.id.pref_switch);
				// The starting state is applied before the listener is attached, so opening the
				// screen saves nothing.
				checkBox.setChecked(state);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								saveState(isChecked);
								stateText.setText(isChecked ? onText : offText);
						}
				});
		}
}
