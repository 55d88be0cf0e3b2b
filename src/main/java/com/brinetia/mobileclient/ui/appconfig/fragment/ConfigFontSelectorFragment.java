/*
 * Lists font names from FontFinder, highlights the one that matches the current value, and saves
 * the tapped name as the new value before closing. onCreateView loads the map before readArguments
 * and setupViews, because both the adapter and the match read its values. The rows and the
 * highlight index come from the same fontNames.values() iteration, so their positions line up.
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
import com.brinetia.mobileclient.ui.fontconfig.FontFinder;

import java.util.Collection;
import java.util.Map;

public class ConfigFontSelectorFragment extends BaseConfigFragment implements AdapterView.OnItemClickListener {
		private String currentValue = null;
		private ListView listView = null;
		/**
		 * Static, so every instance shares one map; each onCreateView reloads it.
		 */
		private static Map<String, String> fontNames = null;
		private int selectedIndex = -1;

		/**
		 * Finds the position of currentValue among the map's values; an empty current value or no
		 * match leaves selectedIndex at -1, and then no row is highlighted.
		 */
		private void indexOfCurrentValue() {
				if (StringUtils.isEmpty(currentValue)) {
						return;
				}
				Collection<String> values = fontNames.values();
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
		public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// Set in onCreate here, not in onCreateView as in the sibling fragments.
				setHasOptionsMenu(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View rootView = inflater.inflate(R.layout.appconfig_fontselector_detail_layout, container, false);
				fontNames = FontFinder.getFontMap();
				readArguments();
				setupViews(rootView);
				return rootView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Saves the displayed name itself, which is a map value, not its key.
				String value = (String)parent.getItemAtPosition(pos);
				saveValue(value);
				if (!getActivity().getFragmentManager().popBackStackImmediate()) {
						getActivity().onBackPressed();
				}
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
				listView = (ListView)rootView.findViewById(R.id.value_list);
				listView.setDividerHeight(0);
				FontAdapter adapter = new FontAdapter(getActivity(), android.R.layout.simple_list_item_1, fontNames.values().toArray());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
				indexOfCurrentValue();
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		@Override
		protected void readArguments() {
				super.readArguments();
				currentValue = getArguments().getString("CURRENT_VALUE", "");
		}

		class FontAdapter<T> extends ArrayAdapter<T> {

				public FontAdapter(Context context, int resource, T[] objects) {
						super(context, resource, objects);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						// selectedIndex is set only once, at setup, so the highlight marks the
						// value the screen opened with and not later taps.
						if (position == selectedIndex) {
								view.setBackgroundColor(Color.LTGRAY);
						} else {
								view.setBackgroundColor(Color.TRANSPARENT);
						}
						return view;
				}
		}
}
