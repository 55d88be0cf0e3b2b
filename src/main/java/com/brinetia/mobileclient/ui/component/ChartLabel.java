package com.brinetia.mobileclient.ui.component;

import app.flow.step.ItemBase;

/**
 * Chart component with an optional dashboard name, null until set.
 */
public final class ChartLabel
    extends ChartComponent {

    public String dashboardName;

    public ChartLabel(ItemBase source, int formIndex) {
        super(source, formIndex);
        dashboardName = null;
    }
}
