/*
 * On/off configuration entry that stores its checked state along with the two strings that
 * DSISwitchPreference shows for each state.
 */
package com.brinetia.mobileclient.ui.appconfig.models;

public class SwitchSetting extends ConfigItem {

    private boolean checked;
    private String offValue;
    private String onValue;

    public SwitchSetting(String key, String label, String category,
                         String onValue, String offValue, boolean checked) {
        this.key = key;
        this.label = label;
        this.category = category;
        this.onValue = onValue;
        this.offValue = offValue;
        this.checked = checked;
    }

    public void setChecked(boolean checked) {
        // Only a real change marks the item modified and writes "true" or "false", not onValue or
        // offValue, into the shared value; for example, checked false then setChecked(true) stores
        // "true", and repeating the call changes nothing.
        if (this.checked != checked) {
            this.setModified(true);
            this.value = Boolean.toString(checked);
        }
        this.checked = checked;
    }

    public String getOffValue() {
        return offValue;
    }

    public String getOnValue() {
        return onValue;
    }

    public boolean isChecked() {
        return checked;
    }

}
