/*
 * Header for a preference category that inflates its own layout and writes the stored title into
 * that layout's title view at each bind. setTitle only records the text and does not call the base
 * class, so a new title shows at the next bind.
 */
package com.brinetia.mobileclient.ui.appconfig.category;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.TextView;

import com.brinetia.mobileclient.honeywell.R;

public class ConfigPreferenceCategory extends PreferenceCategory {
	TextView titleView = null;
	CharSequence title ="title";

	public ConfigPreferenceCategory(Context context) {
		super(context);
		setLayoutResource(R.layout.appconfig_pref_category_layout);
	}

	 @Override
	    protected void onBindView(View view) {
	        super.onBindView(view);
	        this.titleView = (TextView) view.findViewById(R.id.category_title);
	        this.titleView.setText(title);
	    }
	 
	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
	}
}
