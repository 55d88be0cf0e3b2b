/*
 * Text component that holds input-field state: hint text and its colour, text, keyboard type,
 * password, read-only and multiline flags, and a maximum length. Its constructor forwards
 * minHeight through TextComponent down to each ScaledElement that ChartComponent builds.
 */
package com.brinetia.mobileclient.ui.component;

import android.graphics.Typeface;

import app.flow.step.AlignmentOptions;
import app.flow.step.ItemBase;
import app.flow.step.VerticalPosition;
import app.image.source.ImageResolver;

public class BorderComponent extends TextComponent {

    public String hintTextColor;
    public String justification;
    public String verticalAlign;
    public String keyboardType;
    public String hintText;
    public String text;
    public boolean password;
    public boolean readOnly;
    public boolean multiline;
    public int maxLength;

    /**
     * Argument order differs from TextComponent: minHeight comes third here. Justification and
     * vertical-align defaults take entry 0 of their tables.
     */
    public BorderComponent(ItemBase source, int formIndex, int minHeight, ImageResolver<Typeface> f, float textSize) {
        super(source, formIndex, f, textSize, minHeight);
        // The colour label uses the same "default" marker as the inherited ChartComponent colour
        // fields.
        this.hintTextColor = "default";
        this.justification = AlignmentOptions.alignments[0];
        this.verticalAlign = VerticalPosition.positions[0];
    }

}
