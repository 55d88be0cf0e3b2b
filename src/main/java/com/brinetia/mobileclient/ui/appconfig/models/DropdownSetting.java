/*
 * Dropdown configuration entry that keeps the list of choices and, at construction, turns the
 * selected value into its display label.
 */
package com.brinetia.mobileclient.ui.appconfig.models;

import java.util.List;

public class DropdownSetting extends ConfigItem {
    private List<DropdownOption> options;
    private String selectedLabel;

    public DropdownSetting(String key, String label, String category, List<DropdownOption> options, String selectedValue) {
        this.key = key;
        this.label = label;
        this.category = category;
        this.options = options;
        // The label is computed once here, so options must be non-null, and later changes to the
        // list do not update selectedLabel.
        this.selectedLabel = findLabel(selectedValue);
    }

    /**
     * Linear scan that returns the label of the first option whose value equals selectedValue, or
     * null if none matches; for example, with options ("1","Small") and ("2","Large"), "2" gives
     * "Large" and "3" gives null.
     */
    public String findLabel(String selectedValue) {
        for (DropdownOption option : options) {
            if (option.value.equals(selectedValue)) {
                return option.label;
            }
        }
        return null;
    }
    
    public List<DropdownOption> getOptions() {
        return options;
    }

    public String getSelectedLabel() {
        return selectedLabel;
    }

}
