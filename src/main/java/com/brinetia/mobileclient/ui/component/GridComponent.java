package com.brinetia.mobileclient.ui.component;

import app.form.controls.FormulaPanel;

public class GridComponent extends ChartComponent {

    public boolean backgroundTransparent;

    public String title;

    public GridComponent(FormulaPanel source, int formIndex) {
        super(source, formIndex);
    }

    /**
     * Key is label plus postfix, then the form index: label "grid", postfix "_x", form index 2
     * gives "grid_x 2".
     */
    public GridComponent(String postfix, FormulaPanel source, int formIndex) {
        super(String.format("%s%s", source.getLabel(), postfix), formIndex, source, 0);
    }

}
