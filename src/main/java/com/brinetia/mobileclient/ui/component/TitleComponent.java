/*
 * Text component whose justification and vertical-align strings both start as "default", rather
 * than as an entry from the alignment tables.
 */
package com.brinetia.mobileclient.ui.component;

import android.graphics.Typeface;

import app.flow.step.ItemBase;
import app.image.source.ImageResolver;

public class TitleComponent extends TextComponent {

    public String justification;
    public String verticalAlign;

    public TitleComponent(ItemBase item, int formIndex, ImageResolver<Typeface> f, float textSize) {
        super(item, formIndex, f, textSize);
        this.justification = "default";
        this.verticalAlign = "default";
    }

}
