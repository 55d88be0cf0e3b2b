package com.brinetia.mobileclient.ui.component;

import app.flow.step.ItemBase;

public final class NoteComponent
    extends ChartComponent {

    public String note;

    /**
     * The note starts null until assigned.
     */
    public NoteComponent(ItemBase source, int layer) {
        super(source, layer);
        this.note = null;
    }

}
