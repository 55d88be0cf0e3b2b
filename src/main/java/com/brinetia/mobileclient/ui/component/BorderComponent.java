package com.brinetia.mobileclient.ui.component;

import android.graphics.Typeface;

import app.flow.step.AlignmentOptions;
import app.flow.step.ItemBase;
import app.flow.step.VerticalPosition;
import app.image.source.ImageResolver;

public class BorderComponent extends TextComponent {

    public String family;
    public String defaultAlign;
    public String defaultSize;
    public String labelText;
    public String color;
    public String alignment;
    public boolean bold2;
    public boolean italic2;
    public boolean rotated;
    public int angle;

    /**
     * Argument order differs from TextComponent: preDelta comes third here. Alignment and size
     * defaults take entry 0 of their tables.
     */
    public BorderComponent(ItemBase source, int layer, int preDelta, ImageResolver<Typeface> f, float textSize) {
        super(source, layer, f, textSize, preDelta);
        this.family = "default";
        this.defaultAlign = AlignmentOptions.alignments[0];
        this.defaultSize = VerticalPosition.positions[0];
    }

}
