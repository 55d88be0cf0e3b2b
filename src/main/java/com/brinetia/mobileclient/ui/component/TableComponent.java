/*
 * Holds table state, including rows built from a ListData model, selection, column alignments and
 * layouts, per-column cell formats and handler flags. Each colour is kept twice: the text label
 * the caller gave, stored as "" for null, and an int parsed by ColorParser with a fixed fallback.
 * getRows builds a list of string rows from rowModel on first use and caches it, and setRowModel
 * empties that cache so the next getRows rebuilds from the new model.
 */
package com.brinetia.mobileclient.ui.component;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import app.flow.step.InputMode;
import app.form.controls.ListBoxControl;
import app.image.source.ImageResolver;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.chart.ListData;
import com.brinetia.mobileclient.ui.chart.ListItem;
import com.brinetia.mobileclient.ui.view.FormTableAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableComponent
    extends TextComponent {

    private ListData rowModel = null;

    /**
     * Built by getRows; setRowModel empties it but does not null it.
     */
    private List<List<String>> cachedRows = null;

    public int selectedRow;

    public String selectedValue;

    public ArrayList<String> columnAlignments;

    public ArrayList<TableComponent.CellFormat> cellFormats;

    public boolean hasChangedHandler;

    public boolean hasSelectionChangedHandler;

    public boolean hasActUponHandler;

    public boolean hasCellEditedHandler;

    public FormTableAdapter<View> adapter;

    public List<LinearLayout.LayoutParams> columnParams;

    private int headerBg = Color.BLACK;

    private int textColor = Color.WHITE;

    public String borderLabel = "default";

    public String hoverLabel = "default";

    private int borderColor = Color.BLUE;

    /**
     * Field initialisers run in order, so this copies textColor's initial Color.WHITE; a later
     * setTextColor does not change it.
     */
    private int hoverColor = textColor;

    public String bgLabel = "default";

    public String fgLabel = "default";

    private int bgColor = Color.BLACK;

    private int fgColor = Color.WHITE;

    /**
     * Both heights start at -1.0 and their setters store whatever Double they get, null included.
     */
    private Double headerHeight = -1.0;

    private Double rowHeight = -1.0;

    public TableComponent(ListBoxControl control, int formIndex, ImageResolver<Typeface> resolver) {
        // The text size is fixed at 14 for every table.
        super(control, formIndex, resolver, 14f);
        columnParams = new ArrayList<>();
        selectedRow = -1;
        selectedValue = "";
        columnAlignments = new ArrayList<>();
        cellFormats = new ArrayList<>();
        hasChangedHandler = false;
        hasSelectionChangedHandler = false;
        hasActUponHandler = false;
        hasCellEditedHandler = false;
    }

    public void setHeaderHeight(Double height) {
        headerHeight = height;
    }

    public void setRowHeight(Double height) {
        rowHeight = height;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(String sBgColor) {
        this.bgLabel = (sBgColor == null) ? "" : sBgColor;
        // The label becomes "" for null, but ColorParser still receives the original argument,
        // with Color.BLACK as the fallback.
        this.bgColor = ColorParser.parseColor(sBgColor, Color.BLACK);
    }

    public void setFgColor(String sFgColor) {
        this.fgLabel = (sFgColor == null) ? "" : sFgColor;
        this.fgColor = ColorParser.parseColor(sFgColor, Color.WHITE);
    }

    public Double getRowHeight() {
        return rowHeight;
    }

    public void setBorderColor(String borderColor) {
        this.borderLabel = (borderColor == null) ? "" : borderColor;
        this.borderColor = ColorParser.parseColor(borderColor, Color.BLUE);
    }

    public List<List<String>> getRows() {
        // Rebuilds when nothing is cached or the cache is empty and a model exists. With no model
        // and no cache it returns null. A model that yields no rows is rebuilt on every call.
        if ((cachedRows == null || cachedRows.isEmpty()) && rowModel != null) {
            cachedRows = new ArrayList<>();
            int numItems = rowModel.getItemCount(0);
            for (int j = 0; j < numItems; j++) {
                List<String> rowValues = new ArrayList<>();
                ListItem listItem = rowModel.getItem(j, 0);
                // Each row starts with the item key, then its values: key "k1" with values "a",
                // "b" gives the row ["k1", "a", "b"].
                rowValues.add(0, listItem.getKey());
                // An item with no values gives a row holding just its key.
                if (listItem.getValues().length > 0) {
                    rowValues.addAll(Arrays.asList(listItem.getValues()));
                }
                cachedRows.add(j, rowValues);
            }
        }
        return cachedRows;
    }

    public void setHoverColor(String hoverColor) {
        this.hoverLabel = (hoverColor == null) ? "" : hoverColor;
        // The fallback is the current textColor, so calling setTextColor before this changes which
        // colour an unparsable hover label gets.
        this.hoverColor = ColorParser.parseColor(hoverColor, textColor);
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    public int getHoverColor() {
        return this.hoverColor;
    }

    public int getHeaderBg() {
        return headerBg;
    }

    public void setHeaderBg(String headerBgLabel) {
        // The header label is stored in the inherited backgroundColor field.
        backgroundColor = (headerBgLabel == null) ? "" : headerBgLabel;
        this.headerBg = ColorParser.parseColor(headerBgLabel, Color.BLACK);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        // The label is stored in the inherited foregroundColor field.
        this.foregroundColor = (textColor == null) ? "" : textColor;
        this.textColor = ColorParser.parseColor(textColor, Color.WHITE);
    }

    public void setRowModel(ListData rowModel) {
        this.rowModel = rowModel;
        // Clearing empties the same list object, so a list an earlier getRows call handed out also
        // becomes empty. The next getRows sees the empty cache and rebuilds it as a new list.
        if (cachedRows != null) {
            cachedRows.clear();
        }
    }

    public int getFgColor() {
        return fgColor;
    }

    public Double getHeaderHeight() {
        return headerHeight;
    }

    /**
     * An inner class, not static, so each CellFormat needs an enclosing TableComponent instance.
     */
    public class CellFormat {

        boolean frozen;
        boolean wrapped;
        boolean hidden;
        InputMode cellStyle;

        public CellFormat(boolean wrapped, boolean frozen, boolean hidden) {
            // Constructor arguments come in the order wrapped, frozen, hidden. The flags end up
            // equal to the arguments, and cellStyle stays null until setCellStyle.
            this.frozen = false;
            this.wrapped = false;
            this.hidden = false;
            this.cellStyle = null;
            this.wrapped = wrapped;
            this.frozen = frozen;
            this.hidden = hidden;
        }

        public void setCellStyle(InputMode mode) {
            this.cellStyle = mode;
        }

        public boolean isFrozen() {
            return frozen;
        }

        public boolean isWrapped() {
            return wrapped;
        }

        public boolean isHidden() {
            return hidden;
        }

        public InputMode getCellStyle() {
            return cellStyle;
        }

    }
}
