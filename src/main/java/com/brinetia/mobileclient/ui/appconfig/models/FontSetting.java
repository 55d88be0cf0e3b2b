/*
 * Font configuration entry whose constructor stores the selected value as the font name;
 * getFontSelection builds a new Pair of family and name on each call.
 */
package com.brinetia.mobileclient.ui.appconfig.models;

import android.util.Pair;

public class FontSetting extends ConfigItem {
    private String fontFamily;
    private String fontName;

    public FontSetting(String key, String label, String category,
                       String selectedValue) {
        this.key = key;
        this.label = label;
        this.category = category;
        this.fontName = selectedValue;
    }

    public Pair<String, String> getFontSelection() {
        return new Pair<>(fontFamily, fontName);
    }
}
