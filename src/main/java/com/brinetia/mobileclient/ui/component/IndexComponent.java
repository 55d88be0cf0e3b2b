package com.brinetia.mobileclient.ui.component;

import app.flow.step.ItemBase;

public final class IndexComponent
    extends ChartComponent {

    private int index;

    /**
     * index is kept apart from formIndex and cannot change after construction.
     */
    public IndexComponent(ItemBase source, int formIndex, int index) {
        super(source, formIndex);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}
