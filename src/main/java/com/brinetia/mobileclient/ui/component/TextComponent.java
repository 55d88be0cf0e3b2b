package com.brinetia.mobileclient.ui.component;

import android.graphics.Typeface;

import app.flow.step.ItemBase;
import app.image.source.ImageResolver;
import com.brinetia.mobileclient.ui.TextStyle;

public class TextComponent
    extends ChartComponent {

    public TextStyle style;

    public TextComponent(ItemBase source, int formIndex, ImageResolver<Typeface> f, float textSize) {
        this(source, formIndex, f, textSize, 0);
    }

    /**
     * minHeight reaches ChartComponent as the minimum height given to each ScaledElement; the
     * four-argument form passes 0.
     */
    public TextComponent(ItemBase source, int formIndex, ImageResolver<Typeface> f, float textSize, int minHeight) {
        super(source, formIndex, minHeight);
        style = new TextStyle(f, textSize);
    }

}
