package com.brinetia.mobileclient.ui.component;

public class IndexedComponent extends ChartComponent {

    int index = 0;

    /**
     * The form index doubles as the index.
     */
    public IndexedComponent(String assetName, int formIndex) {
        super(assetName, formIndex);
        index = formIndex;
    }

    public int getIndex() {
        return index;
    }
}
