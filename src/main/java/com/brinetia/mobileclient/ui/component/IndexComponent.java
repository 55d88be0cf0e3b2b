package com.brinetia.mobileclient.ui.component;

import app.flow.step.ItemBase;

public final class IndexComponent
    extends ChartComponent {

    private int index;

    /**
     * index is kept apart from layer and cannot change after construction.
     */
    public IndexComponent(ItemBase source, int layer, int index) {
        super(source, layer);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}
