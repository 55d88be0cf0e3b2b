/*
 * Preference row for a ColorSetting: syncFromModel copies the model's color string into
 * currentValue, and onBindView tints a preview drawable with that color before placing it in the
 * row's icon view. getFragment names the fragment class used to edit the color.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.appconfig.models.ColorSetting;

public class DSIColorPickerPreference extends DSIPreference {

    ImageView previewIcon = null;

    public DSIColorPickerPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.appconfig_colorpicker_preference_layout);
    }

    @Override
    public void syncFromModel() {
        // The model must be a ColorSetting, or the cast throws ClassCastException.
        this.setCurrentValue(((ColorSetting)this.model).getColorValue());
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        previewIcon = (ImageView) view.findViewById(R.id.colorchooser_preview_icon);
        Drawable background = getContext().getResources().getDrawable(R.drawable.appconfig_colorpicker_preview);

        // currentValue must be text that Color.parseColor accepts, such as "#RRGGBB"; null or
        // unknown text throws here, so syncFromModel must run before the view is bound.
        background.setColorFilter(Color.parseColor(currentValue),
                PorterDuff.Mode.SRC_OVER);
        previewIcon.setImageDrawable(background);
    }

    @Override
    public String getFragment() {
        return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigColorPickerFragment";
    }

}
