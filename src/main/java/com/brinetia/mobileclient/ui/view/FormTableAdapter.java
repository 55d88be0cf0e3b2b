package com.brinetia.mobileclient.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatEditText;

import app.flow.step.InputMode;
import app.login.ClientSession;
import app.login.ProfileItem;
import app.util.StringUtils;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.component.TableComponent;

import java.util.List;
import java.util.Locale;

/**
 * Table Component for displaying tabular data. (not static)
 * 
 */
public final class FormTableAdapter<T> extends BaseAdapter  {

    /**
     * Column settings, styles, rows and the current selection all live here; the adapter reads it
     * on every bind.
     */
    public TableComponent model = null;    
    

    /**
     * Position and column of the cell shown in edit mode; -1 in both means none. A long press sets
     * them, and a row click or a committed edit resets them.
     */
    int editRow = -1;
    int editColumn = -1;
    
    // table rows
    private List<List<String>> rows;
    
    // displayMetrics density
    float density = 1f;
    
    public FormTableAdapter(Context context, TableComponent tableModel) {        
        this.model = tableModel;
        
    	// init
        this.model.setHeaderBg(model.backgroundColor);
        this.model.setTextColor(model.foregroundColor);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only getItem reads this list; getCount and getView go to model.getRows() each time.
        rows = this.model.getRows();
        
        // Pixels per dp, used to convert the fixed row height in getView.
        this.density = context.getResources().getDisplayMetrics().density;
    }
    

  
  

	@Override
	public int getCount() {
		return model.getRows().size();
	}
	
	/**
	 * rowData is a List<String> of the cells in this row, not all the rows in the table.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup container) {
	    // init
	    final List<String> rowData = model.getRows().get(position);
	    
	    // build row
	    LinearLayout row = buildRow((LinearLayout)convertView, container, position, rowData);
	    
	    // The row and the list must let children take focus, otherwise the EditText in an editable
	    // cell cannot gain focus inside a ListView.
	    row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	    try{
	        if(container.getDescendantFocusability()!= ViewGroup.FOCUS_AFTER_DESCENDANTS){
	            container.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	        }
	        
    	}catch(Exception e){
	        // A failure here is only logged; the row is still styled and returned.
	        Services.fileOptions.logError(3, "Setting Focusability :"+ e.getMessage(), null);
	    }
	    
	    // the row is selected when its key and position match the model's selection
	    boolean isRowSelected = false;
        // The selection is kept as the row's first cell, its id, in selectedValue and the row position
        // in selectedRow. Both must match.
        if (model.selectedValue.equals(rowData.get(0)) && position == model.selectedRow) {
            isRowSelected = true; // this item was clicked/selected
        }
        
	    
        // set bg color and row height
        
        if(isRowSelected){
            row.setBackgroundColor(model.getBorderColor());
        } else {
            row.setBackgroundColor(model.getHeaderBg());
        }
        

	    // style each cell in this row
        for(int i = 0; i < model.columnParams.size(); i++){
            // skipping every other cell which are divider ImageViews
            View v = row.getChildAt(i*2);
            
            // Children alternate cell and divider, so cell i sits at index 2i. Its data is
            // rowData[i+1] because index 0 holds the row id. For 3 columns the row has 5 children.
            final android.view.ViewGroup.LayoutParams params = model.columnParams.get(i);
            styleCell(v, i, params, rowData.get(i+1), position, container, isRowSelected);
            
			// clear the cell background
			v.setBackgroundColor(0);
			
            // style divider view
            if(row.getChildAt(i*2+1) instanceof ImageView) {
                // The last cell has no divider, so getChildAt(2i+1) past the end returns null and
                // fails the instanceof test.
                View divider = row.getChildAt(i * 2 + 1);
                divider.setBackgroundColor(isRowSelected ? Color.WHITE : Color.BLACK);
            }
        }

        // set row layout params
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) row.getLayoutParams();
        
        // getRowHeight is used as a fixed row height in dp, rounded to pixels: 40 at density 1.5
        // gives (int)(60.5) = 60 px. Zero means wrap content.
        if (model.getRowHeight().doubleValue() != 0.0) {
            if (layoutParams==null) {
                layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (model.getRowHeight()*density+0.5f));
            } else {
                layoutParams.height = (int) (model.getRowHeight()*density+0.5f);
            }
        } else {
            if (layoutParams==null) {
                layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            } else {
                layoutParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
            }
        }

        // Set on every bind because a recycled row keeps the height from its earlier position.
        row.setLayoutParams(layoutParams);

        // return the row to the caller.
        return row;
    }

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	
	/**
	 * Called for every cell each time its row is displayed.
	 */
	private void styleCell(View cellContainer, int i, android.view.ViewGroup.LayoutParams params, String cellData, final int position, final ViewGroup adapterViewGroup, boolean isRowSelected ) {
	    // set cell layout params
	    cellContainer.setPadding(2, 2, 5, 2);
	    // The same params object from columnParams is shared by that column's cell in every row.
	    cellContainer.setLayoutParams(params);
	    // getView clears this background right after this call, so the row colour shows through.
	    cellContainer.setBackgroundColor(model.getHeaderBg());
        TextView cellLabel = null;
	    if(cellContainer instanceof ViewSwitcher){
	        ViewSwitcher switcher = (ViewSwitcher)cellContainer;
	        // Listeners are rebound on every call because a recycled switcher may have served
	        // another position.
	        setupEditor(switcher, position, adapterViewGroup, i);
	        
	        // row selected and column selected must be true
	        if(position == editRow && i == editColumn){
	            Services.fileOptions.logError(3, String.format("Setting Editable View for Row :%d  Column:%d",editRow,editColumn), null);
	            // Child 1 is the edit layout. This restores the editor when the list redraws, for
	            // example after notifyDataSetChanged.
	            switcher.setDisplayedChild(1);
	            
	            EditText et = (EditText) ((LinearLayout)switcher.getCurrentView()).getChildAt(0);
	            et.requestFocus();
	            et.setInputType(model.cellFormats.get(i).getCellStyle().getCode());
	            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
	            
	        } else {
	        	switcher.setDisplayedChild(0);
	        }
	        
	    	// In edit mode the current child is the edit layout, so cellLabel is the EditText
	    	// itself and the cell text below is written into it.
	    	LinearLayout currentView = (LinearLayout) switcher.getCurrentView();
	    	cellLabel = (TextView) currentView.getChildAt(0);
	        
	    }else if(cellContainer instanceof LinearLayout){
	        // Text cell is a checkbox cell
	        LinearLayout div = (LinearLayout)cellContainer;
	        // The checkbox is the only child, added by buildCheckBoxCell.
	        CheckBox checkMarkView = (CheckBox)div.getChildAt(0);
			div.setGravity(gravityFor(i));
	        
	        boolean isChecked = isTruthy(cellData);
	        
	        checkMarkView.setChecked(isChecked);
	        setupCheckBox(checkMarkView,i,position, cellData);
	        
	        // Checkbox cells get no text styling.
	        return;
        } else { // Text cell is a TextView
            cellLabel = (TextView) cellContainer;
        }
	    
	    cellLabel.setSingleLine();

        // align and style cell data
	    // note this methods alignment is also used in the linear layout with the checkbox!
		cellLabel.setGravity(gravityFor(i));
		
        if (isRowSelected) {
        	cellLabel.setTextColor(model.getHoverColor());
        } else {
        	cellLabel.setTextColor(model.getTextColor());
        }

        CharSequence data = cellData;
        if (model.style.isUnderlined()) {
            SpannableString content = new SpannableString(data);
            // The underline covers the whole text, and INCLUSIVE_INCLUSIVE also extends it over
            // text added at either end.
            content.setSpan(new UnderlineSpan(), 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            data = content;
        }

        cellLabel.setText("");
        cellLabel.append(data);
        cellLabel.setTypeface(model.style.getTypeface());
        cellLabel .setTextSize(model.style.getSizeUnit(), model.style.getSize());
        
        // The size check covers tables with no column settings. Link columns dial when the row is
        // selected and otherwise select it.
        if (i<model.cellFormats.size() && model.cellFormats.get(i).isWrapped()) {
            cellLabel .setClickable(true);
            // The first cell of the row is its id, compared with selectedValue.
            setupPhoneLink(cellLabel , model.getRows().get(position).get(0), position, adapterViewGroup);
        }
        
    } // end styleCell
	

	// between columns
	private static View createDivider(){
	    // One pixel wide, full row height.
	    ViewGroup.LayoutParams divParams = new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView div = new ImageView(AppMain.context);
	    
        div.setLayoutParams(divParams);
        div.setBackgroundColor(Color.BLACK);
        
        return div;
	}

	
	/**
	 * Builds a cell that shows a check mark depending on the cell data.
	 */
    private View buildCheckBoxCell(String cellData) {
		// init view factory
		LinearLayout div;
		// The checked state set here is set again by styleCell on every bind.
		CheckBox ch = new CheckBox(AppMain.context);
		boolean isChecked = isTruthy(cellData);
		ch.setChecked(isChecked);

        // Add CheckMap in div
        div = new LinearLayout(AppMain.context);
		LinearLayout.LayoutParams checkBoxParams=new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        div.addView(ch, checkBoxParams);
		return div;
	}

	@Override
	public List<String> getItem(int position) {
		return rows.get(position);
	}

	
	/**
	 * Tells whether cell data counts as checked.
	 */
	private boolean isTruthy(String cellData){
		// Null, blank, "false" in any case, and numbers not above zero give false. "0" and "0.0"
		// are false, while "1", "2.5", "yes" and "-1" are true; "-1" does not match the digit
		// pattern. Lower-casing uses Locale.US so the device locale cannot change the comparison.
		boolean isChecked = false;
			if(!StringUtils.isEmpty(cellData)){
			    cellData = cellData.trim();
			    // empty string, "false" and 0 all resolve to a false, otherwise true
			    if ((!TextUtils.isEmpty(cellData)) && (!cellData.toLowerCase(Locale.US).equals("false")) 
			    	&& ((!cellData.matches("[0-9.]+")) || (Double.parseDouble(cellData) > 0))){
			        isChecked = true;
			    }
			}
			return isChecked;
	}

	
	
	/* Builds the row view for the table, or reuses the recycled one.
	 */
	private LinearLayout buildRow(LinearLayout row, final ViewGroup container, final int position, final List<String>rowItems) {
        // A new row is built only when the list has none to recycle. Cell kinds come from
        // columnSettings; with no settings every cell is a TextView.
        if (row == null) {
            // init row and set holder
            RowHolder oHolder = null;
            row = new LinearLayout(AppMain.context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            
            // for each column in the row
            for (int i = 0; i < model.columnParams.size(); i++) {
                // build cell: checkBox, editable cell or simple TextView 
                if(model.cellFormats.size() > 0 && model.cellFormats.get(i).isFrozen()){
                    // Data index is i+1, as index 0 is the row id.
                    View cell = buildCheckBoxCell(rowItems.get(i+1));
					row.addView(cell);
                }else if(model.cellFormats.size() > 0 && model.cellFormats.get(i).isHidden()){
                    View v = createEditableCell();
                    // styleCell replaces these params with the column's own on every bind.
                    row.addView(v, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                else {
                    TextView v = new TextView(AppMain.context);
                    row.addView(v);
                }
                
                // draw the line divider
                if(i != model.columnParams.size()-1){
                    View div = createDivider();
                    row.addView(div);
                }
                
            }//end columnHeaders
            
            // set viewWrapper pattern to row
            oHolder = new RowHolder();
            oHolder.layout = row;
            row.setTag(oHolder);
                 
        }
        else {
            RowHolder oHolder = (RowHolder) row.getTag();
            // A recycled row keeps its cell kinds, so all rows must share the same column layout.
            row = oHolder.layout;
        }
        
        // listen for item click on rows
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A plain click ends edit mode for any cell.
                editRow = -1;
                editColumn = -1;
                handleItemSelect((ListView)container, v, position, position);
            }
        });

        return row;
	} // END BUILD ROW
	
	
	/**
	 * Child 0 is the text layout and child 1 the edit layout. setupEditor, styleCell and
	 * startEditMode rely on these indices.
	 */
	private View createEditableCell(){
	    final ViewSwitcher switcher = new ViewSwitcher(AppMain.context);
	       
        LinearLayout textLayout = new LinearLayout(AppMain.context);
        TextView textView = new TextView(AppMain.context);
        textLayout.addView(textView, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        
        LinearLayout editLayout = new LinearLayout(AppMain.context);
        
        EditText editText = new AppCompatEditText(AppMain.context){

            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Showing the text view first means a later focus loss finds it current and does
                // not commit the typed text.
                if(keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    // back key leaves the editor and shows the text view again
                    editRow = -1;
                    editColumn = -1;
                    switcher.showPrevious();
                }
                return super.onKeyPreIme(keyCode, event);
            }
            
        };
        editText.setSingleLine();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editLayout.addView(editText, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        switcher.addView(textLayout, 0 , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
        switcher.addView(editLayout, 1 , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
        // Only the shown child is measured, so the cell takes the size of the visible view.
        switcher.setMeasureAllChildren(false);
        

        return switcher;
	}
	
	
	/**
	 * Runs on every bind; the position and column captured here refer to this bind.
	 */
	private void setupEditor(final ViewSwitcher switcher, final int position, final ViewGroup adapterViewGroup, final int column){
	    final LinearLayout editLayout = (LinearLayout) switcher.getChildAt(1);
	    final EditText editText = (EditText) editLayout.getChildAt(0);
	    
        LinearLayout textLayout = (LinearLayout) switcher.getChildAt(0);
        TextView textView = (TextView) textLayout.getChildAt(0);
        
        final InputMode inputMode = model.cellFormats.get(column).getCellStyle();
        // A long press starts editing this cell.
        textView.setOnLongClickListener(new CellLongClickListener(this, position, switcher, inputMode, column));
        
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRow = -1;
                editColumn = -1;
                handleItemSelect((ListView)adapterViewGroup, v, position, position);
            }
            
        });
        
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done only clears focus; the focus listener below commits the value.
                // Every action is consumed.
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    editText.clearFocus();
                }

                return true;
            }
        });
        
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard and commits the text while the edit view is
                // still shown.
                if(!hasFocus) {
                    
                    InputMethodManager imm = (InputMethodManager) AppMain.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    
                    LinearLayout currentView = (LinearLayout) switcher.getCurrentView();
                    View oCell = currentView.getChildAt(0);
                    
                    // After a back key the text view is current, so the edit is dropped.
                    if(oCell != editText) return;
                    
                    String newValue = editText.getText().toString();
                    // With two children, the next view is the text layout.
                    LinearLayout nextView = (LinearLayout) switcher.getNextView();
                    TextView nextViewTextView = (TextView) nextView.getChildAt(0);
                    
                    List<String> currentRow = model.getRows().get(position);
                    String oldValue = currentRow.get(column+1);
                    
	                    nextViewTextView.setText(newValue);
	                    // The value replaces index column+1 in place, so the model's row list must
	                    // be modifiable.
	                    currentRow.remove(column+1);
	                    currentRow.add(column+1, newValue);
		                // The edit event fires only for tables with a CellEdited handler.
		                if(model.hasCellEditedHandler) {
		                    fireCellEdited(column,oldValue,newValue);
		                }
		                
		                switcher.showNext();
                    // Cleared so the next bind does not reopen the editor.
                    editRow = -1;
                    editColumn = -1;
                }
            }
        });
	}
	
	
    private void setupCheckBox(final CheckBox checkBox, final int column, final int position, final String currentCellData) {
        // Cells in non-editable columns ignore touches entirely.
        if(!model.cellFormats.get(column).isHidden()){
            checkBox.setEnabled(false);
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            checkBox.setClickable(false);
        } else {
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The listener runs after the toggle, so the stored value follows the new
                    // state: checked becomes "1" and unchecked becomes "0".
                    List<String> currentRow = model.getRows().get(position);
                    // was row already selected?
                    boolean rowAlreadySelected = false;
                    if (currentRow.get(0).equals(model.selectedValue) && position == model.selectedRow) {
                        rowAlreadySelected = true;
                    }
                    String oldValue = currentRow.get(column+1);
                    currentRow.remove(column+1);
                    currentRow.add(column+1, !checkBox.isChecked() ? "0":"1");
                    
                    // The first click on an unselected row also selects it and redraws the list.
                    if (!rowAlreadySelected) {
                        model.selectedValue = currentRow.get(0);
                        model.selectedRow = position;
                        notifyDataSetChanged();
                    }

                    // report the edit
                    if(model.hasCellEditedHandler) {
                        // The old value is the cell text held before this toggle.
                        fireCellEdited(column, oldValue, !checkBox.isChecked()?"0":"1");
                    }
                }
            });
        }
    }

    /**
     * The number is read once, at bind time. A click dials only when the row id equals selectedValue;
     * otherwise it selects the row.
     */
    private void setupPhoneLink(final TextView cellLabel, final String rowId /* first column is id*/, final int selectedRowPosition, final ViewGroup adapterViewGroup){
        final String text = cellLabel.getText().toString().trim();
        
        cellLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (rowId.equals(model.selectedValue)) {
                    if (!text.equals("")) {
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                        // "tel:+" is prefixed to the trimmed text, so "123" gives "tel:+123".
                        dialIntent.setData(Uri.parse("tel:+" + text));
                        try {
                            AppMain.currentActivity.startActivity(dialIntent);
                        } catch (ActivityNotFoundException ex) {
                            // Without a dialer the listener is removed, so further clicks do
                            // nothing until the cell is bound again.
                            cellLabel.setOnClickListener(null);
                        }
                    }
                } else {
                    handleItemSelect((ListView)adapterViewGroup, cellLabel, selectedRowPosition, selectedRowPosition);
                }
             
            }
        });
    }


	/**
	 * This is used in the styleCell method
	 */
	private int gravityFor(int i) {
		// Header entries act as alignment codes: "r" is right, "c" is centred, and anything else
		// or a missing header is left. All three are vertically centred.
		int gravity = Gravity.LEFT|Gravity.CENTER; // L
		if(i < model.columnAlignments.size() ){
    		// Look up this value as header alignment
			if (model.columnAlignments.get(i).equalsIgnoreCase("r")) {
				gravity = Gravity.RIGHT|Gravity.CENTER;
			} else if(model.columnAlignments.get(i).equalsIgnoreCase("c")) {
				gravity = Gravity.CENTER;
			}
		}
		return gravity;
	}
	
	
	

	
	/**
	 * Switches the cell's switcher to its edit view and shows the keyboard.
	 * 
	 * @param sw - switcher
	 * @param inputMode - input type for the edit text
	 */
	final void startEditMode(final View sw, final InputMode inputMode) {


		// Only editable cells are ViewSwitchers; other views are ignored.
		if(sw instanceof ViewSwitcher){	// in this cell

	        ViewSwitcher switcher = (ViewSwitcher)sw;
			LinearLayout textLayout = (LinearLayout)switcher.getCurrentView();
			TextView currentCellView = (TextView) textLayout.getChildAt(0);
			
			// is this an edit view already
			if (!(currentCellView instanceof EditText)) {
				
			    // Callers set editRow and editColumn after this returns, so the logged values are
			    // the earlier ones.
			    Services.fileOptions.logError(3, String.format("Switching to Edit Mode for Row :%d  Column:%d",editRow,editColumn), null);

				// get text data out of textView.
				CharSequence rowItemData = currentCellView.getText();
				
				
				LinearLayout editLayout = (LinearLayout) switcher.getNextView();
				EditText textEdit = (EditText) editLayout.getChildAt(0);
				textEdit.setInputType(0);
				textEdit.setText("");
				
				// set data into edittext
				textEdit.append(rowItemData);
				// The input type comes from the column's InputMode.
				textEdit.setInputType(inputMode.getCode());
				textEdit.setTextColor(Color.BLACK);
				textEdit.setBackground(AppMain.context.getResources().getDrawable(android.R.drawable.editbox_background));
				
				// switcher holds two views: the text view and the edit view
				switcher.setDisplayedChild(1);
				
				// put the focus on the cell
		      	textEdit.requestFocus(); // focus on edittext view
		      	// Done on the keyboard clears focus, which commits the edit.
		      	textEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		      	
		      	
		      	// show keyboard
			    InputMethodManager imm = (InputMethodManager) AppMain.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			    
			    imm.showSoftInput(textEdit, InputMethodManager.SHOW_IMPLICIT);
				
			}
		}
	} // end startEditMode() method. 
	



	/**
	 * Fires an event for an edited cell in the grid.
	 * Only called if hasCellEditedHandler is true.
	 * @param cellColumn
	 * @param oldValue
	 * @param newValue
	 */
	private void fireCellEdited(final int cellColumn, final String oldValue, final String newValue) {
		// The id is the zero-based column, not counting the id cell. The label holds the old value
		// and the tag the new one, with nulls sent as "".
		ProfileItem pi = new ProfileItem(model.key,"CellEdited");
		pi.setId(cellColumn);
		String safeValue = newValue != null ? newValue:"";
		pi.setLabel(oldValue != null ? oldValue:"");
		pi.setTag(safeValue);
		AppMain.appRepository.dispatchItem(pi);
	}
	

	/**
	 * Handles a press on any row of the table Component. 
	 * 
	 * @param adapView
	 * @param view
	 * @param position
	 * @param id
	 */
	private void handleItemSelect(final AdapterView<?> adapView, final View view, final int position, final long id) {

		// The list selection moves even when the list is disabled, but a disabled list changes no
		// model state and fires no event.
		adapView.setSelection(position);

		if (!adapView.isEnabled()) {
			return;
		}
		
		//  get adapter
		FormTableAdapter rGroupTable = (FormTableAdapter) adapView.getAdapter();

		List<String> row = rGroupTable.model.getRows().get(position);
		
		ClientSession repository = AppMain.appRepository;
		
		// Failures firing these events are logged and flagged in errorOccurred, not rethrown.
		boolean wasSelected = row.get(0).equals(rGroupTable.model.selectedValue) && position == rGroupTable.model.selectedRow;
		if (rGroupTable.model.hasChangedHandler) {
			rGroupTable.model.selectedRow = position;
			rGroupTable.model.selectedValue = row.get(0);
			rGroupTable.notifyDataSetChanged();
			try {
				repository.queueItem(new ProfileItem(rGroupTable.model.key, "Changed"));
			} catch (Exception e) {
				repository.logMessage(e.toString());
				repository.logMessage("Problem processing FormControl_Changed event.");
				repository.hasErrors = true;
			}
		}
		
		if (rGroupTable.model.hasSelectionChangedHandler && rGroupTable.model.hasActUponHandler) {
			// a press on the already selected row acts upon it
			if (wasSelected) {
				rGroupTable.model.selectedValue = row.get(0);
				rGroupTable.notifyDataSetChanged();
				repository.queueItem(new ProfileItem(rGroupTable.model.key, "ActUpon"));
				return;
			}
			rGroupTable.model.selectedValue = row.get(0);
			rGroupTable.model.selectedRow = position;
			rGroupTable.notifyDataSetChanged();
			try {
				repository.queueItem(new ProfileItem(rGroupTable.model.key, "SelectionChanged"));
			} catch (Exception e) {
				repository.logMessage(e.toString());
				repository.logMessage("Problem processing FormControl_Changed event.");
				repository.hasErrors = true;
			}
		} else if (rGroupTable.model.hasSelectionChangedHandler && !rGroupTable.model.hasActUponHandler) {
			try {
				rGroupTable.model.selectedValue = row.get(0);
				rGroupTable.model.selectedRow = position;
				rGroupTable.notifyDataSetChanged();
				repository.queueItem(new ProfileItem(rGroupTable.model.key, "SelectionChanged"));
			} catch (Exception e) {
				repository.logMessage(e.toString());
				repository.logMessage("Problem processing FormControl_Changed event.");
				repository.hasErrors = true;
			}
		} else if (!rGroupTable.model.hasSelectionChangedHandler && rGroupTable.model.hasActUponHandler) {
			try {
				rGroupTable.model.selectedValue = row.get(0);
				rGroupTable.model.selectedRow = position;
				rGroupTable.notifyDataSetChanged();
				repository.queueItem(new ProfileItem(rGroupTable.model.key, "ActUpon"));
			} catch (Exception e) {
				repository.logMessage(e.toString());
				repository.logMessage("Problem processing FormControl_Changed event.");
				repository.hasErrors = true;
			}
		} else {
			// With neither flag set, the press only selects the row.
			rGroupTable.model.selectedValue = row.get(0);
			rGroupTable.model.selectedRow = position;
			rGroupTable.notifyDataSetChanged();
		}
		
	}

	// this itemId is used for referencing in the adapter.
	@Override
	public long getItemId(final int position) {
		// Ids are positions, so they change when rows move.
		return position;
	}

	// holds the row view
     public static class RowHolder {
	    	public LinearLayout layout; // the row view    	
	    }





}
