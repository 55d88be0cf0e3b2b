package com.brinetia.mobileclient.ui.component;

import android.graphics.Bitmap;

import app.flow.step.ItemBase;

/**
 * image stays null and hasChangedHandler false until the owner fills them.
 */
public final class BitmapComponent
    extends ChartComponent {

    public Bitmap image = null;

    public boolean hasChangedHandler = false;

    public int precision;

    public BitmapComponent(ItemBase source, int formIndex) {
        super(source, formIndex);
    }
}
