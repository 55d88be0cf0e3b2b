package com.brinetia.mobileclient.ui.component;

import app.flow.step.ItemBase;

/**
 * Adds start and end labels, both null until assigned.
 */
public class RangeComponent extends ChartComponent {

    public String imageSource;
    public String imagePlacement;

    public RangeComponent(ItemBase source, int formIndex) {
        super(source, formIndex);
    }

}
