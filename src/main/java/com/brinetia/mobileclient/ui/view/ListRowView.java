/*
 * Builds one list row from an inflated layout with a left gutter, a grid of text cells and a right
 * gutter, then wires its controls. The constructor must inflate before it binds, because binding
 * fills the views found during inflation. In a multi-select list the left gutter shows a checkbox
 * whose touches store this row's index as the parent's selectedDataIndex and refresh the adapter.
 * Otherwise an actionable row gets an action button that shares the right gutter with the right
 * image and dispatches the row's "ActUpon" item when pressed.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.form.controls.ListViewControl;
import app.login.ClientSession;
import app.login.ProfileItem;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.component.PlotComponent;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ListRowView extends RelativeLayout 
{
	private ImageHolder 			leftImageSource = null;
	private ImageHolder 			rightImageSource = null;
	private CheckBox 				selectBox; 
	private Button 					actionButton = null;
	private ImageView 				leftImage;
	private ImageView 				rightImage;
	private GridLayout 				dataGrid;
	public Vector<FormTextView> 	cells = null;
	private View 					rowView = null;	
	private Context 				context;
	private boolean                 checkable = false;
	private CheckTouchListener      checkTouchListener = null;
	private int                     layoutWidth = 0;
	/**
	 * Row position, -1 until setIndex is called; the checkbox listener copies it into the parent's
	 * selectedDataIndex.
	 */
	private int                     index = -1;
	
	
	public ListRowView(Context context, ImageHolder left, ImageHolder right, 
			Vector<FormTextView> cells, ListViewControl view, PlotComponent parent)
	{
		super(context);
		this.context = context;
		leftImageSource = left;
		rightImageSource = right;
		this.cells = cells;
		this.checkable = parent.multiSelect;
		this.layoutWidth = parent.layoutWidth;
		this.checkTouchListener = new CheckTouchListener(parent);
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		
		inflateRow();
		bindRow(view, parent);
	}
	
	private void setupActionButton(ListViewControl list, final PlotComponent row)
	{
		// A missing caption is replaced with "Action" and written back into the list control, so
		// later rows find it already set.
		if(StringUtils.isEmpty(list.actionText))
			list.actionText = "Action";
		
		actionButton.setText(list.actionText);
		actionButton.setTextColor(row.actionForegroundColor);

		// The background is a two-colour linear gradient derived from one colour, with rounded
		// corners and a black border; setActionButtonBackgroundColor depends on it being a
		// GradientDrawable.
		GradientDrawable shape =  new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		shape.setColors(gradientColors(row.actionBackgroundColor));
		shape.setCornerRadius(9);
		shape.setStroke(3, Color.BLACK);
		actionButton.setBackground(shape); 
		
		actionButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The click only acts while row.actionable is set. The button is hidden before the
				// event fires.
				if(row.actionable)
				{
					hideActionButton();
					fireActUpon(row);
				}
			}

		});
	}
	
	/**
	 * Sums the text sizes of column-0 cells to size the gutter images, e.g. two lines at 30 and 24
	 * px give 54. As a side effect each cell's label height is set to its text size.
	 */
	private int totalTextHeight(){
		int total = 0;
		for(int i = 0; i < cells.size(); i++){
			 FormTextView c = cells.elementAt(i);
			 
			 if(c.getColNumber() == 0){
				int h = (int) c.getTextSize();   
				total += h;
			 }
			 
			 c.setHeight((int) c.getTextSize()); 
		}
		
		return total;
	}
	
	private void inflateRow(){
        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = infalInflater.inflate(R.layout.listview_row_layout, null);
        selectBox = (CheckBox) rowView.findViewById(R.id.listview_leftgutter_checkbox);
        leftImage = (ImageView) rowView.findViewById(R.id.listview_leftgutter_image);
        dataGrid = (GridLayout) rowView.findViewById(R.id.listview_datagrid);
        actionButton = (Button) rowView.findViewById(R.id.listview_rightgutter_button);
        rightImage = (ImageView)rowView.findViewById(R.id.listview_rightgutter_image); 
        LinearLayout leftgutter = (LinearLayout) rowView.findViewById(R.id.listview_leftgutter); 
        LinearLayout rightgutter = (LinearLayout) rowView.findViewById(R.id.listview_rightgutter); 
        
		RelativeLayout.LayoutParams layp = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT
			  );
        
        addView(rowView, layp);
	}

	/**
	 * Groups cells into vectors keyed by line number, keeping each line's cells in list order, and
	 * returns null when there are no cells. A HashMap has no key order, so lines must be placed by
	 * their key, not by iteration order.
	 */
	private Map getLabelsSortedByRows(){
		Map rows = null;
		if(cells != null && cells.size() > 0){
			rows = new HashMap();
			int row;
			
			for(FormTextView tv : cells){
				row = tv.getLineNumber();
				Vector vec = (Vector) rows.get(row);
				
				if (vec == null)
					vec = new Vector();
				
				vec.add(tv);
				rows.put(row, vec);
			}
		}

		return rows;
	}

    public void toggleActionButton()
    {
	   // The button and the right image share the right gutter, so after each toggle exactly one
	   // of them is visible.
	   if(actionButton.getVisibility() == View.VISIBLE)
	   {
		   actionButton.setVisibility(View.GONE);
		   rightImage.setVisibility(View.VISIBLE);
	   }
	   else
	   {
		   actionButton.setVisibility(View.VISIBLE);
		   rightImage.setVisibility(View.GONE);
	   }
    }
    
	public int getIndex() 
	{
		return index;
	}

	/**
	 * Reports the checkbox state, not the view's own selected state; the item click handler reads
	 * it for multi-select rows.
	 */
	@Override
	public boolean isSelected() 
	{
		return selectBox.isChecked();
	}

	public void setActionButtonBackgroundColor(int color)
	{
		Drawable db = actionButton.getBackground();
		
		// Only a gradient background can be recoloured, so the change is skipped until
		// setupActionButton has set one.
		if (db instanceof GradientDrawable)
		{
			GradientDrawable gd = (GradientDrawable)db;
			
			gd.setColors(gradientColors(color));
		}
	}

	public void setActionButtonForegroundColor(int color)
	{
		actionButton.setTextColor(color);
	}

	public void setActionButtonText(String text) 
	{
		actionButton.setText(text);
	}
	
	public void setForegroundColor(int color)
	{
		for(FormTextView tv : cells)
		{
			tv.setTextColor(color);		
		}
	}
	
	public void setIndex(int index) 
	{
		this.index = index;
	}
	
	public void setRowSelectionIndicator(boolean selected) 
	{
		selectBox.setChecked(selected);
	}
	
	private void bindRow(ListViewControl list, final PlotComponent row)
	{
		// checkable takes priority over row.actionable, so a checkbox row never gets an action
		// button set up.
		if(checkable)
		{
			selectBox.setVisibility(View.VISIBLE);
			selectBox.setOnTouchListener(checkTouchListener);
		}
		else if(row.actionable)
		{
			this.setupActionButton(list, row);
		}
		
		// Without a source the left image is removed from layout; otherwise its width comes from
		// the list control and its height matches the stacked text lines.
		if(leftImageSource == null)
				leftImage.setVisibility(View.GONE);
		else
		{
			leftImage.setImageBitmap(leftImageSource.getBitmap());
			leftImage.setScaleType(leftImageSource.getScaleType());
			leftImage.getLayoutParams().width = list.leftGroupWidth;
			leftImage.getLayoutParams().height = totalTextHeight();
		}
		
		if(cells != null)
		{
			// Sorting by line number keeps each line's cells together, and because the sort is
			// stable the cells within a line keep their original order.
			Collections.sort(cells, new Comparator<FormTextView>() {
				@Override
				public int compare(FormTextView o1, FormTextView o2) {
					return o1.getLineNumber() - o2.getLineNumber();
				}

			});
		}
		
		layoutRows(dataGrid);
		
		// A checkbox row never shows a right image, even when a source is given.
		if(rightImageSource == null || checkable)
		{
			rightImage.setVisibility(View.GONE);
		}
		else
		{
			rightImage.setImageBitmap(rightImageSource.getBitmap());
			rightImage.setScaleType(rightImageSource.getScaleType());
			rightImage.getLayoutParams().width = list.rightGroupWidth;
			rightImage.getLayoutParams().height = totalTextHeight();
		} 
	}
	
	/**
	 * Gives each cell back the colour stored by applyControlStyle, which is black if that method
	 * never ran.
	 */
	public void restoreForeground()
	{
		for(FormTextView tv : cells)
		{
			tv.setTextColor(tv.defaultTextColor);
		}		
	}
	
	private void fireActUpon(PlotComponent row){
		ClientSession session = AppMain.appRepository;
		
		try
		{
			// A row without an ActUpon item dispatches nothing, and any failure is logged and
			// flags the session as having errors instead of propagating.
			ProfileItem item = row.lookup("ActUpon");
			
			if (item != null)
			{
				AppMain.appRepository.dispatchItem(item);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			session.logMessage(e.toString());
			session.logMessage("DSIListViewActionButton Problem processing FormControl_ActtUpon event.");
			session.hasErrors = true;
		}
	}
	
	private void layoutRows(GridLayout dataGrid)
	{
		rightImageSource.getWidth();
		leftImageSource.getWidth();
		
		Map sorted = getLabelsSortedByRows();
		
		if(sorted == null || sorted.size() <= 0)
			return;
		
		for(Object k : sorted.keySet())
		{
			int row = (Integer) k;
			LinearLayout line = new LinearLayout(this.context);
			GridLayout.Spec currentRow = null;
			GridLayout.Spec startCol = null;
			
			// Each line becomes a horizontal strip placed at the grid row equal to its line
			// number, in column 0 and filling the width; with a weight sum of 1 the cells split
			// the strip by their weights.
			currentRow = GridLayout.spec(row);
			startCol = GridLayout.spec(0);
			GridLayout.LayoutParams glp = new GridLayout.LayoutParams(currentRow, startCol);
			glp.height = GridLayout.LayoutParams.WRAP_CONTENT;
			glp.width = GridLayout.LayoutParams.MATCH_PARENT; 
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setWeightSum((float) 1.0);

			Vector cellsInLine = (Vector) sorted.get(row);
			
			for(Object line_cells : cellsInLine)
			{
				// Zero width plus a weight of percentage/100 divides the line by percentages, e.g.
				// cells at 30 and 70 take 30% and 70%, and each cell is held to one line.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
				FormTextView label = (FormTextView) line_cells;
				lp.weight = (float) ((float) label.getPercentage() / 100.0);
				label.labelHeight = (int) label.getTextSize();
				label.setSingleLine(true);
				line.addView(label, lp); 
			}
			
			dataGrid.addView(line, glp);
		}
	}



	/**
	 * In HSV, the first stop raises values below 0.6 by a factor of 1.5 and the second takes 0.6
	 * of the original value: value 0.4 gives 0.6 and 0.24, value 0.8 gives 0.8 and 0.48, and black
	 * stays black in both.
	 */
	private int [] gradientColors(int color) 
	{
		 float[] hsv = new float[3];
		 int c1, c2;
		 float l;
		 
		 Color.colorToHSV(color, hsv);
		 
		 l = hsv[2];
		 
		 if (l < 0.6)
		 {
			 hsv[2] = (float) (1.5 * l);
		 }
		 
		 c1 = Color.HSVToColor(hsv);
		
		 if (l > 0 && l <= 1)
		 {
			 hsv[2] = (float) (0.6 * l);
		 }
		 
		 c2 = Color.HSVToColor(hsv);
		 
		 return new int[] { c1, c2 };
	}


	public void hideActionButton() 
	  {
		   // Acts only while the button is visible, so calling it on a row with the button hidden
		   // changes nothing.
		   if(actionButton.getVisibility() == View.VISIBLE)
		   {
			   actionButton.setVisibility(View.GONE);
			   rightImage.setVisibility(View.VISIBLE);
		   }
	  }

	class CheckTouchListener implements View.OnTouchListener
	{
		PlotComponent row = null;
		
		CheckTouchListener(PlotComponent row)
		{
			this.row = row;
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) 
		{
			// Every touch event is consumed, so the checkbox's own click toggling never runs and
			// the box flips only on the initial press.
			if(event.getAction() != MotionEvent.ACTION_DOWN)
				return true;
			
			CheckBox c = (CheckBox)view;
			
			// Both branches flip the box, store this row's index as selectedDataIndex and recompute the
			// selected values before the refresh.
			if(c.isChecked())
			{
				c.setChecked(false);
				row.selectedDataIndex = index;
				row.adapter.getSelectedValues();
			}
			else
			{
				c.setChecked(true);
				row.selectedDataIndex = index;
				row.adapter.getSelectedValues();
			}
			
			// The refresh runs after either branch so the rows redraw from the updated selection.
			row.adapter.notifyDataSetChanged();
			
			return true;
		}
		
	}
}
