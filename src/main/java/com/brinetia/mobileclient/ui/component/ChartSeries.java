/*
 * Chart component whose construction copies the title, axis and label font-style flags, grid
 * visibility, border flag and background transparency from a ChartDefinition. Font sizes keep
 * their field defaults of 18, 15 and 20. Font families, foreground colours and the colour slots
 * are not filled here. parseChartType turns a text chart type into the ChartType enum, and
 * Orientation pairs each direction with a one-letter code.
 */
package com.brinetia.mobileclient.ui.component;

import app.flow.step.ItemBase;
import app.util.StringUtils;
import app.form.controls.ChartDefinition;

public class ChartSeries extends ChartComponent {

    public double axisFontSize = 18;
    public String axisFontFamily;
    public String axisForegroundColor;
    public boolean axisBold;
    public boolean axisItalic;
    public boolean axisUnderline;

    public boolean horizontalGridVisible = true;
    public boolean verticalGridVisible = true;

    /**
     * Ten colour slots, all null after construction, because loadSettings does not touch them.
     */
    public String[] colors;

    public int backgroundTransparency = 0;

    public String titleFontFamily;
    public String titleForegroundColor;
    public boolean titleBold;
    public boolean titleItalic;
    public boolean titleUnderline;
    public double labelFontSize = 15.0;

    public String labelFontFamily;
    public String labelForegroundColor;

    public boolean labelBold;
    public boolean labelItalic;
    public boolean labelUnderline;
    public double titleFontSize = 20;

    public ChartSeries(ItemBase element, int formIndex) {
        super(element, formIndex);
        colors = new String[10];
        loadSettings(element);
    }

    public void loadSettings(ItemBase element) {
        // The cast needs the item to be a ChartDefinition; any other ItemBase throws
        // ClassCastException, and because the constructor calls this, construction fails too.
        ChartDefinition builder = (ChartDefinition) element;
        titleBold = builder.titleBold;
        titleItalic = builder.titleItalic;
        titleUnderline = builder.titleUnderline;
        axisBold = builder.axisBold;
        axisItalic = builder.axisItalic;
        axisUnderline = builder.axisUnderline;
        labelBold = builder.labelBold;
        labelItalic = builder.labelItalic;
        labelUnderline = builder.labelUnderline;
        horizontalGridVisible = builder.horizontalGridVisible;
        verticalGridVisible = builder.verticalGridVisible;
        // The definition's bordered flag goes into the inherited borders field.
        borders = builder.bordered;
        backgroundTransparency = builder.backgroundTransparency;
    }

    public ChartType parseChartType(String chartType) {
        // Matching ignores case. Null or empty text gives Line, and so does any unknown name:
        // "stackcol" gives StackedColumn, but "Stacked" falls through to Line.
        if (StringUtils.isEmpty(chartType)) return ChartType.Line;
        if (chartType.equalsIgnoreCase("LINE")) {
            return ChartType.Line;
        } else if (chartType.equalsIgnoreCase("AREA")) {
            return ChartType.Area;
        } else if (chartType.equalsIgnoreCase("COLUMN")) {
            return ChartType.Column;
        } else if (chartType.equalsIgnoreCase("PIE")) {
            return ChartType.Pie;
        } else if (chartType.equalsIgnoreCase("StackCol")) {
            return ChartType.StackedColumn;
        } else {
            return ChartType.Line;
        }
    }

    public enum Orientation {
        vertical("V"),
        horizontal("H");

        private String value = null;

        private Orientation(String s) {
            this.value = s;
        }

        /**
         * Returns the one-letter code given to the constant, "V" or "H".
         */
        public String getValue() {
            return value;
        }
    }

    public enum ChartType {
        Line,
        Column,
        Area,
        StackedColumn,
        Pie
    }

}
