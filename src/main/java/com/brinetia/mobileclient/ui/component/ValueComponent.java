/*
 * Chart component built from a FormTab that carries a title and a level set at construction.
 */
package com.brinetia.mobileclient.ui.component;

import app.form.controls.FormTab;

public class ValueComponent
    extends ChartComponent {

    public String title;

    private int level = 0;

    public ValueComponent(FormTab tab, int formIndex, int level) {
        super(tab, formIndex);
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
