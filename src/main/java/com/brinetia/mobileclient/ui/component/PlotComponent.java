/*
 * Public fields hold the state of a row list: child views, the row adapter, group headers and the
 * positions of header rows. Selection and hover indexes, colours kept both as ints and as text
 * labels, pull-to-refresh texts, and flags for selection, actions, multi-select and dividers sit
 * alongside them. Nothing here keeps an int colour and its text label in step.
 */
package com.brinetia.mobileclient.ui.component;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import app.flow.step.ItemBase;
import app.image.source.ImageResolver;
import com.brinetia.mobileclient.ui.TextStyle;
import com.brinetia.mobileclient.ui.view.RowAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holder of plot state; construction only builds textStyle from the given resolver and size.
 * selectedIndex, hoverIndex and actionForegroundColor start at -1.
 */
public class PlotComponent extends ChartComponent {

    public List<View> childViews = new ArrayList<>();

    public int selectedDataIndex = 0;

    /**
     * Starts at -1, unlike selectedDataIndex, which starts at 0.
     */
    public int selectedIndex = -1;

    public int hoverIndex = -1;

    public String selectedValue = null;

    public boolean enabled;

    /**
     * Android colours here are packed ARGB ints.
     */
    public int actionBackgroundColor = Color.RED;

    public int headerViewCount = 0;

    public String pullDownText = "";

    public String releaseText = "";

    public String actionText = "";

    public int rowColorPrimary = 0;

    public int rowColorSecondary = 0;

    public int headerForegroundColor = 0;

    public String headerForegroundColorText = "";

    public int headerBackgroundColor = 0;

    public String headerBackgroundColorText = "";

    public int headerJustification = 0;

    public TextStyle textStyle;

    /**
     * As a packed ARGB int, -1 has every bit set, which equals Color.WHITE.
     */
    public int actionForegroundColor = -1;

    public int selectedRowForegroundColor;

    public boolean selectable = false;

    public boolean actionable = false;

    public boolean rowsEnabled = true;

    public boolean multiSelect = false;

    public boolean pullToRefresh = false;

    public int checkedRowBackgroundColor;

    public int layoutWidth;

    public int selectedRowBackgroundColor;

    public int backgroundTransparency;

    public Vector<String> groupHeaders = new Vector<>();

    public RowAdapter<View> adapter;

    /**
     * A TreeSet keeps header positions sorted and free of duplicates.
     */
    public TreeSet<Integer> headerPositions = new TreeSet<>();

    public boolean rowDividers = false;

    public String selectedRowForegroundColorText = "";

    public String selectedRowBackgroundColorText = "";

    public PlotComponent(ItemBase source, int formIndex, ImageResolver<Typeface> f, float textSize) {
        super(source, formIndex);
        // The two-argument super call gives the inherited styles a minimum height of 0.
        textStyle = new TextStyle(f, textSize);
    }

}
