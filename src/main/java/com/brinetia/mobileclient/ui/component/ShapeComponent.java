package com.brinetia.mobileclient.ui.component;

import app.form.controls.FormComponent;

/**
 * Built from a FormComponent and adds no state of its own.
 */
public class ShapeComponent extends ChartComponent {

    public ShapeComponent(FormComponent source, int formIndex) {
        super(source, formIndex);
    }

}
