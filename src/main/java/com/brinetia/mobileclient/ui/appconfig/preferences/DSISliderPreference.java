/*
 * Preference row for a SliderSetting: syncFromModel copies the minimum, maximum and step into
 * private fields and puts the current position into currentValue as decimal text. The public
 * getters expose the bounds and step, and getFragment names the slider editing fragment.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.view.View;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.appconfig.models.SliderSetting;

public class DSISliderPreference extends DSIPreference {

    /**
     * All three stay 0 until syncFromModel runs.
     */
    private int minimum;
    private int maximum;
    private int step;

    public DSISliderPreference(Context context) {
        super(context);
        this.setLayoutResource(R.layout.appconfig_slider_preference_layout);
    }

    /**
     * The setters are private, so the bounds and step change only through syncFromModel.
     */
    private void setStep(int step) {
        this.step = step;
    }

    private void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    private void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    @Override
    public void syncFromModel() {
        this.setMaximum(((SliderSetting)this.model).getMaximum());
        this.setMinimum(((SliderSetting)this.model).getMinimum());
        // The int becomes text because the base class shows currentValue in a TextView; for
        // example, 12 becomes "12".
        this.setCurrentValue(String.valueOf(((SliderSetting)this.model).getCurrentValue()));
        this.setStep(((SliderSetting)this.model).getStep());
    }

    public int getStep() {
        return step;
    }

    public int getMaximum() {
        return maximum;
    }

    public int getMinimum() {
        return minimum;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    public String getFragment() {
        return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigSliderFragment";
    }

}
