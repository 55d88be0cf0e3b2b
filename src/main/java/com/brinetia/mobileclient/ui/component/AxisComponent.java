/*
 * Text component that adds vertical alignment, justification, image source and image placement
 * strings. Alignment defaults come from entry 2 of the VerticalPosition and AlignmentOptions
 * tables, while the image fields stay null until set.
 */
package com.brinetia.mobileclient.ui.component;

import android.graphics.Typeface;

import app.flow.step.AlignmentOptions;
import app.flow.step.ItemBase;
import app.flow.step.VerticalPosition;
import app.image.source.ImageResolver;

public class AxisComponent extends TextComponent {

    public String verticalAlign;

    public String justification;

    public String imageSource;

    public String imagePlacement;

    public AxisComponent(ItemBase item, int formIndex, ImageResolver<Typeface> f, float textSize) {
        super(item, formIndex, f, textSize);
        verticalAlign = VerticalPosition.positions[2];
        justification = AlignmentOptions.alignments[2];
    }
}
