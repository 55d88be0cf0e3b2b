/*
 * A horizontally scrollable table view whose buildView stacks a header row of TextViews above a
 * ListView and records each column's layout params, alignment and cell format in the shared
 * TableComponent, which the row adapter reads. Each header label is followed by a 1-pixel divider,
 * except the last, so label i sits at child index i*2; setHeaderData, setHeaderForegroundColor and
 * rescaleColumnHeaders rely on that spacing. buildView must run before the methods that touch
 * listView, headerRow or listContainer, and attachAdapter needs the view's tag set to its
 * TableComponent beforehand.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.login.ClientSession;
import app.marker.Messages;
import app.flow.step.StepDefinition;
import app.flow.step.ViewSettings;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringUtils;
import app.form.controls.ListBoxControl;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.component.TableComponent;

public class ResultGridView extends HorizontalScrollView {

	private ListView listView = null;
	private LinearLayout headerRow = null;
	private LinearLayout listContainer = null;
	
	// Sum of the widths of the defined columns.
	private int headerWidthSum = 0;
	
	// Total width of the table in pixels
	private int totalWidth = 0;
	
	public ResultGridView(Context context) {
		super(context);
	}
	
	
	/**
	 * Builds the child views, with the container height and total width taken from the table for
	 * the grid or non-grid mode, then fills the header or column params.
	 */
	public void buildView(ListBoxControl listArray, TableComponent table, boolean isGrid) {
		
		listView = new ListView(AppMain.context);
		
		setBackgroundColor(Color.DKGRAY);
		setFillViewport(true);
		
		/* Create the outer container for the grid view */
		listContainer= new LinearLayout(AppMain.context);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		listContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, table.getHeight(isGrid)));
		addView(listContainer);
		
		/* Create the header row container */
		headerRow = new LinearLayout(AppMain.context);
		headerRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		headerRow.setOrientation(LinearLayout.HORIZONTAL);
		listContainer.addView(headerRow);

		/* Create the list view container */
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(listParams);
		listContainer.addView(listView);
		
		// calculate and store total width
		totalWidth = table.getWidth(isGrid);

		// Columns bound to a data source get full headers; with only static items, one column
		// param spanning totalWidth is inserted at index 0 so each row has a single full-width
		// cell; with neither, no column params are added.
		if (!StringUtils.isEmpty(listArray.dataSource))
			populateHeader(listArray,table);
		else if (listArray.listItems.size() > 0){
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			table.columnParams.add(0,p);
		}
	}
	
	/**
	 * Notifies the list adapter, if any, that its data has changed.
	 */
	public void refreshList() {

		// The cast assumes the adapter installed by attachAdapter.
		if (listView.getAdapter() != null)
			((FormTableAdapter)listView.getAdapter()).notifyDataSetChanged();
	}

	public void setBackgroundColor(String color) {

		if (color != null && color.length() > 0) {		
			int c = ColorParser.parseColor(color, 0);
			// The parser falls back to 0, so an unparsable string leaves the background unchanged;
			// a color that parses to 0 is skipped the same way.
			if (c != 0)
				setBackgroundColor(c);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Forwarded so the rows follow the same enabled state as the scroll view.
		listView.setEnabled(enabled);
	}
	
	public void setHeaderBackgroundColor(int color)
	{
		if (headerRow != null)
			headerRow.setBackgroundColor(color);
	}
	
	public void setHeaderData(String [] data)
	{
		int i = 0;
		
		for (i = 0; i < data.length; i++)
		{
			// Index i*2 skips the dividers between header labels.
			TextView tv = (TextView) headerRow.getChildAt(i * 2);
			tv.setText(data[i]);
		}
	}
	
	public void setHeaderForegroundColor(int color)
	{
		if (headerRow != null)
		{
			int i = 0;
			
			for (i = 0; i < headerRow.getChildCount(); i++)
			{				
				TextView tv = (TextView) headerRow.getChildAt(i * 2);
				
				// The loop bound counts dividers too, so i*2 runs past the last child in the later
				// iterations, where getChildAt returns null.
				if (tv != null)
					tv.setTextColor(color);
			}
		}
	}
	
	public void setHeaderHeight(Double height)
	{
		if (headerRow != null)
		{
			if (height > 0.0)
			{
				float scale = getContext().getResources().getDisplayMetrics().density;
			
				// Converts dp to pixels, rounding: 20 at density 1.5 gives 30.5, stored as 30.
				headerRow.getLayoutParams().height = (int) (height * scale + 0.5);
			}
			else
				headerRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			// Notifies the adapter so the rows are laid out again after the header height changes.
			refreshList();
		}
	}
	
	/**
	 * Sets the height of the list container.
	 * @param height  A positive, integer number of pixels to use as the height of the list container.
	 */
	public void setListboxHeight(int height) {
		listContainer.getLayoutParams().height = height;
	}
	
	@Override
	public void setOnKeyListener(View.OnKeyListener onKeyListener) {
		// Key events are routed to the list rather than to this scroll view.
		listView.setOnKeyListener(onKeyListener);		
	}
	
	/**
	 * Populate the header row with column headers.
	 */
	private void populateHeader(ListBoxControl list, TableComponent table) {
		
		PageHolder holder = new PageHolder();
		ClientSession session = AppMain.appRepository;
		boolean required = false, locked = false;
		boolean readonly=false;
		String hColor="l";
		String alignment = "c";
		
		for (int i = 0; i < list.columns.size(); i++)
		{			
			/* Set column label */
			StepDefinition column = list.columns.get(i);
			// This running total decides below whether a filler cell is needed.
			headerWidthSum+=column.maxLength;
			
			// The column's version value becomes its entry in table.columnAlignments, while kind
			// sets this header label's gravity.
			hColor=column.version;
			table.columnAlignments.add(i,hColor);
			alignment = column.kind;
			required=column.required;
			locked=column.isLocked();
			readonly=column.isReadOnly();			
			TableComponent.CellFormat cf=table.new CellFormat(required,readonly,locked);
			// Only locked columns that are not read-only get the column's own cell style.
			if(locked&&!readonly)
				cf.setCellStyle(column.getSource());
			table.cellFormats.add(i, cf);
			
			// A nonzero result from evaluating the header formula logs an error and stops, leaving
			// later columns with no header cell, params or format.
			if (column.secondValue.item.calculate(session, holder) != 0)
			{
				session.addErrorLine(String.format(Messages.getString("EvalFormulaErr"), Messages.getString("FormulaColumnHeader")));
				return;
			}

			/* Create a header cell */
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(column.maxLength, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity =Gravity.CENTER_VERTICAL;
			table.columnParams.add(i, params);
			TextView v = new TextView(AppMain.context);
			v.setLayoutParams(params);
			v.setPadding(3, 2, 4, 2);
			v.setSingleLine();
			v.setText(holder.page.text);
			v.setGravity(alignmentGravity(alignment));
			headerRow.addView(v);

			/* Draw the divider */
			if (i != list.columns.size() - 1) {
				ViewGroup.LayoutParams divParams = new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.FILL_PARENT);
				ImageView divider = new ImageView(AppMain.context);
				divider.setLayoutParams(divParams);
				divider.setBackgroundColor(Color.BLACK);
				headerRow.addView(divider);
			}
		}
		
		// Fills the leftover width with an unlabeled cell, using the last column's alignment:
		// totalWidth 500 with column widths summing to 420 gives an 80-pixel cell stored at index
		// columns.size().
		if (totalWidth > headerWidthSum) {
			StepDefinition column = new StepDefinition("", "", totalWidth, hColor, required, locked, readonly, false, alignment);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth - headerWidthSum, LinearLayout.LayoutParams.WRAP_CONTENT);
			table.columnParams.add(list.columns.size(), params);
			TextView v = new TextView(AppMain.context);
			v.setLayoutParams(params);
			v.setPadding(3, 2, 4, 2);
			v.setSingleLine();
			v.setText(column.label);
			v.setGravity(alignmentGravity(alignment));
			headerRow.addView(v);
		}
	}
		
	public void attachAdapter() {

		// The tag must already hold this view's TableComponent, or the cast fails.
		TableComponent table = (TableComponent)getTag();
		
		table.adapter = new FormTableAdapter<>(AppMain.context, table);
		listView.setAdapter(table.adapter);	
		// Applies the header background string through the parsing overload above.
		setBackgroundColor(table.getHeaderBg());
		listView.invalidate();
	}
	
	/**
	 * Sets the column header widths in proportion to the target row width.
	 */
	public void rescaleColumnHeaders(ListBoxControl listbox, boolean shouldFillScreen, TableComponent table) {
		
		try {
				int targetRowWidth = table.getWidth(shouldFillScreen);
				
				// Use the layout for the given mode, falling back to the default one.
				ViewSettings layout = listbox.getDimensions(shouldFillScreen);
				if (layout == null)
					layout = listbox.getDimensions(true);
				double baseRowWidth = layout.width;

				// For each of the listbox's columns, set the pixel size relative to
				// targetRowWidth.
				for (int i = 0; i < listbox.columns.size(); i++) {
					StepDefinition column = listbox.columns.get(i);
					if (column.isVisible()) {		
						// Scales each width by target over base: maxLength 120, base 480 and
						// target 960 give 240 pixels.
						double columnWidth = column.maxLength / baseRowWidth * targetRowWidth;	

						// Set the column header's size.
						LinearLayout.LayoutParams params;
						// Hidden columns keep their earlier params; this lookup assumes every
						// column index has a header label at i*2.
						TextView tv = (TextView) headerRow.getChildAt(i * 2);
						params = new LinearLayout.LayoutParams((int) columnWidth,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER_VERTICAL;
						table.columnParams.set(i, params);
						tv.setLayoutParams(params);
					}
				}
		} catch(Exception e) {
			// Any failure is logged and swallowed, so columns rescaled before it keep their new
			// widths.
			Services.fileOptions.logError(1, ResultGridView.class.getName() + "::rescaleColumnHeaders", e);
		}
	}
	
	public void scrollToRow(int targetRowId) {
		listView.smoothScrollToPosition(targetRowId);
	}
	
	private int alignmentGravity(String alignment) {
		// Defaults to left; "r" and "c" match case-insensitively, and any other value stays
		// left-aligned.
		int ret = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		
		if (alignment.equalsIgnoreCase("r"))
			ret = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		else if (alignment.equalsIgnoreCase("c"))
			ret = Gravity.CENTER;
		
		return ret;
	}
}
