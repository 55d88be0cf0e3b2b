/*
 * Shows a list of labelled options and saves the value behind the label the user taps.
 * readArguments reads the current value, then loadOptions turns the serialized option list into an
 * insertion-ordered map from value to label, whose labels become the list rows. setupViews finds
 * the matching row, highlights it through OptionAdapter and scrolls to it. A tap maps the tapped
 * label back to its key, saves that key and closes the fragment.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.util.StringUtils;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.appconfig.models.DropdownOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

public class ConfigDropdownFragment extends BaseConfigFragment implements AdapterView.OnItemClickListener {
		/**
		 * The only row shown when the fragment has no arguments.
		 */
		java.lang.Object[] items = { "No Options Specified" };
		private String currentValue = null;
		private LinkedHashMap<String, String> options = null;
		private ListView listView = null;
		/**
		 * Stays -1 when nothing matches, so no row is highlighted.
		 */
		private int selectedIndex = -1;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View rootView = null;
				readArguments();
				rootView = inflater.inflate(R.layout.appconfig_dropdown_detail_layout, container, false);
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
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleItemSelection((ListView)parent, view, position, id);
		}

		private void loadOptions() {
				Bundle args = getArguments();
				if (args != null) {
						ArrayList<DropdownOption> optionsList = (ArrayList<DropdownOption>)args.getSerializable("OPTIONS_TO_DISPLAY");
						options = new LinkedHashMap<String, String>();
						// A repeated option value overwrites the earlier label but keeps the
						// earlier position in the map's order.
						for (DropdownOption option : optionsList) {
								options.put(option.value, option.label);
						}
						if (options != null) {
								// The rows are the labels, in the order their values were first
								// inserted.
								items = options.values().toArray();
						}
				}
		}

		@Override
		protected void setupViews(View rootView) {
				super.setupViews(rootView);
				listView = (ListView)rootView.findViewById(android.R.id.list);
				listView.setDividerHeight(0);
				listView.setOnItemClickListener(this);
				OptionAdapter adapter = new OptionAdapter(getActivity(), android.R.layout.simple_list_item_1, items);
				listView.setAdapter(adapter);
				indexOfCurrentValue();
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Posted so that the scroll runs after the list has been laid out.
				listView.post(new Runnable() {
						@Override
						public void run() {
								listView.smoothScrollToPosition(selectedIndex);
						}
				});
		}

		private void indexOfCurrentValue() {
				if (StringUtils.isEmpty(currentValue)) {
						return;
				}
				Collection<String> values = options.values();
				// The current value is matched against the labels, which are the same strings in
				// the same order the adapter shows, so the index found is the row position; labels
				// [Low, High] with current value "High" give index 1.
				if (values.contains(currentValue)) {
						String [] stringArray = new String[values.size()];
						values.toArray(stringArray);
						int count = 0;
						for (count = 0; count < values.size(); ++count) {
								if (stringArray[count].equals(currentValue)) {
										selectedIndex = count;
										return;
								}
						}
				}
		}

		@Override
		protected void readArguments() {
				super.readArguments();
				currentValue = getArguments().getString("CURRENT_VALUE", "");
				loadOptions();
		}

		private void handleItemSelection(ListView list, View view, int position, long id) {
				Set<String> keys = options.keySet();
				Object selectedObj = list.getItemAtPosition(position);
				// When two keys share a label, the first one in insertion order is saved.
				for (String key : keys) {
						if (options.get(key).equals(selectedObj)) {
								saveValue(key);
								break;
						}
				}
				// The fragment closes even when no key matched.
				if (!getActivity().getFragmentManager().popBackStackImmediate()) {
						getActivity().onBackPressed();
				}
		}

		class OptionAdapter<T> extends ArrayAdapter<T> {

				public OptionAdapter(Context context, int resource, T[] objects) {
						super(context, resource, objects);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						if (position == selectedIndex) {
								view.setBackgroundColor(Color.LTGRAY);
						} else {
								view.setBackgroundColor(Color.TRANSPARENT);
						}
						return view;
				}
		}
}
