/*
 * Chart component that adds nothing; its key comes from the source item's label.
 */
package com.brinetia.mobileclient.ui.component;

import app.flow.step.ItemBase;

public class LegendComponent
        extends ChartComponent {

    public LegendComponent(ItemBase source, int formIndex) {
        super(source, formIndex);
    }

}
