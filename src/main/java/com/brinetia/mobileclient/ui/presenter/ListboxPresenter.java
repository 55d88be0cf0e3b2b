/*
 * Presents a list-box control definition as a grid view on Android, keeping its rows, selection
 * and styling in a TableComponent that is also set as the view's tag. The constructor builds the
 * view, records which event handlers resolve and applies the initial styles and layout.
 * refreshControl then evaluates column headers, loads rows from either a data source or the
 * definition's own items, and reselects a value. The property getters and setters translate named
 * properties into changes on that state, and refresh the view after them. A control without a data
 * source stores its justification and width only in the first column entry.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.view.View;

import app.scanner.FeatureFlags;
import app.form.controls.ListBoxControl;
import app.login.ProfileItem;
import app.flow.step.AlignmentOptions;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.marker.Messages;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.chart.ListData;
import com.brinetia.mobileclient.ui.component.TableComponent;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.ResultGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class ListboxPresenter extends Presenter {
	private final ListBoxControl definition;
	private ResultGridView listboxView;
	private TableComponent listboxState;


	/**
	 * The state must exist before buildView, which reads it. Setting it as the view's tag lets
	 * code holding only the view find the same state.
	 */
	public ListboxPresenter(ListBoxControl definition, ResultGridView view, ControlContext controlContext, Stack<NamedSelector> currentSelector, int formIndex) {
		super(controlContext);
		this.definition = definition;
		this.listboxView = view;

		listboxState = new TableComponent(definition, formIndex, controlContext.getTypefaceProvider());
		view.setTag(listboxState);

		view.buildView(definition, listboxState, controlContext.getControlRegistry().usesBaseDimensions());

		// listbox built from its own items: register an empty list under its name.
		if (StringUtils.isEmpty(definition.dataSource) && definition.listItems.size() > 0) {
			ArrayList<String> listData = new ArrayList<String>();
			controlContext.getScreen().labelsByName.put(definition.name, listData);
		}


		// These flags record which handlers exist. selectValue reads hasSelectionChangedHandler to
		// decide whether finding a new value queues SelectionChanged.
		if (listboxState.resolve("SelectionChanged", definition)) {
			listboxState.hasSelectionChangedHandler = true;
		}

		if (listboxState.resolve("ActUpon", definition)) {
			listboxState.hasActUponHandler = true;
		}

		// KeyPress is resolved against the current selector stack. Unlike the other handlers it
		// sets no flag, and only attaches the key listener.
		if (listboxState.resolveWithStack("KeyPress", definition, currentSelector)) {
			view.setOnKeyListener(controlContext.getKeyListener());
		}


		if (listboxState.resolve("CellEdited", definition)) {
			listboxState.hasCellEditedHandler = true;
		}


		// Row height is kept through setRowHeight and header height through setHeaderHeight.
		// getPropertyAsNumber and setPropertyAsNumber use the same pairing, so change all of them
		// together.
		listboxState.setRowHeight(Double.valueOf(definition.rowHeight));
		listboxState.setHeaderHeight(Double.valueOf(definition.headerHeight));
		listboxState.style.setBold(definition.bold);
		listboxState.style.setItalic(definition.italic);
		listboxState.style.setUnderlined(definition.underline);

		// definition.justification is used directly as an index into AlignmentOptions.alignments,
		// so a value outside that array makes construction throw.
		applyJustification(AlignmentOptions.alignments[definition.justification]);

		// Registers the view in the screen's scrollViews list.
		controlContext.getScreen().scrollViews.add(view);

		// Passing true makes applyStyles return true whatever the formulas report. Every formula
		// is still applied.
		applyStyles(true);
		applyVisible(listboxState.isShown(controlContext.getControlRegistry().usesBaseDimensions()));
		setLayoutHeight(listboxState.getHeight(controlContext.getControlRegistry().usesBaseDimensions()));
	}

	/**
	 * Returns false only when there is no data source and no items. With a data source it changes
	 * nothing and returns true.
	 */
	private boolean applyJustification(String newVal) {
		boolean ok = true;

		// Only a listbox without a data source keeps its justification in the first header entry.
		if (StringUtils.isEmpty(definition.dataSource) ) {

			if (definition.listItems.size() > 0) {
				String aln = "l";
				// Only newVal is lowercased, so a match needs lowercase alignments entries. For
				// example, a value equal to alignments[2] in any case becomes "c", one equal to
				// alignments[1] becomes "r", and anything else becomes "l".
				if (newVal.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[2]))
					aln = "c";
				else if (newVal.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[1]))
					aln = "r";

				// Replaces the alignment list with a single entry, which getJustification reads
				// back as center, right or left.
				listboxState.columnAlignments = new ArrayList<String>();
				listboxState.columnAlignments.add(0, aln);
				listboxView.refreshList();
			}
			else
				ok = false;

		}

		return ok;
	}


	private boolean applyStyles(boolean force) {
		boolean ok = true;

		// `&=` does not short-circuit, so each later formula still runs after an earlier one
		// fails.
		ok &= applyStringFormulasFor("BackgroundColor");
		ok &= applyStringFormulasFor("ForegroundColor");
		ok &= applyStringFormulasFor("FontFamily");
		ok &= applyNumericFormulasFor("FontSize");
		ok &= applyStringFormulasFor("SelectedRowBackgroundColor");
		ok &= applyStringFormulasFor("SelectedRowForegroundColor");
		ok &= applyStringFormulasFor("HeaderBackgroundColor");
		ok &= applyStringFormulasFor("HeaderForegroundColor");
		ok &= applyNumericFormulasFor("Alpha");

		if (force)
			return true;

		return ok;
	}

	private String getSelectedValue() {
		// selectedRow holds the selected row index, and -1 means nothing is selected. A stale index
		// or an empty row falls back to "".
		if (listboxState.selectedRow == -1)
			return "";

		String val = "";
		try {
			List<String>row = listboxState.getRows().get(listboxState.selectedRow);
			// The value is the selected row's first column. A null row list, an out-of-range index
			// or an empty row all throw here and end up as "".
			val = row.get(0);
		}
		catch (Exception e) {
			val = "";
		}

		return val;
	}


	private boolean loadDataSource() {

		// a listbox with a data source is read from it, otherwise from its own items.
		ListData data = null;

		if (!StringUtils.isEmpty(definition.dataSource)) {
			// The last argument is passed as null.
			data = ListData.createListData(definition.dataSource, definition.valueResult.item,
				definition.recordFilterResult.item, definition.statusCharacterResult.item, definition.columns, null);
		}
		else {
			// With no data source and no items, data stays null and the row model is set to null.
			if (definition.listItems.size() > 0)
				data = ListData.createFromItems(definition.listItems);
		}

		listboxState.setRowModel(data);
		listboxView.attachAdapter();

		// Returns true on every path that reaches here, so refreshControl's load branch is always
		// taken unless something throws.
		return true;
	}
	
	private void updateHeaders() throws Exception {

		if (StringUtils.isEmpty(definition.dataSource))
			return;

		final String[] headers = new String [definition.columns.size()];		
		// One PageHolder is reused for every column, so each header reads page.text straight after
		// its own calculation.
		PageHolder pageHolder = new PageHolder();
		
		for(int colIdx = 0; colIdx < definition.columns.size(); colIdx++){
			// A non-zero result from a column's secondValue formula aborts all headers with a
			// localized error, which refreshControl logs.
			if (definition.columns.get(colIdx).secondValue.item.calculate(AppMain.appRepository, pageHolder) != 0)
				throw new Exception(String.format(Messages.getString("EvalFormulaErr"), Messages.getString("FormulaColumnHeader")));    						

			headers[colIdx] = pageHolder.page.text;
		}
		
		listboxView.setHeaderData(headers);
	}

	@Override
	protected void setLayoutHeight(int newHeight){
		super.setLayoutHeight(newHeight);
		listboxView.setListboxHeight(newHeight);
	}


	@Override
	protected void applyBackgroundColor(String newColor) {
		this.listboxState.setHeaderBg(newColor);
		this.listboxView.setBackgroundColor(newColor);
		this.listboxView.refreshList();
	}


	@Override
	protected void setLayoutWidth(int newWidth){
		super.setLayoutWidth(newWidth);

		// Without a data source, the first column is given the whole control width before the
		// headers are rescaled.
		if (StringUtils.isEmpty(definition.dataSource)) {
			if (listboxState.columnParams.size() > 0)
				listboxState.columnParams.get(0).width = newWidth;
		}

		this.listboxView.rescaleColumnHeaders(this.definition, host.getControlRegistry().usesBaseDimensions(), this.listboxState);
	}

	@Override
	protected ItemBase getControlModel() {
		return definition;
	}

	// Return -----------------------------------------------------------------------------------------------------------------------

	@Override
	public Double getPropertyAsNumber(String name){
		if (!isValidPropertyName(name))
			return new Double(0);

		if (name.equals("Bold"))
			return booleanToNumber(listboxState.style.isBold());
		else if (name.equals("Italic"))
			return booleanToNumber(listboxState.style.isItalic());
		else if (name.equals("Underline"))
			return booleanToNumber(listboxState.style.isUnderlined());
		else if (name.equals("HeaderHeight"))
			return listboxState.getHeaderHeight();
		else if (name.equals("RowHeight"))
			return listboxState.getRowHeight();

		return super.getPropertyAsNumber(name);
	}
	
	@Override
	public String getPropertyAsString(String name){
		// The name check happens only when FeatureFlags.featureEnabled is set. Otherwise unknown
		// names fall through to the superclass.
		if (FeatureFlags.featureEnabled && !isValidPropertyName(name))
			return null;

		if (name.equals("FontFamily"))
			return listboxState.style.getFontName();
		else if (name.equals("FontSize"))
			return String.valueOf(listboxState.style.getSize());
		else if (name.equals("Justification"))
			return getJustification();
		else if (name.equals("SelectedValue"))
			return getSelectedValue();
		else if (name.equals("SelectedRowBackgroundColor"))
			return this.listboxState.borderLabel;
		else if (name.equals("SelectedRowForegroundColor"))
			return this.listboxState.hoverLabel;	
		else if (name.equals("HeaderBackgroundColor"))
			return this.listboxState.bgLabel;
		else if (name.equals("HeaderForegroundColor"))
			return this.listboxState.fgLabel;		

		return super.getPropertyAsString(name);
	}

	@Override
	public View getView() {
		return listboxView;
	}


	@Override
	public final boolean refreshControl(boolean isForce){
		// Stays false if anything throws. The exception is logged and the control is left partly
		// refreshed.
		boolean ok = false;
		// Rows are null until the first load. That first refresh also loads headers and selects
		// definition.selectedValue. Later refreshes reselect selectedValue, so the selection survives a
		// reload.
		boolean needsMetadata = (this.listboxState.getRows() == null); 

		try {
			// isForce re-evaluates the headers even after rows already exist.
			if (needsMetadata || isForce)
				updateHeaders();

			if (loadDataSource()) {
				// Runs after the rows load and before the selection is restored.
				host.showMessage(this.definition.name);

				if (needsMetadata)
					selectValue(this.definition.selectedValue);
				else
					selectValue(this.listboxState.selectedValue);

				ok = true;
			}
		}
		catch(Exception e){
			Services.fileOptions.logError(1, "Error in refreshControl of Listbox Presenter ", e);
		}

		return ok;
	}


	@Override
	public boolean setPropertyAsNumber(String name, Double num){
		if (!isValidNumericProperty(name, num))
			return false;

		if (name.equals("Bold")){
			// Any non-zero number counts as true, for example 2.0 sets bold. The list is refreshed
			// only when the style reports a change.
			if (listboxState.style.setBold(num != 0.0)) {
				this.listboxView.refreshList();
			}
			return true;
		}
		else if (name.equals("Italic")){
			if (listboxState.style.setItalic(num != 0.0)) {
				this.listboxView.refreshList();
			}
			return true;
		}
		else if (name.equals("Underline")){
			if (listboxState.style.setUnderlined(num != 0.0)) {
				this.listboxView.refreshList();
			}
			return true;
		}
		else if (name.equals("HeaderHeight")) {
			this.listboxState.setHeaderHeight(num);
			// The view gets the height read back from state, not num itself.
			this.listboxView.setHeaderHeight(this.listboxState.getHeaderHeight());
			return true;
		}
		else if (name.equals("RowHeight")) {
			this.listboxState.setRowHeight(num);
			this.listboxView.refreshList();
			return true;
		}
		else if (name.equals("FontSize")) {
			// The number goes through a string, for example 12.0 becomes "12.0", which setFontSize
			// parses back.
			this.setFontSize(String.valueOf(num));
			return true;
		}
		
		return super.setPropertyAsNumber(name,num);
	}

	@Override
	public boolean setPropertyAsString(String name, String val) {
		if (!isValidPropertyName(name))
			return false;

		if (name.equals("BackgroundColor")) {
			this.applyBackgroundColor(val);
			return true;
		}
		else if (name.equals("ForegroundColor")) {
			this.listboxState.setTextColor(val);
			this.listboxView.refreshList();
			return true;
		}
		else if (name.equals("SelectedValue")) {
			// selectValue returns true on every path, so this branch never reports failure.
			return selectValue(val);
		}
		else if (name.equals("FontSize")) {
			this.setFontSize(val);
			return true;
		}
		else if (name.equals("FontFamily")) {
			// An empty family is ignored, yet the call still returns true.
			if (!StringUtils.isEmpty(val)) {
				if (this.listboxState.style.setFontName(val))
					this.listboxView.refreshList();
			}
			return true;
		}
		else if (name.equals("Justification")) {
			return applyJustification(val);
		}
		else if (name.equals("SelectedRowBackgroundColor")) {
			this.listboxState.setBorderColor(val);
			this.listboxView.refreshList();
			return true;		
		}
		else if (name.equals("SelectedRowForegroundColor")) {
			this.listboxState.setHoverColor(val);
			this.listboxView.refreshList();
			return true;
		}
		else if (name.equals("HeaderBackgroundColor")) {
			// set the values in tag.
			this.listboxState.setBgColor(val);

			// apply to the view header control.
			this.listboxView.setHeaderBackgroundColor(this.listboxState.getBgColor());
			return true;
		}
		else if (name.equals("HeaderForegroundColor")) {
			// set the values in tag.
			this.listboxState.setFgColor(val);

			// apply to the view header control.
			this.listboxView.setHeaderForegroundColor(this.listboxState.getFgColor());
			return true;
		}

		return super.setPropertyAsString(name, val); 	
	}

	private void setFontSize(String val) {
		float sz = 0;
		// Null, empty or unparsable input gives size 0; for example "abc" becomes 0. The list is
		// redrawn only when setSize reports a change.
		if (val != null && val.length() > 0) {
			try {
				sz = Float.parseFloat(val);
			}
			catch (Exception e) {
				sz = 0;
			}
		}

		if (this.listboxState.style.setSize(sz))
			this.listboxView.refreshList();

	}

	private boolean selectValue(String val) {
		// Before the first load there are no rows. The call returns without touching the
		// selection, and refreshControl selects the value once rows exist.
		if (this.listboxState.getRows() == null)
			return true;
		int sz = this.listboxState.getRows().size();

		// With an empty row list the loop never runs and the old selection stays. For example,
		// with first columns "A", "B", "C": val "B" selects row 1 and scrolls to it, while "Z"
		// reaches row 2 unmatched and clears the selection.
		for (int i = 0; i < sz; i++) {
			// Each row must have at least one entry. An empty row throws out of this method, and
			// refreshControl catches that.
			String v = this.listboxState.getRows().get(i).get(0);
			if (!v.equals(val)) {
				// The selection is cleared only after the last row fails to match.
				// SelectionChanged is queued when something was selected before, whether or not
				// hasSelectionChangedHandler is set.
				if (i == (sz - 1)) {
					if (!StringUtils.isEmpty(this.listboxState.selectedValue)) {
						this.host.attachListener(new ProfileItem(this.listboxState.key, "SelectionChanged"));
					}

					this.listboxState.selectedValue = ""; 
					this.listboxState.selectedRow = -1;
					listboxView.refreshList();
				}
				continue;
			}

			// value found in the rows.
			if (this.listboxState.hasSelectionChangedHandler && !this.listboxState.selectedValue.equals(val)){
				this.host.attachListener(new ProfileItem(this.listboxState.key, "SelectionChanged"));
			}

			this.listboxState.selectedValue = val; 
			this.listboxState.selectedRow = i;

			listboxView.refreshList();
			listboxView.scrollToRow(i);

			break;
		}

		return true;
	}

	private String getJustification() {
		// Returns null when a data source is set, when there are no items, or when
		// columnAlignments is missing or empty.
		String j = null;
		try {
			if (!StringUtils.isEmpty(definition.dataSource))
				return null;

			if (definition.listItems.size() > 0) {
				String a = this.listboxState.columnAlignments.get(0);
				j = a.equals("c") ? "center" : (a.equals("r") ? "right" : "left");
			}
		}
		catch (Exception e) {
			j = null;
		}

		return j;
	}
}
