package com.brinetia.mobileclient.ui.component;

import android.graphics.Typeface;

import app.flow.step.ItemBase;
import app.image.source.ImageResolver;
import com.brinetia.mobileclient.ui.TextStyle;

public class TextComponent
    extends ChartComponent {

    public TextStyle style;

    public TextComponent(ItemBase source, int layer, ImageResolver<Typeface> f, float textSize) {
        this(source, layer, f, textSize, 0);
    }

    /**
     * preDelta reaches ChartComponent as the layer given to each ScaledElement; the four-argument
     * form passes 0.
     */
    public TextComponent(ItemBase source, int layer, ImageResolver<Typeface> f, float textSize, int preDelta) {
        super(source, layer, preDelta);
        style = new TextStyle(f, textSize);
    }

}
