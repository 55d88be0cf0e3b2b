/*
 * Chart component keyed by the source item's label that adds a single url field.
 */
package com.brinetia.mobileclient.ui.component;

import app.flow.step.ItemBase;

public final class NoteComponent
    extends ChartComponent {

    public String url;

    /**
     * The url starts null until assigned.
     */
    public NoteComponent(ItemBase source, int formIndex) {
        super(source, formIndex);
        this.url = null;
    }

}
