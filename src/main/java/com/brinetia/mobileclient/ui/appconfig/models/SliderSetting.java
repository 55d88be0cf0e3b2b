/*
 * Integer slider configuration entry holding a minimum, a maximum, a step and the current
 * position, all set by the seven-argument constructor and read back by DSISliderPreference.
 */
package com.brinetia.mobileclient.ui.appconfig.models;

public class SliderSetting extends ConfigItem {

    private int minimum;
    private int maximum;
    private int step;
    private int currentValue;

    /**
     * Leaves every int at 0 and the shared strings null.
     */
    public SliderSetting() {
    }

    public int getMaximum() {
        return maximum;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getStep() {
        return step;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public SliderSetting(String key, String label, String category,
                         int minimum, int maximum, int selectedValue, int step) {
        this.key = key;
        this.label = label;
        this.category = category;
        this.minimum = minimum;
        this.maximum = maximum;
        // Values are stored as given; nothing checks that selectedValue lies between minimum and
        // maximum or that step is positive.
        this.currentValue = selectedValue;
        this.step = step;
    }
}
