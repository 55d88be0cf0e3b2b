/*
 * Shows a data source's results as a scrolling list of generated panels. loadDataSourceMapping
 * finds the data source, drops leading results for "startindex", and builds one panel per result
 * for each template node in objectList (buildRowPanels). It then runs applyLayout. buildRowPanels
 * refills rowPanels in place, and RowAdapter reads that same list, so a rebuild only needs
 * notifyDataSetChanged. "step" groups built panels into list items, and only the first panel of
 * each group is shown.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Point;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.util.StringUtils;
import com.obsavio.android.WireFragment;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.ConditionEvaluator;
import com.obsavio.android.core.NodeUtil;
import com.obsavio.android.core.PropertyManager;
import com.obsavio.android.core.RuntimeManager;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableView extends Container implements NodeCollector, PagedContainer {

    /**
     * Template nodes; each data result yields at most one panel per node, in the order nodes were
     * added.
     */
    private ArrayList<WireNode> objectList;
    private ListView listView;
    /**
     * Table-wide row height in pixels, set from "rowheight" in applyLayout; when nonzero it
     * overrides any per-node "height".
     */
    private int rowHeight = 0;
    /**
     * How many built panels one list item spans; getCount and getView both divide or multiply by
     * it.
     */
    private int	step	= 1;
    /**
     * Zero-based: a "startindex" of "3" gives 2, so two leading results are skipped.
     */
    private int startIndex = 0;
    private final RowAdapter adapter;
    private LruCache<Object, View> viewCache;

    public TableView(Context context) {
        super(context);
        setObjectList(new ArrayList<WireNode>());
        // The rowPanels field initializer runs before this body, so the adapter gets the live list
        // and must keep sharing it.
        adapter = new RowAdapter(this,rowPanels);
        viewCache = new LruCache<Object, View>(10);

    }

    private Point lastParentSize;

    /**
     * Set by applyLayout and dereferenced in buildRowPanels whenever a result has values, so
     * applyLayout must have gone past its size check once before a data load.
     */
    private PropertyManager rootPropertyManager = null;

    private List<RowHolder> rowPanels = new ArrayList<RowHolder>();

    /**
     * Panels come out in row-major order: with 3 results and 2 template nodes there are up to 6
     * panels, indexed row*2+node when every condition passes.
     */
    private void buildRowPanels() {
        try {
            Map<String, String> params = new HashMap<String, String>();
            RuntimeManager runtime = ApplicationContext.getInstance().getWire();
            rowPanels.clear();
            for (int iRow = 0; iRow < dataSet.getResultCount(); iRow++) {
                Map<String, String> rowValues =  dataSet.getValuesMap(iRow);
                for (final WireNode obj: objectList) {

                    PlacePanel row = new PlacePanel(WireFragment.currentActivity);
                    row.setName("Row for " + iRow);

                    Map<String, String> attr = obj.getAttributes();
                    if (rowValues != null) {
                        for (String param: attr.keySet()) {
                            String value = attr.get(param);
                            // Each attribute value is resolved against this result's column values
                            // before the class and condition are read.
                            attr.put(param, rootPropertyManager.resolveWithParams(value, this, rowValues));
                        }
                    }
                    String clazz = attr.get("class");
                    if (clazz != null) {
                        // A false condition adds no panel, which shifts every later panel index
                        // relative to the result index.
                        if (ConditionEvaluator.evaluate(attr)) {
                            row.setRootView(getRootView());
                            row.setAttributeManager(new AttributeManager(getRootView(),row));
                            row.setParent(this);
                            int rowHeightFromXML = rowHeight;
                            final String heightStr = attr
                                    .get("height");
                            // The table-wide height wins; otherwise a per-node "height" such as
                            // "48.7" is parsed, truncated to 48 and converted by
                            // DeviceMatcher.toPixels. An unparseable value keeps 0.
                            if (rowHeight == 0 && null != heightStr) {
                                try {
                                    rowHeightFromXML = DeviceMatcher
                                            .toPixels((int) Float
                                                    .parseFloat(heightStr));
                                } catch (NumberFormatException e) {
                                    Logger2.warn("TableView",
                                            "Invalid height on object: "
                                                    + heightStr);
                                }
                            }
                            // Zero height means the panel wraps its content.
                            if (rowHeightFromXML == 0) {
                                Logger2.verbose("TableView",
                                        "No height specified So using dynamic mode");
                                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                row.setLayoutParams(p);
                            } else {
                                Logger2.verbose("TableView",
                                        "height specified as %d",
                                        rowHeightFromXML);
                                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        rowHeightFromXML);
                                row.setLayoutParams(p);
                            }
                            row.setLayoutBuilt(true);
                            WireNode parsedNode = runtime.getWireParser().findClass(clazz);
                            NodeUtil.buildNodeList(runtime, getRootView(), row, parsedNode, attr);
                            // Runs refreshRows directly on this thread, so the panel's children
                            // are attached and laid out before it is stored.
                            new PostBuilder(row).refreshRows();
                            rowPanels.add(new RowHolder(row,parsedNode,attr));
                        }
                    }
                }
            }
            // The ListView re-queries getCount only after this notification.
            adapter.notifyDataSetChanged();
            return;
        } catch (Exception e) {
            Logger2.error("TableView","Exception %s in buildRowPanelsForListView",e);
            // Notifying on failure too lets the list show whatever panels were added before the
            // exception.
            adapter.notifyDataSetChanged();
            e.printStackTrace();
        }
    }

    /**
     * The first call only records the parent's size and returns false. Later calls compare width
     * and height with the last call and record the new size either way: 100x200 twice in a row
     * returns true.
     */
    private boolean isParentSizeUnchanged() {
        boolean ret = false;
        ViewGroup.LayoutParams lp = getParentContainer().getLayoutParams();
        if (lastParentSize == null) {
            lastParentSize = new Point(lp.width, lp.height);
            return false;
        }
        if (lp.height == lastParentSize.y && lp.width == lastParentSize.x) {
            ret = true;
        }
        lastParentSize = new Point(lp.width, lp.height);
        return ret;
    }

    /**
     * Only direct child containers of c are handed to the runtime for layout.
     */
    private void layoutChildContainers(Container c) {
        for (Container child :c.children) {
            ApplicationContext.getInstance().getWire().layoutContainers(child);
        }
    }

    @Override
    public void addNode(WireNode node) {
        // The node only affects panels built by the next buildRowPanels.
        objectList.add(node);
        adapter.notifyDataSetChanged();
        // The runtime reset happens only once this view already has layout params.
        if (getLayoutParams() != null) {
            ApplicationContext.getInstance().getWire().resetContainer(this);
        }
    }

    @Override
    public void addChild(Container c) {
        // DO Nothing
    }

    @Override
    public void applyAttributes(Map<String, String> attr) {
        // DO Nothing
    }

    @Override
    public void applyState() {
        if (getAttributeManager().hasAttribute("savedscrollitem")) {
            // Posting defers setSelection until after the current pass, when listView has been
            // created and the adapter is set.
            adapter.owner.post(new Runnable() {
                public void run() {
                    int item = getAttributeManager().getInt("savedscrollitem",TableView.this);
                    listView.setSelection(item);
                }
            });
        }
    }

    /**
     * Only the panel is kept; the node and attribute map are not stored.
     */
    private class RowHolder {

        private Container panel;

        public RowHolder(Container panel, WireNode node, Map<String, String> params) {
           this.panel = panel;
        }

        public Container getPanel() {
           return panel;
        }

    }

    /**
     * Moves a panel's child containers into that panel and lays each one out.
     */
    private class PostBuilder implements Runnable {

        private final Container target;

        PostBuilder(Container target) {
                this.target = target;
        }

        public void refreshRows() {
            try {
                Logger2.verbose("TableView","Refreshing  %s",target.getName());
                for (Container child : target.children) {
                    // Android's addView rejects a view that still has a parent, so each child is
                    // detached first.
                    ViewGroup parent = (ViewGroup) child.getParent();
                    if (parent != null) {
                        parent.removeView(child);
                    }
                    target.addView(child);
                    ApplicationContext.getInstance().getWire().layoutContainers(child);
                    ApplicationContext.getInstance().getWire().postProcessContainer(child);
                    // The logical parent is set after the view is attached and post-processed.
                    child.setParent(target);
                }
            } catch (Exception e) {
                Logger2.error("TableView","Exception in Refreshing  %s",target.getName());
                e.printStackTrace();
            }

        }

        @Override
        public void run() {
            Logger2.verbose("TableView","Running TableViewPostBuilder for  %s",target.getName());
            refreshRows();
        }

    }

    /**
     * Goes through each LinearLayout in the cache and lays out the child containers of every
     * Container it holds.
     */
    void layoutCachedRows() {
        if (viewCache == null) {
            return;
        }
        for (View child : viewCache.snapshot().values()) {
            if (child != null) {
                if (child instanceof LinearLayout) {
                    LinearLayout l = (LinearLayout) child;
                    for (int i = 0; i < l.getChildCount(); i++) {
                        View c = l.getChildAt(i);
                        if (c instanceof Container) {
                            layoutChildContainers((Container) c);
                        }
                    }
                }
            }
        }
    }

    public ArrayList<WireNode> getObjectList() {
        return objectList;
    }

    /**
     * Returns the one-based number of the last visible item, or 0 before the list exists.
     * setPageAnimated takes the same one-based numbering.
     */
    @Override
    public int getPage() {
        if (listView == null) {
            return 0;
        }
        return listView.getLastVisiblePosition() + 1;
    }

    @Override
    public void applyLayout() {
        super.applyLayout();
        if (listView == null) {
            // The ListView is created once and reused across layouts.
            listView = new ListView(WireFragment.currentActivity) {

                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    // When touch is disabled every touch event is intercepted here, so the row
                    // panels never receive it.
                    if (TableView.this.touchEnabled) {
                        return super.onInterceptTouchEvent(ev);
                    }
                    return true;
                }
            };
            listView.setAdapter(adapter);
            // Removing the divider lets rows sit flush against each other.
            listView.setDividerHeight(0);
            listView.setDivider(null);

        }
        // "step" is read before the size check, so it is refreshed even when the rest of the
        // layout is skipped.
        String strStep = getAttributeManager().getString("step",this);
        if (strStep != null && strStep.length() > 0) {
            step = Integer.valueOf(strStep);
        }
        // An unchanged parent size skips startindex, the list re-attach, rowheight, the property
        // manager and setLayoutBuilt.
        if (isParentSizeUnchanged()) {
            return;
        }
        String index = getAttributeManager().getString("startindex",this);
        if (!StringUtils.isEmpty(index)) {
            try {
                startIndex = Integer.parseInt(index) - 1;
            }catch (Exception ex){
                Logger2.error("TableView", ex, "Error in setting start Index");
            }
        }
        // The list takes this container's own layout width and height.
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        listView.getLayoutParams().height = getLayoutParams().height;
        listView.getLayoutParams().width = getLayoutParams().width;
        // Detached first so that addView can re-add it on every pass.
        ViewGroup parent = (ViewGroup) listView.getParent();
        if (parent != null) {
            parent.removeView(listView);
        }
        addView(listView);
        rowHeight = DeviceMatcher.toPixels(getAttributeManager().getInt("rowheight",this));

        rootPropertyManager = getRootView().getPropertyManager();
        layoutCachedRows();

        setLayoutBuilt(true);
    }

    @Override
    public void removeChild(Container container) {

    }

    @Override
    public List<Container> getChildList() {
        return null;
    }

    @Override
    public void onScrollEnded(int position) {
    }

    @Override
    public void scrollToOffset(int offset, boolean animated) {
    }

    private DataSource dataSet = null;
    @Override
    public void loadDataSourceMapping() {

        // The result count sizes the cache. startIndex here comes from an earlier applyLayout,
        // because applyLayout runs only after the rows are built.
        dataSet = getRootView().findDataSource(getDataSource());
        viewCache = new LruCache<Object, View>(dataSet.getResultCount() + 1);
        if (startIndex < dataSet.getResultCount()) {
            // The "removeindex" command is sent once per skipped position, and only when fewer
            // positions are skipped than there are results.
            for (int i = 0; i < startIndex; i++) {
                dataSet.accept("removeindex", "1");
            }
        }
        buildRowPanels();
        // Layout runs after the rows are built, so rootPropertyManager and rowHeight used by
        // buildRowPanels come from the previous layout pass.
        applyLayout();
        onDataSourceLoaded();

    }

    @Override
    public void onScrollPositionChanged(int position) {
    }

    /**
     * Converts the one-based page to a list position: page 1 scrolls to item 0.
     */
    @Override
    public void setPageAnimated(int page, boolean animated) {
        if (listView == null) {
            return;
        }
        if (animated) {
            listView.smoothScrollToPosition(page - 1);
        } else {
            listView.setSelection(page - 1);
        }
    }

    @Override
    public void setEnabled(boolean isEnable) {
        // The list is switched as well as the container, so it stops taking focus and input too.
        if (listView != null) {
            listView.setEnabled(isEnable);
            listView.setFocusable(isEnable);
            listView.setFocusableInTouchMode(isEnable);
        }
        super.setEnabled(isEnable);
    }

    void setObjectList(ArrayList<WireNode> objectList) {
        this.objectList = objectList;
    }

    /**
     * Exposes rowPanels grouped by step, reusing each panel's own view rather than inflating new
     * ones.
     */
    private class RowAdapter extends BaseAdapter {

        private List<RowHolder> rows = null;
        private final TableView owner;

        public RowAdapter(TableView owner, List<RowHolder> rows) {
            RuntimeManager runtime = ApplicationContext.getInstance().getWire();
            Map<String, String> params = new HashMap<String, String>();
            this.owner = owner;
            this.rows = rows;
        }

        @Override
        public int getCount() {
            // This is the ceiling of size/step: 7 panels with step 3 gives 7/3+1 = 3 items.
            int modeledSize = rows.size();
            if (modeledSize % step != 0) {
                return modeledSize / step + 1;
            } else {
                return modeledSize / step;
            }
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Item 2 with step 3 shows panel 6. The last item maps to (ceil(n/step)-1)*step, which
            // is always below n.
            position = position * step;
            Logger2.verbose("TableView","Returning row position #%d for tableview %s", position,
                    getPath());
            RowHolder holder = rows.get(position);
            ViewGroup cached = holder.getPanel();

            // Recycled views are always wrappers created here, which makes the cast below valid.
            if (convertView == null) {
                convertView = new LinearLayout(WireFragment.currentActivity);
                ((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
            }
            LinearLayout l = (LinearLayout) convertView;
            // The wrapper is emptied without requesting a layout pass before the panel is placed
            // in it.
            l.removeAllViewsInLayout();
            // A panel still attached to another wrapper stays there, and this item is returned
            // empty.
            if (cached.getParent() == null ) {
                l.addView(cached);
            }
            return convertView;
        }
    }



}
