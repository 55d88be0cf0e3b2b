package com.brinetia.mobileclient.ui.component;

public class IndexedComponent extends ChartComponent {

    int index = 0;

    /**
     * The frame number doubles as the index.
     */
    public IndexedComponent(String assetName, int frame) {
        super(assetName, frame);
        index = frame;
    }

    public int getIndex() {
        return index;
    }
}
