package com.brinetia.mobileclient.ui.component;

import app.flow.step.ItemBase;
import app.util.StringUtils;
import app.form.controls.ChartDefinition;

/**
 * Series settings, copied from a ChartDefinition when constructed.
 */
public class ChartSeries extends ChartComponent {

    public double fontSize = 18;
    public String xAxisTitle;
    public String yAxisTitle;
    public boolean showMarkers;
    public boolean stacked;
    public boolean smooth;

    public boolean enableZoom = true;
    public boolean enablePan = true;

    public String[] categories;

    public int depth = 0;

    public String labelFormat;
    public String valueFormat;
    public boolean showGrid;
    public boolean showValues;
    public boolean showLegend;
    public double opacity2 = 15.0;

    public String legendPosition;
    public String dataSource;

    public boolean hasTooltip;
    public boolean animated;
    public boolean showLabels2;
    public double barWidth = 20;

    public ChartSeries(ItemBase element, int i) {
        super(element, i);
        // Ten fixed slots, all null until filled.
        categories = new String[10];
        loadSettings(element);
    }

    public void loadSettings(ItemBase element) {
        // The element must be a ChartDefinition; any other ItemBase throws ClassCastException
        // here.
        ChartDefinition builder = (ChartDefinition) element;
        showGrid = builder.titleBold;
        showValues = builder.titleItalic;
        showLegend = builder.titleUnderline;
        showMarkers = builder.axisBold;
        stacked = builder.axisItalic;
        smooth = builder.axisUnderline;
        hasTooltip = builder.labelBold;
        animated = builder.labelItalic;
        showLabels2 = builder.labelUnderline;
        enableZoom = builder.horizontalGridVisible;
        enablePan = builder.verticalGridVisible;
        borders = builder.bordered;
        depth = builder.backgroundTransparency;
    }

    /**
     * Matching ignores case; empty or unrecognized names fall back to Line. "StackCol" is the
     * token for StackedColumn.
     */
    public ChartType parseChartType(String chartType) {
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

    /**
     * Each constant carries a one-letter code returned by getValue.
     */
    public enum Orientation {
        vertical("V"),
        horizontal("H");

        private String value = null;

        private Orientation(String s) {
            this.value = s;
        }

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
