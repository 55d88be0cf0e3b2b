package com.brinetia.mobileclient.ui.component;

import app.form.controls.FormulaPanel;

public class GridComponent extends ChartComponent {

    public boolean backgroundTransparent;

    public String title;

    public GridComponent(FormulaPanel source, int layer) {
        super(source, layer);
    }

    /**
     * Key is label plus postfix, then the layer as frame: label "grid", postfix "_x", layer 2
     * gives "grid_x 2".
     */
    public GridComponent(String postfix, FormulaPanel source, int layer) {
        super(String.format("%s%s", source.getLabel(), postfix), layer, source, 0);
    }

}
