package com.brinetia.mobileclient.ui.component;

import app.flow.step.ItemBase;

/**
 * Chart component with optional text, null until set.
 */
public final class ChartLabel
    extends ChartComponent {

    public String text;

    public ChartLabel(ItemBase source, int layer) {
        super(source, layer);
        text = null;
    }
}
