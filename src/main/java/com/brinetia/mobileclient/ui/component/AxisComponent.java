package com.brinetia.mobileclient.ui.component;

import android.graphics.Typeface;

import app.flow.step.AlignmentOptions;
import app.flow.step.ItemBase;
import app.flow.step.VerticalPosition;
import app.image.source.ImageResolver;

public class AxisComponent extends TextComponent {

    public String defaultFont;

    public String defaultAlignment;

    public String title;

    public String subtitle;

    /**
     * Defaults use the third entry of each options table, so both tables need at least three
     * entries.
     */
    public AxisComponent(ItemBase item, int layer, ImageResolver<Typeface> f, float textSize) {
        super(item, layer, f, textSize);
        defaultFont = VerticalPosition.positions[2];
        defaultAlignment = AlignmentOptions.alignments[2];
    }
}
