package com.brinetia.mobileclient.ui.presenter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.form.controls.FormulaIndexedLabel;
import app.form.controls.FormulaLabel;
import app.form.controls.ListViewControl;
import app.engine.AppDefinition;
import app.login.ClientSession;
import app.flow.step.AlignmentOptions;
import app.flow.step.ItemBase;
import app.flow.step.StepDefinition;
import app.util.Services;
import app.util.StringUtils;
import app.image.source.ResourceBitmapSource;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.chart.ListData;
import com.brinetia.mobileclient.ui.chart.ListItem;
import com.brinetia.mobileclient.ui.component.PlotComponent;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSIListView;
import com.brinetia.mobileclient.ui.view.FormItemClickListener;
import com.brinetia.mobileclient.ui.view.FormTextView;
import com.brinetia.mobileclient.ui.view.ImageHolder;
import com.brinetia.mobileclient.ui.view.ListRowView;
import com.brinetia.mobileclient.ui.view.PullDownListener;
import com.brinetia.mobileclient.ui.view.RowAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Presenter delegate for ListView controls.
 */
public class ListViewPresenter extends Presenter {
	
	/**
	 * Reference to the model.
	 */
	private final ListViewControl model;
	
	private final RelativeLayout layout;
	
	/**
	 * Reference to the viewer component (the GUI).
	 */
	private final DSIListView listView;
	
	/**
	 * Reference to the list's state.
	 */
	private final PlotComponent state;
	
	
	/**
	 * Default constructor.
	 *
	 * @param theModel
	 * @param theLayout
	 * @param theHost
	 * @param theListener
	 * @param theObserver
	 * @param theIndex
	 */
	public ListViewPresenter(ListViewControl theModel, RelativeLayout theLayout, ControlContext theHost, 
			FormItemClickListener theListener, PullDownListener theObserver, int theIndex) {
		super(theHost);
		layout = theLayout;
		// The layout must contain a view with id R.id.list of type DSIListView, or this cast
		// fails.
		listView = (DSIListView) layout.findViewById(R.id.list);
		model = theModel;
		state = new PlotComponent(theModel, theIndex, theHost.getTypefaceProvider(), 10.0F);
		state.rowsEnabled = state.enabled = true;
		state.multiSelect = false;
		state.selectedValue = AppDefinition.unquote(theModel.selectedValue);
		// These flags are set only when the model declares the property. Pressable also turns on
		// pull-to-refresh further down.
		if (state.resolve("Selected", theModel)) state.selectable = true;
		if (state.resolve("ActUpon", theModel)) state.actionable = true;
		if (state.resolve("PullDown", theModel)) state.pullToRefresh = true;
		// The same state object is tagged on both the list and the layout. loadList reads it back
		// from the layout's tag, so both tags must be set before any refresh.
		listView.setTag(state);
		layout.setTag(state);
		applyVisible(state.isShown(theHost.getControlRegistry().usesBaseDimensions()));
		applyEnabled(state.isEnabledFor(theHost.getControlRegistry().usesBaseDimensions()));
		state.backgroundTransparency = theModel.backgroundTransparency;
		state.rowDividers = theModel.rowDividers;
		// The divider height is changed only when row dividers are on; otherwise the list keeps
		// its default.
		if (state.rowDividers) listView.setDividerHeight(2);
		// The adapter must exist before applyColors and setAdapter below, which both use it.
		state.adapter = new RowAdapter<View>(AppMain.context, state);
		state.adapter.applyColors(theModel, state);
		applyNumericFormulasFor("Enabled");
		applyNumericFormulasFor("Visible");
		listView.setPullToRefreshEnabled(state.pullToRefresh);
		state.headerViewCount = listView.getHeaderViewsCount();
		listView.setAdapter(state.adapter);
		listView.setOnItemClickListener(theListener);
		if (state.pullToRefresh) {
			listView.setTextPullToRefresh(state.pullDownText);
			listView.setTextReleaseToRefresh(state.releaseText);
			listView.setOnRefreshListener(theObserver);
		}
		applyStringFormulasFor("BordersColor");
		// groupHeaderJustification is used as an index into AlignmentOptions.names, so it must be
		// within that array's bounds.
		setPropertyAsString("GroupHeaderTextJustification", AlignmentOptions.alignments[model.groupHeaderJustification]);
		applyNumericFormulasFor("Alpha");
	}
	
	/**
	 * Report the value of the selected row, or an empty string when no valid row is selected.
	 *
	 * @return
	 */
	private String selectedValue() {
		String result = "";
		int i = state.selectedDataIndex;
		RowAdapter<View> aClient = state.adapter;
		// A selectedDataIndex of -1 means no selection, and the method gives "". The index must be below
		// both the adapter count and the value count before it is read.
		if (i >= 0 && i < aClient.getCount() && i < aClient.getValueCount()) {
			if (StringUtils.isEmpty(model.dataSource)) {
				// Without a data source, values come from the screen's value list stored under
				// state.key. That entry is cast to a Vector of Strings.
				result = (String) ((Vector) host.getScreen().labelsByName.get(state.key)).elementAt(i);
			} else {
				result = aClient.getValueAt(i);
			}
		}
		return result;
	}

	/**
	 * Receive and process the input.
	 *
	 * @param incoming
	 * @return
	 */
	@Override
	protected boolean applyBorders(boolean incoming) {
		boolean result = true;
		// The assignment inside the condition both stores the borders flag and picks the branch.
		if ((state.borders = incoming)) {
			state.adapter.applyBorder(model, layout);
		} else {
			state.adapter.clearBackground(layout);
		}
		return result;
	}


	@Override
	protected void setLayoutHeight(int theValue) {
		super.setLayoutHeight(theValue);
		// The layout params can be null here; then only the superclass height is applied.
		if (listView.getLayoutParams() != null) {
			listView.getLayoutParams().height = theValue; 
		}
	}
	
	
	/**
	 * Receive and process the input.
	 *
	 * @param incoming
	 * @return
	 */
	@Override
	protected boolean applyBordersColor(String incoming) {
		boolean result = true;
		state.adapter.setStrokeColor(ColorParser.parseColor(incoming, Color.WHITE), model, layout);
		state.bordersColor = incoming;
		return result;
	}
	
	@Override
	protected void setLayoutWidth(int theLayoutWidth) {
		super.setLayoutWidth(theLayoutWidth);
		state.layoutWidth = theLayoutWidth;
	}
	
	/**
	 * Report the model associated with this instance.
	 *
	 * @return
	 */
	@Override
	protected ItemBase getControlModel() {
		return model;
	}
	
	public void refreshList() {
		state.adapter.notifyDataSetChanged();
		listView.refresh();
	}
	
	@Override
	public Double getPropertyAsNumber(String propertyName) {
		Double result = null;
		if (propertyName.equals("MultiSelect")) {
			result = booleanToNumber(state.multiSelect);
		} else if (propertyName.equals("GroupHeaderFontItalic")) {
			result = booleanToNumber(state.textStyle.isItalic());
		} else if (propertyName.equals("GroupHeaderFontBold")) {
			result = booleanToNumber(state.textStyle.isBold());
		} else if (propertyName.equals("GroupHeaderFontUnderline")) {
			result = booleanToNumber(state.textStyle.isUnderlined());
		} else if (propertyName.equals("RowDividers")) {
			result = booleanToNumber(state.rowDividers);
		} else {
			result = super.getPropertyAsNumber(propertyName);
		}
		return result;
	}

	@Override
	public String getPropertyAsString(String propertyName) {
		String result = null;
		if (propertyName.equals("SelectedValue")) {
			result = selectedValue();
		} else if (propertyName.equals("GroupHeaderTextJustification")) {
			// state.headerJustification is used as an index into AlignmentOptions.names and must be within
			// its bounds.
			result = AlignmentOptions.alignments[state.headerJustification];
		} else if (propertyName.equals("GroupHeaderFontSize")) {
			result = Float.toString(state.textStyle.getSize());
		} else if (propertyName.equals("GroupHeaderFont")) {
			result = state.textStyle.getFontName();
		} else if (propertyName.equals("GroupHeaderForegroundColor")) {
			result = state.headerForegroundColorText;
		} else if (propertyName.equals("GroupHeaderBackgroundColor")) {
			result = state.headerBackgroundColorText;
		} else if (propertyName.equals("SelectedRowForegroundColor")) {
			result = state.selectedRowForegroundColorText;
		} else if (propertyName.equals("SelectedRowBackgroundColor")) {
			result = state.selectedRowBackgroundColorText;
		} else if (propertyName.equals("BordersColor")) {
			result = state.bordersColor;
		} else {
			result = super.getPropertyAsString(propertyName);
		}
		return result;
	}
	
	@Override
	public View getView() {
		return layout;
	}
	

	/**
	 * Apply changes inside the supervisor state to the view. This is expected
	 * to be a ListView, so we punt to loadList which does special things for
	 * the list.
	 *
	 * @param payload
	 * @return
	 */
	@Override
	public boolean refreshControl(boolean payload) {
		boolean result = true;
		// Capture the selected value into selectedValue before clearing the rows. loadList then
		// reselects the first row whose key matches it. Reversing these two steps would lose the
		// selection.
		if (!state.childViews.isEmpty()) {
			state.selectedValue = selectedValue();
			state.childViews.clear();
		}
		if (StringUtils.isEmpty(model.dataSource)) {
			// Without a data source, the screen-level list for this key is emptied. The map must
			// hold an entry for state.key.
			host.getScreen().labelsByName.get(state.key).clear();
		}
		state.adapter.applyColors(model, state);
		result = loadList(model, layout);
		return result;
	}
	
	@Override
	public boolean setPropertyAsNumber(String propertyName, Double value) {
		boolean result = true;
		if (propertyName.equals("MultiSelect")) {
			// The model flag must be set before refreshControl, because loadList reads
			// payload.multiSelect. MultiSelect is still passed on to applyFlagAttribute
			// afterwards.
			model.multiSelect = isNonZero(value);
			state.multiSelect = isNonZero(value);
			refreshControl(false);
		}
		if (state.adapter.applyFlagAttribute(layout, listView, propertyName, value)) {
			state.adapter.notifyDataSetChanged();
		} else {
			result = super.setPropertyAsNumber(propertyName, value);
		}
		return result;
	}

	@Override
	public boolean setPropertyAsString(String propertyName, String value) {
		boolean result = true;
		if (state.adapter.applyAttribute(model, listView, state.key, propertyName, value)) {
			state.adapter.notifyDataSetChanged();
		} else {
			result = super.setPropertyAsString(propertyName, value);
		}
		return result;
	}
	

	/**
	 * Populate a ListView with the contents of a database.
	 *
	 * @param payload
	 * @param host
	 *  The layout holding the list; its tag carries the list state.
	 * @return
	 */
	private boolean loadList(ListViewControl payload, RelativeLayout host) {
		Services.logger.resetProgress();
		ClientSession repository = AppMain.appRepository;
		int childIndex = -1;
		int key = 0;
		try {
			PlotComponent theState = (PlotComponent) host.getTag();
			if (payload.multiSelect) {
				theState.multiSelect = true;
			} else {
				theState.multiSelect = false;
			}
			// Selection is reset to -1 and the rows are cleared before rebuilding. Without a data
			// source, only this reset and the adapter rebind happen.
			theState.selectedDataIndex = childIndex;
			theState.selectedIndex = -1;
			theState.headerPositions = new TreeSet<Integer>();
			theState.childViews.clear();
			ListView aList = (ListView) host.findViewById(R.id.list);
			if (!StringUtils.isEmpty(payload.dataSource)) {
				List<ItemBase> labels = payload.getLabels();
				ArrayList<StepDefinition> definitions = new ArrayList<StepDefinition>();
				for (ItemBase next : labels) {
					// Every label must be a FormulaIndexedLabel. Otherwise the cast throws, and
					// the catch below makes the method return false.
					FormulaLabel aLabel = (FormulaIndexedLabel) next;
					StepDefinition newDef = new StepDefinition();
					newDef.firstValue = aLabel.textFormula;
					definitions.add(newDef);
				}
				ListData data = ListData.createFromDataSource(payload.dataSource, 
						payload.statusFilterExpr.item, payload.filterFormula.item, payload.dataValueExpr.item, definitions, 
						payload.groupingValueExpr.item, payload.leftLabelGroups, payload.rightLabelGroups);
				if (data == null) {
					Services.logger.endProgress();
					return false;
				}
	            for (int i = 0; i < data.getGroupCount(); i++) {//group headers
	                String tag = data.getGroupHeader(i);
	                // An empty header still adds "" to groupHeaders, so groupHeaders stays aligned with group
	                // indexes, but no header row is added.
	                if (StringUtils.isEmpty(tag)) {
	                	theState.groupHeaders.addElement("");
	                } else {
	                	theState.groupHeaders.addElement(tag);
	                    FormTextView header = new FormTextView(AppMain.context);
	                    header.applyHeaderStyle(payload, header, theState.adapter.model);
	                    header.setText(tag);
	                    header.setHeight((int) header.getTextSize() + 6);
	                    theState.childViews.add(header);
	                    // headerPositions records the position of each header row within childViews.
	                    theState.headerPositions.add(theState.childViews.size() - 1);
	        			theState.adapter.notifyDataSetChanged();
	                }
					for (int j = 0, count = data.getItemCount(i); j < count; j++) {
						ListItem item = data.getItem(j, i);
						if (item != null) {
							// key counts data rows across all groups, excluding headers. The
							// childIndex == -1 test makes the first matching key win.
							theState.adapter.insertValue(key, item.getKey());
							if (item.getKey().equals(theState.selectedValue) && childIndex == -1) {
								theState.selectedDataIndex = key;
								theState.selectedIndex = key;
								childIndex = key;
							}
						}
						if (item == null) continue;
						ImageHolder left = new ImageHolder(
								AppMain.context, 
								loadImage(item.getSortKey1(), "LeftGutterDefaultImage", payload.name));
						left.setWidth(payload.leftGroupWidth);
						ImageHolder right = new ImageHolder(
								AppMain.context, 
								loadImage(item.getSortKey2(), "RightGutterDefaultImage", payload.name));
						right.setWidth(payload.rightGroupWidth);
						Vector<FormTextView> textItems = new Vector<FormTextView>();
						String[] values = item.getValues();
						for (int k = 0; k < values.length; k++) {
							// Value k is styled by label k, so an item must not have more values
							// than there are labels.
							FormulaIndexedLabel indexedLabel = (FormulaIndexedLabel) payload.getLabels().get(k);
							FormTextView view = new FormTextView(AppMain.context);
		            		view.setText(values[k]);
		            		view.setLineNumber(indexedLabel.getLine());
		            		view.setColNumber(indexedLabel.getIndex());
		            		view.setPercentage(indexedLabel.getPercentage());
							view.applyControlStyle(payload, indexedLabel);
							view.gravity = view.getGravity();
							textItems.addElement(view);
						}
						arrangeGrid(textItems);
						// Action label and colors apply only to checkable lists that are not
						// multi-select.
						if (theState.actionable && !theState.multiSelect) {
							applyTagSettings(theState, payload);
						}
						ListRowView view = new ListRowView(AppMain.context, left, right, textItems, payload, theState);
						// The index passed here is the row's position within its own group, not
						// within the whole list.
						view.setIndex(j);
						theState.childViews.add(view);
						key++;
					}
	            }
			}
			aList.setAdapter(theState.adapter);
			// selectedIndex stays -1 when no row matched the selectedValue.
			aList.setSelection(theState.selectedIndex);
			aList.setTag(theState); //keep em in sync...
			host.setTag(theState); //keep em in sync...
			Services.logger.endProgress();
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			repository.addErrorLine(exception.getMessage());
			repository.addErrorLine(String.format("Problem processing LoadListView %s.", payload.name));
			repository.hasErrors = true;
			Services.logger.endProgress();
			return false;
		}
	}
	
	
	
	@Override
	protected boolean hasBorders() {
		return state.borders;
	}

	/**
	 * Load a gutter image, falling back to the control's default image entry
	 * when no image name is given.
	 *
	 * @param imageName
	 * @return
	 */
	private Bitmap loadImage(String imageName, String defaultImageName, String controlName) {
		String search = null;
		String controlContext = controlName + "." + defaultImageName;
		// An empty name falls back to the entry "<control>.<default>", for example
		// "List1.LeftGutterDefaultImage". That entry must exist in the current entry map.
		if (StringUtils.isEmpty(imageName)) {
            ClientSession repository = AppMain.appRepository;
            search = repository.clientState.handlers.get(controlContext).text;
		} else {
			search = imageName;
		}
		// The redx drawable is the fallback when the name cannot be resolved. host must be an
		// Activity for this cast.
		ResourceBitmapSource errorSource = new ResourceBitmapSource(
				R.drawable.redx, ((Activity) host).getResources());
		return host.getResourceProvider().resolveOrDefault(AppDefinition.unquote(search), errorSource);
	}
	
	/**
	 * Apply the action label and colors of the control to the list state.
	 *
	 * @param state
	 * @param payload
	 */
	private void applyTagSettings(PlotComponent state, ListViewControl payload) {
		// An empty action text is replaced in the model itself, so "Action" persists on later
		// loads.
		if (StringUtils.isEmpty(payload.actionText)) {
			payload.actionText = "Action";
		}
		state.actionText = AppDefinition.unquote(payload.actionText);
		// Foreground defaults to white and background to red when parsing fails.
		state.actionForegroundColor = ColorParser.parseColor(
				AppDefinition.unquote(payload.actionForeground), Color.WHITE);
		state.actionBackgroundColor = ColorParser.parseColor(
				AppDefinition.unquote(payload.actionBackground), Color.RED);
	}
	
	/**
	 * Re-order the given cells inside the container template by line and column
	 * indices.
	 *
	 * @param textItems
	 */
	private void arrangeGrid(Vector<FormTextView> textItems) {
		// line numbers are 1-based, column numbers 0-based
		FormTextView[][] snaps = new FormTextView[6][2];
		for (int i = 0; i < textItems.size(); i++) {
			FormTextView aView = textItems.elementAt(i);
			snaps[aView.getLineNumber() - 1][aView.getColNumber()] = aView;
		}
		textItems.removeAllElements();
		for (int i = 0; i < snaps.length; i++) {
			for (int j = 0; j < 2; j++) {
				FormTextView aView = snaps[i][j];
				if (aView == null) continue;
				textItems.addElement(aView);
			}
		}
	}

	@Override
	protected boolean applyBordersThickness(int theThickness) {
		state.adapter.setBorderThickness(theThickness, model, layout);
		state.strokeWidth = theThickness;
		return true;
	}
}
