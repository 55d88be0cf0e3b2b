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
 * selectedIndex, hoverIndex and zIndex start at -1.
 */
public class PlotComponent extends ChartComponent {

    public List<View> childViews = new ArrayList<>();

    public int childIndex = 0;

    public int selectedIndex = -1;

    public int hoverIndex = -1;

    public String placeholder = null;

    public boolean expanded;

    public int highlightColor = Color.RED;

    public int paddingLeft = 0;

    public String leftLabel = "";

    public String rightLabel = "";

    public String centerLabel = "";

    public int marginLeft = 0;

    public int marginRight = 0;

    public int elevation = 0;

    public String iconName = "";

    public int radius = 0;

    public String captionText = "";

    public int borderWidth = 0;

    public TextStyle textStyle;

    public int zIndex = -1;

    public int columnSpan;

    public boolean selectable = false;

    public boolean checkable = false;

    public boolean visibleRows = true;

    public boolean collapsible = false;

    public boolean pressable = false;

    public int columnWidth;

    public int rowHeight;

    public int rowCount;

    public int columnCount;

    public Vector<String> tags = new Vector<>();

    public RowAdapter<View> viewContainer;

    /**
     * TreeSet keeps indexes ascending and drops duplicates.
     */
    public TreeSet<Integer> sortedIndexes = new TreeSet<>();

    public boolean dirty = false;

    public String titleText = "";

    public String subtitleText = "";

    public PlotComponent(ItemBase source, int layer, ImageResolver<Typeface> f, float textSize) {
        super(source, layer);
        textStyle = new TextStyle(f, textSize);
    }

}
