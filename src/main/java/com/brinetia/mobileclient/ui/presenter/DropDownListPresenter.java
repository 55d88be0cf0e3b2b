/*
 * Binds a DropDownList model to a BorderedSpinner and keeps the list rows, text style, colors,
 * alignment, borders and selection in a ListAxis, which is also stored as the spinner's tag. The
 * constructor loads the rows, evaluates the style formulas, and then gives the adapter its text
 * options before attaching it. refreshControl repeats that sequence around a saved selection.
 * Property reads and writes by name update the ListAxis first and then the adapter or spinner,
 * calling notifyAdapterChanged only when a style setter reports a change. Selection is kept as a
 * row index into the ListData, while SelectedValue is read and written as that row's key.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import app.engine.AppDefinition;
import app.flow.step.AlignmentOptions;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.flow.step.StepDefinition;
import app.form.controls.DropDownList;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.BorderedSpinner;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.FilterableArrayAdapter;
import com.brinetia.mobileclient.ui.TextStyle;
import com.brinetia.mobileclient.ui.chart.ListData;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.component.ListAxis;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DropDownListPresenter extends Presenter {
    /**
     * Shared state for this control, holding the rows, adapter, style, colors, alignment and
     * selected index.
     */
    private ListAxis state;
    private BorderedSpinner spinner;
    private DropDownList spinnerModel;

    public DropDownListPresenter(final DropDownList model, BorderedSpinner spinner, ControlContext context, Stack<NamedSelector> stack, int formIndex) {
        super(context);
        this.spinner = spinner;
        spinnerModel = model;
        // Fallback text size in pixels, used when the theme lookup below yields nothing or throws.
        int defaultFontSize = 28;

        try {
            Context spinContext = spinner.getContext();
            // Reads textSize from the platform drop-down hint text appearance;
            // getDimensionPixelSize returns 28 when the attribute is missing, and recycle releases
            // the TypedArray.
            TypedArray attrs = spinContext.getTheme().obtainStyledAttributes(android.R.style.TextAppearance_Widget_DropDownHint,
                    new int[]{android.R.attr.textSize});
            if (attrs != null) {
                defaultFontSize = attrs.getDimensionPixelSize(0, 28);
                attrs.recycle();
            }
        } catch (Exception ignored) {
        }

        // The pixel size is converted to sp before ListAxis receives it as the default font size.
        state = new ListAxis(model, formIndex, context.getTypefaceProvider(), TextStyle.pxToSp(defaultFontSize, spinner.getContext()));
        spinner.setTag(state);

        // Touch-mode focus follows the spinner's ordinary focusability.
        spinner.setFocusableInTouchMode(spinner.isFocusable());
        // Listeners are attached only when the model resolves a KeyPress or Changed action, so a
        // control without those actions gets no key or selection listener.
        if (state.resolveWithStack("KeyPress", model, stack))
            spinner.setOnKeyListener(context.getKeyListener());

        if (state.resolve("Changed", model))
            spinner.setOnItemSelectedListener(context.getItemSelectedListener());

        // Rows are loaded before the style pass, so itemSource already exists when style values
        // are pushed onto it below.
        loadItems();
        applyStyle();

        // The alignment name is chosen by the model's justification index and kept in justification,
        // which the adapter receives below.
        state.justification = AlignmentOptions.alignments[model.justification];
        // The adapter receives style, colors and alignment before setAdapter, so rows are drawn
        // with them from the start.
        state.itemSource.setTextOptions(state.style, state.foregroundColor, state.backgroundColor, state.justification);
        spinner.setAdapter(state.itemSource);
        spinner.setTag(state);
        // Selects whatever index the ListAxis and loadItems left in state.
        spinner.setSelection(state.selectedIndex);

        applyVisible(state.isShown(context.getControlRegistry().usesBaseDimensions()));
        applyEnabled(state.isEnabledFor(context.getControlRegistry().usesBaseDimensions()));
        //Indicate that Layer and bordered properties were set
        applyBordersThickness(model.layer);
        applyBorders(model.bordered);
    }

    /**
     * Looks up val among the row keys; for a missing key the first row is selected when one exists
     * and selectedIndex becomes 0, so with keys A, B, C the value "B" selects row 1 and "Z"
     * selects row 0.
     */
    private void setSelectedValue(String val) {
        int rowIndex = state.tableModel.indexOfKey(val);
        if (rowIndex == -1) {
            if (state.getItems().size() >= 1) {
                spinner.setSelection(0);
            }
            state.selectedIndex = 0;
        } else {
            spinner.setSelection(rowIndex);
            state.selectedIndex = rowIndex;
        }
    }

    /**
     * Runs the style pass before reloading rows; only loadItems' result is returned, and the style
     * result is dropped.
     */
    private boolean applyStyleAndLoadItems() {
        applyStyle();
        return loadItems();
    }

    private boolean applyStyle() {
        // Foreground is reset to black on every style pass, and any later ForegroundColor value
        // replaces it.
        state.foregroundColor = "#000000";
        // The &= operator still evaluates every formula after one returns false; dirty stays true
        // only if all of them return true.
        boolean dirty = true;
        dirty &= applyNumericFormulasFor("FontSize");
        dirty &= applyStringFormulasFor("FontFamily");
        dirty &= applyStringFormulasFor("BackgroundColor");
        dirty &= applyStringFormulasFor("ForegroundColor");
        dirty &= applyStringFormulasFor("BordersColor");
        // Bold, italic and underline come straight from the model, not from formulas.
        state.style.setBold(spinnerModel.bold);
        state.style.setItalic(spinnerModel.italic);
        state.style.setUnderlined(spinnerModel.underline);
        dirty &= applyNumericFormulasFor("Alpha");
        return dirty;
    }

    /**
     * Load the items into the DropDownList.
     *
     * @return Indicates success or failure creating the items.
     */
    private boolean loadItems() {
        // Create a holder for all the items in the DropDownList.
        List<String> values = new ArrayList<>();
        // Put the holder into the store under the name of the DropDownList.
        host.getScreen().labelsByName.put(spinnerModel.name, values);
        // The list is registered before any row is built, so a failed load still leaves an empty
        // list under the control's name.
        ListData tableModel;
        if (!StringUtils.isEmpty(spinnerModel.dataSource)) {
            // With a data source, the row text comes from a single step whose firstValue is
            // listTextExpr, while the status, filter and value expressions go directly to
            // createListData.
            StepDefinition labelStep = new StepDefinition();
            labelStep.firstValue = spinnerModel.listTextExpr;
            ArrayList<StepDefinition> steps = new ArrayList<>(1);
            steps.add(labelStep);
            tableModel = ListData.createListData(spinnerModel.dataSource, spinnerModel.statusExpr.item, spinnerModel.filterExpr.item, spinnerModel.listValueExpr.item, steps, null);
        } else {
            // No data source, so use the items in the DropDownList definition.
            tableModel = ListData.createFromItems(spinnerModel.items);
        }

        // On failure tableModel and itemSource keep their previous values, so the spinner keeps
        // its old rows.
        if (tableModel == null) {
            return false;
        }
        state.tableModel = tableModel;
        // The adapter is built over state.getItems() after the new tableModel is stored;
        // setDropDownResource gives the open list the platform's simple drop-down item layout.
        state.itemSource = new FilterableArrayAdapter<>(AppMain.context, R.layout.dsi_spinnerlayout, state.getItems());
        state.itemSource.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);
        // Column 0 of each row supplies the label added to the registered list, so 3 rows give 3
        // labels in row order.
        int colCount = tableModel.getItemCount(0);
        for (int i = 0; i < colCount; i++) {
            values.add(tableModel.getItem(i,0).getValue(0));
        }
        // Only an unmatched model SelectedValue resets selectedIndex to 0; a match leaves the
        // current index unchanged, so the position saved by refreshControl survives a reload.
        if (tableModel.indexOfKey(AppDefinition.unquote(spinnerModel.selectedValue)) == -1) {
            state.selectedIndex = 0;
        }
        return true;
    }

    @Override
    protected final boolean applyBorders(boolean value) {
        // The flag is kept in state so that hasBorders reports the last value applied.
        state.borders = value;
        if (value) {
            spinner.showBorder();
        } else {
            spinner.hideBorder();
        }
        return true;
    }

    @Override
    protected boolean hasBorders() {
        return state.borders;
    }



    @Override
    protected void applyBackgroundColor(String colorName) {
        try {
            // State is written before the adapter, so if the adapter update throws, the color
            // still reaches the adapter at the next setTextOptions call.
            state.backgroundColor = colorName;
            state.itemSource.backgroundColor = state.backgroundColor;
            spinner.notifyAdapterChanged();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected boolean applyBordersColor(String value) {
        // The spinner gets the parsed color, while state keeps the raw string.
        spinner.setBorderColor(ColorParser.parseColor(value, 0));
        state.bordersColor = value;
        return true;
    }
    @Override
    protected ItemBase getControlModel() {
        return spinnerModel;
    }

    @Override
    public Double getPropertyAsNumber(String propertyName) {
        // Unknown names read as 0.0; the style flags are converted through booleanToNumber.
        if (!isValidPropertyName(propertyName)) return 0.0;
        if (propertyName.equals("Bold")) {
            return booleanToNumber(state.style.isBold());
        } else if (propertyName.equals("Italic")) {
            return booleanToNumber(state.style.isItalic());
        } else if (propertyName.equals("Underline")) {
            return booleanToNumber(state.style.isUnderlined());
        } else if (propertyName.equals("FontSize")) {
            return (double) (state.style.getSize());
        }
        return super.getPropertyAsNumber(propertyName);
    }

    @Override
    public String getPropertyAsString(String propertyName) {
        // Returns the key of the selected row rather than its label, and returns "" when nothing
        // is selected or no rows were ever loaded.
        if (propertyName.equals("SelectedValue")) {
            if (spinner.getSelectedItemPosition() < 0) {
                return "";
            }
            ListData dataSource = state.tableModel;
            if (dataSource == null) {
                return "";
            }
            return dataSource.getItem(spinner.getSelectedItemPosition(),0).getKey();
        } else if (propertyName.equals("FontFamily")) {
            return state.style.getFontName();
        } else if (propertyName.equals("FontSize")) {
            return String.valueOf(state.style.getSize());
        } else if (propertyName.equals("Justification")) {
            // String.valueOf turns a null justification into "null".
            return String.valueOf(state.justification);
        }
        return super.getPropertyAsString(propertyName);
    }

    @Override
    public View getView() {
        return spinner;
    }

    @Override
    public boolean refreshControl(boolean preserveFocus) {
        try {
            // The current spinner position is captured before reloading so that it can be
            // reselected on the new adapter; loadItems still resets it to 0 when the model's
            // SelectedValue matches no row.
            state.selectedIndex = spinner.getSelectedItemPosition();
            if (applyStyleAndLoadItems()) {
                state.itemSource.setTextOptions(state.style, state.foregroundColor, state.backgroundColor, state.justification);
                spinner.setAdapter(state.itemSource);
                host.logMessage(spinnerModel.name);
                spinner.setSelection(state.selectedIndex);
                return true;
            }
        } catch (Exception ex) {
            // Any exception is logged, and the method then reports false.
            Services.fileOptions.logError(1, "Error in refreshControl of DropDownList Presenter ", ex);
        }
        return false;
    }

    @Override
    public boolean setPropertyAsNumber(String property, Double value) {
        // Each style setter returns whether the value changed, and the adapter is notified only
        // then; any nonzero value counts as true.
        if (property.equals("Bold")) {
            if (state.style.setBold(value != 0)) {
                spinner.notifyAdapterChanged();
            }
            return true;
        } else if (property.equals("Italic")) {
            if (state.style.setItalic(value != 0)) {
                spinner.notifyAdapterChanged();
            }
            return true;
        } else if (property.equals("Underline")) {
            if (state.style.setUnderlined(value != 0)) {
                spinner.notifyAdapterChanged();
            }
            return true;
        } else if (property.equals("HasFocus")) {
            // HasFocus ignores the value and always requests focus.
            spinner.requestFocusFromTouch();
            return true;
        } else if (property.equals("FontSize")) {
            try {
                if (state.style.setSize(value.floatValue())) {
                    spinner.notifyAdapterChanged();
                }
            } catch (Exception ignored) {
            }
            return true;
        } else if (property.equals("Borders")) {
            return applyBorders(isNonZero(value));
        }
        return super.setPropertyAsNumber(property, value);
    }

    @Override
    public boolean setPropertyAsString(String property, String value) {
        if (property.equals("SelectedValue")) {
            setSelectedValue(value);
            return true;
        } else if (property.equals("FontSize")) {
            // Null or empty text is ignored; unparsable text leaves numVal at 0, so "abc" calls
            // setSize(0).
            if ((value != null) && (value.length() > 0)) {
                float numVal = 0;
                try {
                    numVal = Float.parseFloat(value);
                } catch (Exception ignored) {
                }

                if (state.style.setSize(numVal)) {
                    spinner.notifyAdapterChanged();
                }
            }
            return true;
        } else if (property.equals("FontFamily")) {
            try {
                if (state.style.setFontName(value)) {
                    spinner.notifyAdapterChanged();
                }
            } catch (Exception ignored) {
            }
            return true;
        } else if (property.equals("BackgroundColor")) {
            applyBackgroundColor(value);
            return true;
        } else if (property.equals("ForegroundColor")) {
            try {
                // The color is stored before the adapter is touched; a failure while updating the
                // adapter is swallowed, and the call still returns true.
                state.foregroundColor = value;
                state.itemSource.textColor = state.foregroundColor;
                spinner.notifyAdapterChanged();
            } catch (Exception ignored) {
            }
            return true;
        } else if (property.equals("Justification")) {
            try {
                // The alignment string is stored and passed to the adapter as given, without being
                // checked against the alignment names.
                state.justification = value;
                state.itemSource.alignment = state.justification;
                spinner.notifyAdapterChanged();
            } catch (Exception ignored) {
            }
            return true;
        }
        return super.setPropertyAsString(property, value);
    }

    @Override
    protected boolean applyBordersThickness(int thickness) {
        // The thickness is also kept in state as strokeWidth.
        spinner.setBorderThickness(thickness);
        state.strokeWidth = thickness;
        return true;
    }
}
