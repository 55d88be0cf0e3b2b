/*
 * Edits an integer setting between a minimum and a maximum with a SeekBar. The bar's progress runs
 * from 0 to max minus min and is offset by minValue whenever it is shown, stored or restored.
 * readArguments fills in the bounds, the start value and the step before setupViews sizes the bar.
 * onActivityCreated then places the thumb, and the value is saved when the user lets go of it.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinetia.mobileclient.honeywell.R;

public class ConfigSliderFragment extends BaseConfigFragment implements SeekBar.OnSeekBarChangeListener {
		private SeekBar slider = null;
		private TextView valueText = null;
		private int maxValue = 100,
					minValue = 0,
					currentValue = 0,
		            increment = 1;

		@Override
		protected void setupViews(View rootView) {
				super.setupViews(rootView);
				slider = (SeekBar)rootView.findViewById(R.id.slider_control);
				slider.setOnSeekBarChangeListener(this);
				// A minimum of 10 and a maximum of 50 give a bar of 0 to 40, and a value of 25
				// sits at progress 15.
				slider.setMax(maxValue - minValue);
				valueText = (TextView)rootView.findViewById(R.id.slider_current_value);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);
				if (savedInstanceState != null) {
						currentValue = savedInstanceState.getInt("CURRENT_VALUE", currentValue);
				}
				slider.setProgress(currentValue - minValue);
				valueText.setText(String.valueOf(currentValue));
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View rootView = null;
				readArguments();
				rootView = inflater.inflate(R.layout.appconfig_slider_detail_layout, container, false);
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
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
						// Snaps a user move to a multiple of increment: with increment 5, progress
						// 7 gives 7 / 5 = 1 in integer arithmetic, so 5. The setProgress call
						// below reports fromUser as false, so the check above stops it from
						// recursing.
						int newProgress = Math.round(progress / increment) * increment;
						seekBar.setProgress(newProgress);
						valueText.setText(String.valueOf(newProgress + minValue));
				}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
				super.onSaveInstanceState(outState);
				// stored as a value, not a progress, to match how it is restored
				outState.putInt("CURRENT_VALUE", slider.getProgress() + minValue);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
				// Saves the shown text, which already includes minValue, once the drag ends rather
				// than on every step.
				saveValue(valueText.getText().toString());
		}

		@Override
		protected void readArguments() {
				super.readArguments();
				minValue = getArguments().getInt("MIN_VALUE", 0);
				maxValue = getArguments().getInt("MAX_VALUE", 100);
				currentValue = getArguments().getInt("CURRENT_VALUE", 0);
				increment = getArguments().getInt("INCREMENT_VALUE", 1);
		}
}
