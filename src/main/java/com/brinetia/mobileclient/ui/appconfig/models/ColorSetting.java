/*
 * Holds a color configuration entry: the constructor stores the shared key, label and category
 * plus the selected color string, which getColorValue returns.
 */
package com.brinetia.mobileclient.ui.appconfig.models;

public class ColorSetting extends ConfigItem {

    private String colorValue;

    public ColorSetting(String key, String label, String category, String selectedValue) {
        this.key = key;
        this.label = label;
        this.category = category;
        this.colorValue = selectedValue;
    }

    public String getColorValue() {
        return colorValue;
    }
}
