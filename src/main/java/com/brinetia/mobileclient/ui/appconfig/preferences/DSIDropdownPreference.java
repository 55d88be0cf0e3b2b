/*
 * Preference row for a DropdownSetting: syncFromModel copies the model's option list and selected
 * label into this preference, so the row shows the label rather than the raw value. getFragment
 * names the fragment that edits the choice.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.view.View;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.appconfig.models.DropdownOption;
import com.brinetia.mobileclient.ui.appconfig.models.DropdownSetting;

import java.util.ArrayList;

public class DSIDropdownPreference extends DSIPreference {

    private ArrayList<DropdownOption> options;

    public DSIDropdownPreference(Context context) {
        super(context);
        this.setLayoutResource(R.layout.appconfig_dropdown_preference_layout);
    }

    public void setOptions(ArrayList<DropdownOption> options) {
        this.options = options;
    }

    @Override
    public void syncFromModel() {
        // The cast only succeeds if the model holds an ArrayList, and any other List type throws;
        // the list reference is shared, so changes through either object are seen by both.
        this.setOptions((ArrayList<DropdownOption>) ((DropdownSetting)this.model).getOptions());
        // If no option matched the model's selected value, this label, and so the shown value, is
        // null.
        this.setCurrentValue(((DropdownSetting)this.model).getSelectedLabel());
    }

    public ArrayList<DropdownOption> getOptions() {
        return options;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    public String getFragment() {
        return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigDropdownFragment";
    }

}
