/*
 * Edits a free-text setting with a DSIClearableEditText and saves every change, a clear included,
 * through the base class. The current value comes from the arguments and is written into the
 * control before this fragment registers as its listener.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brinetia.mobileclient.honeywell.R;

public class ConfigTextFragment extends BaseConfigFragment implements DSIClearableEditText.ValueChangeListener {
		private String currentValue = null;
		DSIClearableEditText clearableEditText = null;

		@Override
		protected void readArguments() {
				super.readArguments();
				currentValue = getArguments().getString("CURRENT_VALUE", "");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View rootView = null;
				readArguments();
				rootView = inflater.inflate(R.layout.appconfig_text_preference_detail_layout, container, false);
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
		protected void setupViews(View rootView) {
				super.setupViews(rootView);
				clearableEditText = (DSIClearableEditText)rootView.findViewById(R.id.clearable_control);
				// Set before the watcher is attached, so loading the existing value does not save
				// it back.
				clearableEditText.setText(currentValue);
				clearableEditText.setValueChangeWatcher(this);
		}

		@Override
		public void onValueChanged(String newValue) {
				saveValue(newValue);
		}
}
