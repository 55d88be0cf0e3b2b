/*
 * Builds a pager of place panels from a named data source. Each result row, read at intervals of
 * the step value, is matched against the nodes gathered through addNode, and every node whose
 * resolved attributes pass the condition check becomes a PlacePanel in children.
 * loadDataSourceMapping is the entry point. It guards with the loading flag, builds panels inside
 * a threaded WireTask and, on the result, lays the list out and queues the onload actions that
 * clear loading. Each panel is laid out by a LayoutTask on the render queue and sized to the list
 * along its orientation. Setting datasource moves the listener from the old source to the new one.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obsavio.android.WireFragment;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.ConditionEvaluator;
import com.obsavio.android.core.LayoutBuilderTask;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.core.NodeUtil;
import com.obsavio.android.core.RuntimeManager;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.core.WireTask;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.properties.BooleanProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataListContainer extends Pager implements NodeCollector{
	
	/**
	 * The runtime's wire; every panel layout and row-layout callback is queued on it.
	 */
	private RuntimeManager renderQueue;
	/**
	 * Rows advanced per loop step, and the divisor for the placeholder count, so it must be
	 * positive; it is 1 unless the step attribute sets it.
	 */
	private int batchSize;
	/**
	 * Created in buildPanelsFromRows with twice the row count as its capacity; it holds panels by
	 * name only when cachepanels is set.
	 */
	private LruCache<Object, Container> panelCache;
	/**
	 * True from the start of a load until the onload actions run or the load ends early; a load
	 * requested while it is true is retried later.
	 */
	private boolean loading;

	/**
	 * Template nodes in the order they were added; every row is tested against each one.
	 */
	private ArrayList<WireNode> nodes;
	
	public DataListContainer(Context context) {
		super(context);
		
		renderQueue = ApplicationContext.getInstance().getWire();
		batchSize = 1;

		new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(getWireGestureDetector().onTouchEvent(event)) {
					return true;
				} else if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					snapToNearestPage();
					return true;
				}
				
				return false;
			}
		};

		loading = false;
		nodes = new ArrayList<WireNode>();
	}
	
	/**
	 * Re-adds every non-null child to the linear layout in order, first detaching it from any old
	 * parent because a view can have only one parent. A panel still flagged for a build is laid
	 * out once, and its flag is cleared so later passes only re-attach it.
	 */
	@Override
	protected void layoutPlacePanels(){
		getLinearLayout().removeAllViews();
		
		for(int i=0; i<children.size();i++){
			PlacePanel panel = (PlacePanel)children.get(i);
			if(panel != null){
				ViewGroup parent = (ViewGroup)panel.getParent();
				if(parent != null){
					parent.removeView(panel);
				}
				getLinearLayout().addView(panel);
				if(panel.needsBuildLayout()){
					panel.setNeedsBuildLayout(false);
					layoutPlacePanel(i, panel);
				}
			}
		}
	}
	
	/**
	 * Left empty: panels come from data rows in buildPanelsFromRows, not from here.
	 */
	@Override
	protected void buildPlacePanels(){
	}
	
	@Override
	public String getAttributeValue(String name) {
		// For datasource, an unknown value falls back to the data source name; for any other
		// unknown name it falls back to an empty string.
		String result = super.getAttributeValue(name);
		if (result != null){
			return result;
		} else if (name.equals("datasource")) {
			return getDataSource();
		} else {
			return "";
		}
	}
	
	@Override
	public void applyAttributes() {
		// Errors from the Pager's build are logged rather than thrown, so the list's own
		// properties below still get registered.
		try{
			super.applyAttributes();
		} catch(Exception e){
			Logger2.error("List", e, "There was an error building panels for list %s: %s.", getPath(), e.getMessage());
		}

		// Reset on each call so that a step attribute which is now absent or empty falls back to
		// 1.
		batchSize = 1;
		
		propertyManager.addProperty(new StringProperty("datasource", Property.Access.ReadWrite));
		propertyManager.addProperty(new BooleanProperty("cachepanels", Property.Access.ReadOnly, false));
		
		String stepValue = getAttributeManager().getString("step", this);
		if (stepValue != null && stepValue.length() > 0) {
			// Integer.valueOf throws NumberFormatException on non-numeric step text.
			batchSize = Integer.valueOf(stepValue);
		}
	}

	/**
	 * Checks that the list names a data source and that it exists.
	 */
	private void checkDataSource(DataSource ds) {

		// Both failures throw, so buildPanelsFromRows never reaches ds.getResultCount() with a
		// missing source.
		if (getDataSource() == null) {
			Logger2.info("Praveen", "List " + getName() + " has no datasource specified.");
			throw new RuntimeException("List " + getName() + " has no datasource specified.");
		} else if (ds == null) {
			Logger2.info("Praveen", "List " + getName() + " specifies datasource " + getDataSource()
					+ " which does not exist.");
			throw new RuntimeException("List " + getName() + " specifies datasource " + getDataSource()
					+ " which does not exist.");
		}

	}

	/**
	 * Fills children with empty place panels up to pageCount.
	 *
	 * @param pageCount
	 *            The number of pages in this pager.
	 */
	private void fillPlaceholderPanels(int pageCount) {
		// Adds panels only until the size reaches pageCount and never removes any. Each
		// placeholder is bound to rootView and parented to this list.
		while (children.size() < pageCount) {
			Container placePanel = new PlacePanel(WireFragment.getCurrentActivity());
			placePanel.setAttributeManager(new AttributeManager(rootView, placePanel));
			placePanel.setParent(this);
			children.add(placePanel);
		}
	}

	@Override
	protected int getPageCount() {
		DataSource ds = getRootView().findDataSource(getDataSource());

		// A name that finds no source gives zero pages instead of an error.
		return ds == null ? 0 : ds.getResultCount();
	}
	
	/**
	 * Build the layout of the container and all its children.
	 */
	@Override
	public void applyLayout() {
		Logger2.info("Praveen", "Laying out list with name " + getName() + " and data source "
				+ getDataSource() + "With records " + getPageCount());
		
		super.applyLayout();
	}
	
	/**
	 * Pairs a template node with its attributes after the row's values have been resolved into
	 * them.
	 */
	private static class NodeRow{

		WireNode node;
		Map<String, String> attributes;

		public NodeRow(WireNode node, Map<String, String> attributes) {
			this.node = node;
			this.attributes = attributes;
		}
	}

	/**
	 * Update the list according to the data source
	 **/
	@Override
	public void loadDataSourceMapping() {
		// A second request while a build is running does not start another build; it comes back
		// after a delay and checks again.
		if (loading) { 
			Logger2.info("Praveen", "List " + getName() + " is already building ...so wait");
			retryLoadLater();
		} else { 
			loading = true;
			setFirstRun(true);
			// With sticky set, the data change is announced before the rebuild starts.
			if (getAttributeManager().getBoolean("sticky", this)) {
				onDataChangedNotify(); 
			}
			rebuildFromDataSource();
		}
	}

	/**
	 * Retries loading the list after a short delay.
	 */
	private void retryLoadLater() {
		// The 200 ms sleep runs in doWork, and loadDataSourceMapping is called again from
		// onTaskResult, so retries repeat every 200 ms while loading stays true.
		new WireTask<Void, Void, Void>() {
			
			@Override
			protected Void doWork(Void... params) {
				SystemClock.sleep(200);
				return null;
			}

			@Override
			protected void onTaskResult(Void result) {
				loadDataSourceMapping();
			}
		}.execThreaded(new Void[] { null });
		
	}

	/**
	 * Sets up data source query callback
	 */
	private void rebuildFromDataSource() {
		new WireTask<Void, Void, Void>() {

			@Override
			protected Void doWork(Void... params) {
				Logger2.info("Praveen", "Executing Query Complete Task for List " + getName());
				Logger2.info("Praveen", "DataSource result for List " + getName() + " is " + getPageCount());
				
				// Panels are built in doWork; layout happens only in onTaskResult below.
				buildPanelsFromRows();
				return null;
			}

			@Override
			protected void onTaskResult(Void aVoid) {
				Logger2.info("Praveen", "Executing doAfter for List " + getName());
				// Without layout params the list has no size yet. The panels stay built but not
				// laid out, and loading is cleared so a later load can run.
				if (getLayoutParams() == null) {
					Logger2.info("Praveen", "Retuning since getLayoutParams is null ");
					loading = false;
                    return;
                }

				// Marks the whole subtree unbuilt so that applyLayout lays it out again.
				ApplicationContext.getInstance().getWire().setLayoutBuiltRecursive(DataListContainer.this, false);
				// An IncludeException ends this load without running the onload actions, and
				// loading is cleared so another load can start.
				try {
					applyLayout();
				} catch (IncludeException e) {
					loading = false;
					return;
				}
				
				
				// The onload actions are queued behind the layout callbacks, and loading is
				// cleared only when they run.
				ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(DataListContainer.this) {

					@Override
					public void execute() {
						Logger2.verbose("List", "List running `onload` actions: %s.",
								DataListContainer.this);
						DataListContainer.this.runLoadCompleteAction();

						loading = false;
					}

					@Override
					public String toString() {
						return String.format("List: runOnLoadCompleteAction: %s",
								DataListContainer.this.getPath());
					}

				});
			}

		}.execThreaded(new Void[] {null});
	}
    
	/**
	 * Rebuilds the place panels from the rows of the current data source,
	 * stepping through the rows by the list's step value.
	 */
	protected void buildPanelsFromRows() {
		DataSource ds = getRootView().findDataSource(getDataSource());

		checkDataSource(ds);

		if (children == null) {
			children = new ArrayList<Container>();
		}

		int rowCount = ds.getResultCount();

		// With zero rows this returns early only when there is no cache yet, which leaves children
		// untouched. Once a cache exists, zero rows go on and empty children.
		if (panelCache == null || panelCache.maxSize() < rowCount) {
			if (rowCount == 0) {
				Logger2.info("Praveen", "Not building PlacePanels as result count is zero for List " + getName());
				return;
			}
			
			// Capacity is twice the rows, e.g. 50 rows give a cache of 100 panels.
			panelCache = new LruCache<Object, Container>(rowCount * 2);
		}
		
		synchronized (children) {
			// Empties children, then refills them with one placeholder per row read. The loop below
			// replaces placeholders by index and appends only past the end.
			children.removeAll(children);

			int panelIndex = 0;
			int slotIndex = 0;
			int totalRows = 0;
			// Placeholder count is rows divided by step, rounded up: 10 rows with step 3 give (10
			// + 2) / 3 = 4.
			fillPlaceholderPanels((rowCount + batchSize - 1) / batchSize);

			while(totalRows < rowCount) {

				try {
					// Reads the row at totalRows; with a step above 1, the rows in between are
					// never read.
					Map<String, String> mapValues = ds.getValuesMap(totalRows);
					List<NodeRow> rows = buildRows(mapValues);

					for (NodeRow row : rows) {
						// The name is the row index and panelIndex, e.g. "3:0". panelIndex is
						// taken before it advances and is never reset, so later rows carry on its
						// count.
						String name = (totalRows) + ":" + String.valueOf(panelIndex);

						// Returns null when the data source can no longer be found; that null is
						// still stored in children.
						Container pp = createPlacePanel(name, row);

						//If there are more than one nodes per row then page or place panel
						//would by more by 1.
						if (rows.size() > 1)
							panelIndex ++;
                       
						if (getLayoutParams() != null) {
							
							// Each panel takes the next slot. With step 1, row 0 with two panels
							// fills slots 0 and 1, and row 1 with one panel goes to slot 2.
							layoutPlacePanel(slotIndex, pp);
						}

						if (children.size() <= slotIndex) {
							addChildContainer(pp);
						} else {
							children.set(slotIndex, pp);
						}
						slotIndex++;
						
					}
                
				} catch (WireParseException exc) {
					// A parse error is logged and shown, and the rest of that row's panels are
					// skipped; later rows are still read.
					Logger2.error("List", exc, exc.getMessage());
					((WireFragment)WireFragment.getInstance()).showWireError(exc);
				}

				totalRows += batchSize;
				
			}
		}
	}
    

	/**
	 * Returns one row per passing node, in node order; the list is empty when no node passes.
	 */
	private List<NodeRow> buildRows(Map<String, String> mapValues) {

		List<NodeRow> rows = new ArrayList<NodeRow>();

		for (WireNode node : nodes) {

			Map<String, String> copiedMap = resolveNodeAttributes(node, mapValues);

			// Only nodes whose resolved attributes pass the condition check get a row.
			if (ConditionEvaluator.evaluate(copiedMap)){
				NodeRow row = new NodeRow(node, copiedMap);
				rows.add(row);
			}

		}

		return rows;

	}

	/**
	 * Create a new child for the list.
	 * 
	 * @param newChildName suffix of the new panel's name
	 * @param row node and resolved attributes the panel is built from
	 * @return the new panel, or null if the data source cannot be found
	 * @throws WireParseException if the node has no class name
	 */
	@SuppressWarnings("deprecation")
	private Container createPlacePanel(String newChildName, NodeRow row) throws WireParseException {
		Logger2.info("List", "Create Place Panel for list " + this + "called for Row " + newChildName);
		
		PlacePanel placePanel = new PlacePanel(WireFragment.currentActivity);
		initPanel(placePanel, newChildName);

		DataSource ds = getRootView().findDataSource(getDataSource());
		if (ds == null) {
			Logger2.error("List", "Error finding datasource %s.", getDataSource());
			return null;
		}
		
		// cachepanels is registered with a default of false in applyAttributes.
		boolean shouldCache = propertyManager.getBoolean("cachepanels");
		
		applyNodeAttributes(row.node, row.attributes, placePanel);

		// Set after the subtree is built, and the same as the name given in initPanel.
		placePanel.getAttributeManager().setAttribute("name", "placepanel" + newChildName);
		Logger2.debug("List", "Created placepanel with %d children: %s.", nodes.size(), placePanel);

		// panelCache is always created in buildPanelsFromRows before any panel is built.
		if (shouldCache) {
			panelCache.put(newChildName, placePanel);
		}

		return placePanel;
    }

	/**
	 * Binds the panel to this list's root view, gives it this list as parent and names it, e.g.
	 * "placepanel3:0" for the suffix "3:0".
	 */
	private void initPanel(PlacePanel placePanel, String newChildName) {
		placePanel.setRootView(getRootView());
		placePanel.setAttributeManager(new AttributeManager(getRootView(), placePanel));
		placePanel.setParent(this);
		placePanel.setName("placepanel" + newChildName);
	}
    
    /**
     * Looks up the node's class in the wire parser and builds the panel's subtree from it, using
     * the row's resolved attributes.
     */
    private void applyNodeAttributes(WireNode node, Map<String, String> copiedMap,  Container placePanel) throws WireParseException {
		String parentWireClass = node.getAttribute("class");
		if (parentWireClass == null) {
			throw new WireParseException("Error building list item due to a null class name in object "
					+ node.getAttribute("name"));
		}

		WireNode classNode = getRootView().getWireParser().findClass(parentWireClass);
		NodeUtil.buildNodeList(renderQueue, getRootView(), placePanel, classNode, copiedMap);
	}

    /**
     * Each attribute value is passed through resolveWithParams with the row's values. With null
     * row values the node's attributes are returned unresolved.
     */
    private Map<String, String> resolveNodeAttributes(WireNode node, Map<String, String> mapValues) {

   		Map<String, String> map = node.getAttributes();
   		if (mapValues != null) {

   			for (String key : map.keySet()) {

   				String raw = map.get(key);
   				String resolved = getRootView().getPropertyManager().resolveWithParams(raw, this, mapValues);
   				map.put(key, resolved);

   			}
   		}

   		return map;

   	}
    
    /**
	 * Layouts up place panel.
	 * 
	 * @param index
	 * @param placePanel
	 */
	protected void layoutPlacePanel(int index, Container placePanel) {

		// Runs later on the render queue, so the panel's root view, attribute manager and parent
		// are set again when the task runs.
		renderQueue.queueCallback(new LayoutTask(placePanel) {

			@Override
			public void execute() {

				placePanel.setRootView(getRootView());
				placePanel.setAttributeManager(new AttributeManager(DataListContainer.this.rootView, placePanel));
				placePanel.setParent(DataListContainer.this);
				
				try {
					placePanel.applyLayout();
				} catch (IncludeException e1) {
					Logger2.warn("List", e1.getMessage());
				}

				// The MATCH_PARENT values are replaced right after with the list's exact width and
				// height.
				placePanel.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				placePanel.getLayoutParams().width = getLayoutParams().width;
				placePanel.getLayoutParams().height = getLayoutParams().height;
				
				
				
				placePanel.setRootView(getRootView());
				
				// A vertical list fits height at full width; otherwise the panel fits width at full
				// height.
				if (LinearLayout.VERTICAL == getOrientation()) {
					placePanel.setFitHeight(true);
					placePanel.getAttributeManager().setAttribute("fitheight", "yes");
					placePanel.getAttributeManager().setAttribute("width", "100%");
					
				} else { 
					placePanel.setFitWidth(true);
					placePanel.getAttributeManager().setAttribute("fitwidth", "yes");
					placePanel.getAttributeManager().setAttribute("height", "100%");
					
				}

				placePanel.setClip(true);
				
				// The panel is marked built before its rows are arranged and it is scheduled for
				// layout.
				placePanel.setLayoutBuilt(true);
				DataListContainer.this.applyRowLayout(placePanel);
				renderQueue.scheduleLayout(placePanel);
				applyState();
				
			}

			public String toString() {
				return String.format("List: layoutPlacePanel: %s", placePanel.getPath());
			}

		});

	}
	
	@Override
	protected void runLoadCompleteAction() {
		super.runLoadCompleteAction();
		
		restoreScrollPosition();
	}

	/**
	 * There are two cases. If the panel's first child is a LinearLayout, every child container is
	 * moved into it and sized from its width and height attributes, and its own children are
	 * queued for layout. Otherwise each child is scheduled, and once the child is built its
	 * callback grows the panel.
	 */
	private void applyRowLayout(Container placePanel) {
		if(placePanel.getChildCount() > 0 && placePanel.getChildAt(0) instanceof LinearLayout){
			
			LinearLayout linearLayout = (LinearLayout) placePanel.getChildAt(0);
			
			linearLayout.removeAllViews();
			
			for (Container child: placePanel.getChildrenArray()){
				if(child.getParent() != null){
					ViewGroup vg = (ViewGroup) child.getParent();
					vg.removeView(child);
				}
				
				linearLayout.addView(child);
				
				int width = parseXValue(child.getAttributeManager().getString("width", child));
				int height = parseYValue(child.getAttributeManager().getString("height", child));
				child.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				for(Container panelDetailFleet : child.getChildrenArray()){
					renderQueue.queueLayout(panelDetailFleet);
				}
			}
			
			sizeLinearLayout(linearLayout);
			sizeContainer(placePanel);
		}else{
			//It is just a simple container
			List<Container> childrenArray = placePanel.children;
			if(childrenArray != null){
				for(final Container child: childrenArray){
					renderQueue.scheduleActions(child);
					renderQueue.queueCallback(new LayoutBuilderTask(child, new Runnable() {
						
						@Override
						public void run() {
							// The panel only grows: each side keeps the larger of its own size and
							// the child's size.
							placePanel.getLayoutParams().height = Math.max(placePanel.getLayoutParams().height, child.getLayoutParams().height);
							placePanel.getLayoutParams().width = Math.max(placePanel.getLayoutParams().width, child.getLayoutParams().width);
							
							placePanel.setLayoutBuilt(true);
							ApplicationContext.getInstance().getWire().postProcessContainer(child);
						}
					}));
				}
			}
		}
		
		
	}

	/**
	 * Matches the list on the cross axis: a vertical layout copies width, any other copies height.
	 */
	private void sizeLinearLayout(LinearLayout linearLayout) {
		// Matches the list on the cross axis, using the layout's own orientation: width for
		// vertical, height for any other.
		if(linearLayout.getOrientation() == LinearLayout.VERTICAL){
			linearLayout.getLayoutParams().width = getLayoutParams().width;
		}else{
			linearLayout.getLayoutParams().height = getLayoutParams().height;
		}
		
	}
	
	/**
	 * Uses the same axis rule as layoutPlacePanel: full width with fit height for a vertical list,
	 * otherwise full height with fit width.
	 */
	private void sizeContainer(Container p){
			if (LinearLayout.VERTICAL == getOrientation()) {
				p.getAttributeManager().setAttribute("width", "100%");
				p.setFitHeight(true);
				
			} else { 
				p.getAttributeManager().setAttribute("height", "100%");
				p.setFitWidth(true);
			}
	}

	@Override
	public void applyState(){
		super.applyState();
	}
	
	@Override
	public void scrollToOffset(int offset, boolean smooth) {
	}
	
	@Override
	public void onDeviceRotate() {
		// Sticky lists announce the data change before the Pager handles rotation.
		if (getAttributeManager().getBoolean("sticky", this)) {
			onDataChangedNotify();
		}
		super.onDeviceRotate();
	}
	
	/**
	 * The listener is removed before the name changes, because the lookup uses the current name.
	 * A list with no data source before has no listener to remove, and a name that finds no data
	 * source gets none added.
	 */
	private void switchDataSource(String name, String value) {
		// Listeners are keyed with 0 here; the new source is refreshed right after the listener is
		// added.
		DataSource currentDataSource = getRootView().findDataSource(getDataSource());
		if (currentDataSource != null)
			currentDataSource.removeListener(0, this);
		super.accept(name, value);
		
		setDataSource(value);
		getAttributeManager().setAttribute(name, value);
		
		DataSource newDataSource = getRootView().findDataSource(getDataSource());
		
		if (newDataSource != null) {
			newDataSource.addListener(0, this);
			newDataSource.refresh();
		}
	}
	
	@Override
	public void accept(String name, String value) {
		// Only datasource is handled here, and switchDataSource still passes it on to
		// super.accept.
		if (name.equals("datasource")) {
			switchDataSource(name, value);
		} else {
			super.accept(name, value);
		}
	}

	@Override
	public void buildDependents(Container container) {
	}
	
	@Override
	public void applyAttributes(Map<String, String> pattrs) {
	}

	@Override
	public void addNode(WireNode node) {
		// Nodes are only ever added. A node added twice yields two panels for each row it passes.
		nodes.add(node);
	}

}
