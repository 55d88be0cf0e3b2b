/*
 * Preference row for a FontSetting that shows the font-name half of the model's selection. On
 * click it stores its own key in a static field of AppConfigMainFragment before the normal click
 * handling runs. getFragment names the font selector fragment.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.view.View;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.appconfig.fragment.AppConfigMainFragment;
import com.brinetia.mobileclient.ui.appconfig.models.FontSetting;

public class DSIFontSelectorPreference extends DSIPreference {

    public DSIFontSelectorPreference(Context context) {
        super(context);
        this.setLayoutResource(R.layout.appconfig_fontselector_preference_layout);
    }

    @Override
    public void syncFromModel() {
        // second is the font name that FontSetting's constructor stored; the family half is not
        // shown.
        this.setCurrentValue(((FontSetting)this.model).getFontSelection().second);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        System.out.println("Preference Clicked -----------------------------------" + this.getKey());
        // Remember which preference opened the font selector
        AppConfigMainFragment.otherModelKey = this.getKey();
        // The key is stored before super.onClick so any code the click triggers can already read
        // it; the static field keeps only the most recent key.
        super.onClick();
    }

    @Override
    public String getFragment() {
        return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigFontSelectorFragment";
    }

}
