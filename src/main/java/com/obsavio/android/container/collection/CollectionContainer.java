/*
 * Turns the child template nodes into groups, builds one element per group, and lays the built
 * elements out page by page inside a scroll view. applyAttributes registers the properties and
 * forms the groups: each template is expanded once per data-source row, or, without a data source,
 * each template is its own group. syncElements then builds the elements. applyLayout creates the
 * page holder, the first page and the scroll view, then starts placeNextElement. Elements report
 * back through addElement, which advances elementIndex and opens a new page when needed, so
 * applyLayout must follow applyAttributes.
 */
package com.obsavio.android.container.collection;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.NodeCollector;
import com.obsavio.android.container.PagedContainer;
import com.obsavio.android.container.StyledPanel;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.ConditionEvaluator;
import com.obsavio.android.core.LayoutBuilderTask;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.core.NodeBuildTask;
import com.obsavio.android.core.NodeListBuilder;
import com.obsavio.android.core.ParamUtil;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.core.RuntimeManager;
import com.obsavio.android.core.WireTask;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.properties.BooleanProperty;
import com.obsavio.android.properties.IntegerProperty;
import com.obsavio.android.properties.ListValidatedProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.WireHorizontalScrollView;
import com.obsavio.android.util.WireVerticalScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds one CollectionElement per group of template nodes and places the built elements, in
 * order, onto CollectionPages stacked inside a scroll view. A new page is opened when the current
 * one has no room. The Container child-list methods below do nothing; pages are attached through
 * addChildContainer.
 */
public class CollectionContainer extends Container implements NodeCollector, PagedContainer
{

    /**
     * Every template node received through addNode, in arrival order. Both group loaders read it,
     * and nothing here clears it, so each data-source load expands all of them again.
     */
    private final ArrayList<WireNode> objects = new ArrayList<>();

    /**
     * One node list per element to build, where index i pairs with index i of elements. The
     * data-source loader replaces the whole list, while the template loader and addNode append to
     * it.
     */
    private List<List<WireNode>> objectGroups = new ArrayList<>();

    /**
     * Set in applyAttributes from whether the datasource property is non-empty, and false before
     * then. While true, addNode only records the node and leaves grouping to the data-source load.
     */
    private boolean hasDataSource;

    /**
     * Pages in creation order. Its size gives the next page name (page0, page1, ...) and its last
     * entry is the page a new one is anchored below or right of.
     */
    private List<CollectionPage> pages = new ArrayList<>();

    /**
     * The page addElement fills; it is replaced by a fresh page when an element does not fit.
     */
    private CollectionPage currentPage;

    /**
     * Null until syncElements first runs.
     */
    private List<CollectionElement> elements;
    /**
     * A horizontal or vertical scroll view chosen by orientation, made once in applyLayout and
     * holding pageContainer.
     */
    private FrameLayout scrollView;
    /**
     * Index in elements of the element being placed. Each applyLayout resets it to 0, and
     * placeNextElement and addElement move it forward.
     */
    private int elementIndex;
    /**
     * Set from the orientation property; it chooses the scroll view type and which page dimension
     * is always bounded.
     */
    private Orientation orientation;
    /**
     * Panel inside the scroll view that holds the page views.
     */
    private StyledPanel pageContainer;
    /**
     * Set only while applyLayout runs. A nested applyLayout is re-queued and
     * loadDataSourceMapping is deferred.
     */
    private boolean building = false;

    /**
     * Values of the layout property, which createPage maps to the algorithm names
     * FillAlgorithm.create looks up.
     */
    private enum LayoutType {Rows, Columns, Flow}

    private enum LoadType {OnDemand, Automatic}

    private enum Alignment {Left, Center, Right}

    private enum VerticalAlignment {Top, Center, Bottom}

    private enum Justify {Left, Center, Right, Justified}

    private enum VerticalJustify {Top, Center, Bottom, Justified}

    /**
     * CollectionPage's constructor takes this type, so it is package-visible rather than private.
     */
    enum Orientation {Vertical, Horizontal}

    public CollectionContainer(Context context)
    {
        super(context);
    }

    /**
     * Child containers are not kept through this list API. Pages are attached by addChildContainer
     * in addPage, and elements by the page's own addChildContainer.
     */
    @Override
    public void addChild(Container child)
    {
    }

    /**
     * Returns null rather than an empty list, so callers must handle null.
     */
    @Override
    public List<Container> getChildList()
    {
        return null;
    }

    @Override
    public void removeChild(Container child)
    {
    }

    @Override
    public void onScrollEnded(int position)
    {
    }

    @Override
    public void scrollToOffset(int offset, boolean animated)
    {
    }

    /**
     * Reconciles elements with objectGroups index by index. An element whose object list equals
     * the group at the same index is kept. At the first mismatch, that element and all after it
     * are detached, and a new element is built for every remaining group. For example, groups
     * [A],[B],[C] against elements for [A],[X] keeps element0, drops element1, and builds elements
     * for [B] and [C].
     */
    private void syncElements()
    {

        RuntimeManager runtime = ApplicationContext.getInstance().getWire();

        if (elements == null)
        {
            elements = new ArrayList<>();
        }

        for (int i = 0; i < objectGroups.size(); i++)
        {
            List<WireNode> group = objectGroups.get(i);
            // List.equals compares the two lists member by member using WireNode.equals.
            if (elements.size() >= i + 1 && elements.get(i).getObjectList().equals(group))
            {
                continue;
            }
            else
            {
                if (elements.size() > i)
                {
                    // After one mismatch every later element is discarded, so all elements from
                    // index i onward are rebuilt from the current groups.
                    while (elements.size() > i)
                    {
                        detachElement(elements.remove(i));
                    }
                }
            }

            // Names follow the group index, e.g. element2 for the group at index 2.
            CollectionElement bg = createElement(i);

            bg.setObjectList(group);
            elements.add(bg);

            for (WireNode node : group)
            {
                // A node whose class attribute names a class the parser knows is built from that
                // class definition with the node's attributes. Otherwise the node itself is built
                // as a node list.
                String className = node.getAttribute("class");
                WireNode inflated = getRootView().getWireParser().findClass(className);
                if (inflated != null)
                {
                    WireTask<WireNode, Void, Void> nodeBuilder = new NodeBuildTask(runtime, getRootView(), bg, node
                            .getAttributes());
                    // Each build is started threaded and then awaited, so the builds run one after
                    // another and syncElements returns only when all of them are done.
                    nodeBuilder.execThreaded(inflated);
                    nodeBuilder.awaitCompletion();
                }
                else
                {
                    WireTask<WireNode, Void, Container> nodeBuilder = new NodeListBuilder(runtime, getRootView(), bg, node
                            .getAttributes());
                    nodeBuilder.execThreaded(node);
                    nodeBuilder.awaitCompletion();
                }


            }
        }

        // Trims elements left over when there are now fewer groups; e.g. 5 elements and 3 groups
        // removes the last element twice.
        while (elements.size() > objectGroups.size())
        {
            detachElement(elements.remove(elements.size() - 1));
        }
    }

    /**
     * Only a Container parent is told to remove the element; otherwise the element is simply
     * dropped from the list by the caller.
     */
    private void detachElement(CollectionElement element)
    {
        if (element.getParent() instanceof Container)
        {
            ((Container) element.getParent()).removeChildContainer(element);
        }
    }

    /**
     * Rebuilds objectGroups from scratch with one group per result row. Each group holds a copy of
     * every template whose attributes have that row's values substituted. For example, 3 rows and
     * 2 templates give 3 groups of up to 2 copies each.
     */
    private void loadGroupsFromDataSource()
    {
        DataSource source = getRootView().findDataSource(propertyManager.getString("datasource"));

        // A missing data source is logged and leaves the previous objectGroups in place.
        if (source == null)
        {
            Logger2
                    .error("Collection", "Couldn't find datasource `%s` for collection `%s`.", propertyManager.getString
                            ("datasource"), getPath());
            return;
        }

        objectGroups = new ArrayList<>();
        for (int i = 0; i < source.getResultCount(); i++)
        {
            Map<String, String> attribs = source.getProvider().getValuesMap(i);
            List<WireNode> group = new ArrayList<>();

            for (WireNode node : objects)
            {
                Map<String, String> newattrs = ParamUtil.resolveParams(node.getAttributes(), attribs);
                // Copying leaves the template in objects unresolved, so a later load can
                // substitute values into it again.
                WireNode newnode = new WireNode(node);
                newnode.setAttributes(newattrs);

                // The condition is the resolved copy's own lhs, rhs and operator; a node lacking
                // any of them always passes. A row whose nodes all fail still adds an empty
                // group and so still gets an element.
                if (ConditionEvaluator.evaluate(newattrs))
                {
                    group.add(newnode);
                }
            }
            objectGroups.add(group);
        }
    }

    /**
     * Appends one single-node group per template node without clearing objectGroups first.
     */
    private void loadGroupsFromTemplates()
    {
        for (WireNode node : objects)
        {
            List<WireNode> group = new ArrayList<>();
            group.add(node);
            objectGroups.add(group);
        }
    }

    /**
     * Walks elements one at a time. If the current element's children are all built, it advances
     * elementIndex, then either runs onloadcomplete after the last element or queues itself for
     * the next one. Otherwise it schedules each unbuilt child and queues a LayoutBuilderTask for
     * it, and placement goes on later through addElement.
     */
    private void placeNextElement()
    {
        final Container element = elements.get(elementIndex);
        if (element.allChildrenBuilt())
        {
            elementIndex++;
            if (elementIndex >= elements.size())
            {
                runOnLoadComplete();
            }
            else
            {
                // Queued through the runtime instead of called directly, so each step runs as a
                // separate callback.
                ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(null)
                {
                    @Override
                    protected void execute()
                    {
                        placeNextElement();
                    }
                });
            }
        }
        else
        {
            for (final Container child : element.getChildrenArray())
            {
                if (!child.isLayoutBuilt())
                {
                    //at least one child is not built yet, so hand off these children to runtime and come back later
                    ApplicationContext.getInstance().getWire().scheduleActions(child);

                    //This builds the layout and then reports back for post processing.
                    ApplicationContext.getInstance().getWire().queueCallback(new LayoutBuilderTask(child, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Grows the element to at least the child's size. WRAP_CONTENT is
                            // negative, so the first child's size replaces it. For example, a
                            // 120x40 child gives 120x40, and a later 80x60 child makes it 120x60.
                            element.getLayoutParams().height = Math
                                    .max(element.getLayoutParams().height, child.getLayoutParams().height);
                            element.getLayoutParams().width = Math
                                    .max(element.getLayoutParams().width, child.getLayoutParams().width);

                            element.setLayoutBuilt(true);
                            ApplicationContext.getInstance().getWire().postProcessContainer(child);
                        }
                    }));
                }
            }
        }
    }

    /**
     * Makes a page bounded by orientation. Vertical pages cap the width at this collection's
     * width, cap the height only when paginate is set, and sit below the previous page. Horizontal
     * pages swap the two dimensions and sit to the right of the previous page.
     */
    private CollectionPage createPage()
    {
        CollectionPage page = new CollectionPage(WireFragment.getCurrentActivity(), orientation);
        page.setName("page" + pages.size());
        page.setAttributeManager(new AttributeManager(getRootView(), page));
        page.setCanBuildBeforeParents(true);
        LayoutType lt = (LayoutType) propertyManager.getObject("layout");
        switch (lt)
        {
            case Rows:
                page.setLayoutAlgorithm("rows");
                break;
            case Columns:
                page.setLayoutAlgorithm("columns");
                break;
            case Flow:
                page.setLayoutAlgorithm("flow");
                break;
            default:
                page.setLayoutAlgorithm("rows");
                break;
        }
        if (Orientation.Vertical.equals(orientation))
        {
            page.setMaxWidth(getLayoutParams().width);
            // Without paginate the page keeps its default maximum height of Integer.MAX_VALUE, so
            // height puts no bound on it.
            if (propertyManager.getBoolean("paginate"))
            {
                page.setMaxHeight(getLayoutParams().height);
            }
            if (!pages.isEmpty())
            {
                page.accept("bottomof", pages.get(pages.size() - 1).getName());
            }
        }
        else
        {
            page.setMaxHeight(getLayoutParams().height);
            if (propertyManager.getBoolean("paginate"))
            {
                page.setMaxWidth(getLayoutParams().width);
            }
            if (!pages.isEmpty())
            {
                page.accept("rightof", pages.get(pages.size() - 1).getName());
            }
        }
        // Runs the algorithm's layout with the maxima just set, so it must come after setMaxWidth
        // and setMaxHeight for hasRoomFor to use them.
        page.layoutFillAlgorithm();
        return page;
    }

    /**
     * Runs the onloadcomplete action with this collection as its source when the action is set and
     * non-empty. Any exception the action throws is logged, not rethrown.
     */
    private void runOnLoadComplete()
    {
        if (propertyManager.containsKey("onloadcomplete"))
        {
            String action = propertyManager.getString("onloadcomplete");
            if (action != null && !action.isEmpty())
            {
                try
                {
                    getRootView().getActionManager().runAction(action, this, null);
                }
                catch (Exception e)
                {
                    Logger2.error("Collection", e, "Error running onloadcomplete action `%s`: %s.", action, e
                            .getMessage());
                }
            }
        }
    }

    /**
     * Builds the scroll view for the orientation and makes it this collection's only child view,
     * with pageContainer inside it. Fill viewport is off, so the content is not stretched to the
     * viewport.
     */
    private void createScrollView()
    {
        if (Orientation.Horizontal.equals(orientation))
        {
            scrollView = new WireHorizontalScrollView(WireFragment
                    .getCurrentActivity());
            ((WireHorizontalScrollView) scrollView).setFillViewport(false);
            ((WireHorizontalScrollView) scrollView)
                    .setScrollEndListener(this);
        }


        else
        {
            scrollView = new WireVerticalScrollView(WireFragment
                    .getCurrentActivity());
            ((WireVerticalScrollView) scrollView).setFillViewport(false);
            ((WireVerticalScrollView) scrollView).setScrollEndListener(this);


        }

        if (pages == null || pages.isEmpty())
        {
            throw new RuntimeException("No pages were set up before the scrollview was initialized.  This is a " +
                    "programmer error.");
        }
        removeAllViews();
        addView(scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {

            // Reports user activity and consumes gestures as well as release and cancel events.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {

                notifyUserActivity();
                if (getWireGestureDetector().onTouchEvent(motionEvent))
                {
                    return true;
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    return true;
                }

                return false;
            }
        });

        // Takes this collection's layout size as it is when the scroll view is created.
        scrollView.setLayoutParams(new WireLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height));
        scrollView.addView(pageContainer);
    }

    /**
     * Each element starts at WRAP_CONTENT in both directions, already marked layout-built, with
     * this collection set as its parent; its size grows later as children are built.
     */
    private CollectionElement createElement(int i)
    {
        CollectionElement elem = new CollectionElement(WireFragment.getCurrentActivity());
        elem.setRootView(getRootView());
        elem.setAttributeManager(new AttributeManager(getRootView(), elem));
        elem.setParent(this);
        elem.setName("element" + i);
        elem.setCanBuildBeforeParents(true);
        elem.setLayoutParams(new WireLayout.LayoutParams(WireLayout.LayoutParams.WRAP_CONTENT, WireLayout.LayoutParams
                .WRAP_CONTENT));
        elem.setLayoutBuilt(true);
        return elem;
    }

    /**
     * The map form does nothing; properties are set up only by the no-argument form.
     */
    @Override
    public void applyAttributes(Map<String, String> attributes)
    {
    }

    /**
     * Calls super first, then registers every property. It reads datasource and orientation only
     * after the addProperty calls that define them, and then forms the groups and builds the
     * elements.
     */
    @Override
    public void applyAttributes()
    {
        super.applyAttributes();

        propertyManager.addProperty(new ListValidatedProperty<Orientation>("orientation", Property.Access.ReadOnly,
                Orientation.Vertical, Orientation.values())
        {
            @Override
            public void setValue(Orientation value)
            {
                // Keeps the orientation field in step whenever this property's value is set.
                orientation = value;
            }
        });

        propertyManager.addProperty(new StringProperty("datasource", Property.Access.ReadOnly));

        propertyManager.addProperty(new ListValidatedProperty<LoadType>("loadtype", Property.Access.ReadOnly, LoadType
                .OnDemand, LoadType.values()));

        propertyManager.addProperty(new BooleanProperty("paginate", Property.Access.ReadOnly, false));

        propertyManager.addProperty(new IntegerProperty("pagelimit", Property.Access.ReadWrite, Integer.MAX_VALUE, 0,
                Integer.MAX_VALUE));

        propertyManager.addProperty(new StringProperty("header", Property.Access.ReadOnly));

        propertyManager.addProperty(new StringProperty("footer", Property.Access.ReadOnly));

        propertyManager.addProperty(new IntegerProperty("loadahead", Property.Access.ReadWrite, 2, 0,
                Integer.MAX_VALUE));

        propertyManager.addProperty(new IntegerProperty("loadbehind", Property.Access.ReadWrite, 1, 0,
                Integer.MAX_VALUE));

        propertyManager.addProperty(new ListValidatedProperty<Alignment>("alignment", Property.Access.ReadWrite,
                Alignment.Left, Alignment.values()));

        propertyManager.addProperty(new ListValidatedProperty<VerticalAlignment>("valignment", Property.Access
                .ReadWrite, VerticalAlignment.Top, VerticalAlignment.values()));

        propertyManager.addProperty(new ListValidatedProperty<Justify>("justify", Property.Access.ReadWrite, Justify
                .Justified, Justify.values()));

        propertyManager.addProperty(new ListValidatedProperty<VerticalJustify>("vjustify", Property.Access
                .ReadWrite, VerticalJustify.Justified, VerticalJustify.values()));

        propertyManager.addProperty(new ListValidatedProperty<LayoutType>("layout", Property.Access.ReadOnly,
                LayoutType.Rows, LayoutType.values()));

        propertyManager.addProperty(new StringProperty("onloadcomplete", Property.Access.ReadOnly));

        String source = propertyManager.getString("datasource");
        // A null or empty datasource string counts as none, so each template becomes its own
        // group.
        hasDataSource = (source != null && !source.isEmpty());
        orientation = (Orientation) propertyManager.getObject("orientation");

        if (hasDataSource)
        {
            loadGroupsFromDataSource();
        }
        else
        {
            loadGroupsFromTemplates();
        }

        // Builds elements here, which must happen before applyLayout, because applyLayout reads
        // elements without a null check.
        syncElements();
    }

    /**
     * Makes the page holder once, and the first page and the scroll view on first use, then
     * restarts placement at element 0. A call made while one is running is re-queued. The finally
     * block clears the flag and marks the layout built even if a step throws.
     */
    @Override
    public void applyLayout()
    {
        if (building)
        {
            //already laying out, so queue another layout pass
            ApplicationContext.getInstance().getWire().queueLayout(this);
            return;
        }

        try
        {
            building = true;

            super.applyLayout();

            if (pageContainer == null)
            {
                pageContainer = new StyledPanel(WireFragment.getCurrentActivity());
                pageContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                pageContainer.setAttributeManager(new AttributeManager(getRootView(), pageContainer));
                pageContainer.setName("pages");
            }
            // The layout params are reset on every pass, not only when the panel is first created.
            pageContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // The first page must exist before the scroll view is made, because
            // createScrollView throws when there are no pages.
            if (currentPage == null)
            {
                currentPage = createPage();
                addPage(currentPage);
            }
            if (scrollView == null)
            {
                createScrollView();
                // Moves each page into pageContainer, detaching it from any current parent first,
                // since an Android view can have only one parent.
                for (CollectionPage page : pages)
                {
                    if (page.getParent() != null)
                    {
                        ((ViewGroup) page.getParent()).removeView(page);
                    }

                    pageContainer.addView(page);
                }

            }
            // With no elements, placement never starts, so onloadcomplete does not run from this
            // pass.
            if (!elements.isEmpty())
            {
                elementIndex = 0;
                placeNextElement();
            }
        }
        finally
        {
            building = false;
            setLayoutBuilt(true);
        }
    }

    /**
     * While a layout is running, the reload is queued as a later callback. Otherwise the groups
     * are reloaded, the elements resynced, and the layout rerun, in that order.
     */
    @Override
    protected void loadDataSourceMapping()
    {
        if (building)
        {
            ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(this)
            {
                @Override
                protected void execute()
                {
                    loadDataSourceMapping();
                }
            });
        }
        else
        {
            loadGroupsFromDataSource();
            syncElements();
            applyLayout();
        }
    }

    /**
     * Always reports page 0, whatever pages exist.
     */
    @Override
    public int getPage()
    {
        return 0;
    }

    @Override
    public void onScrollPositionChanged(int position)
    {
    }

    @Override
    public void setPageAnimated(int page, boolean animated)
    {
    }

    /**
     * Records the page, attaches it as a child container, and adds its view to pageContainer,
     * which must already exist.
     */
    private void addPage(CollectionPage page)
    {
        page.setName("page" + pages.size());
        pages.add(page);
        addChildContainer(page);
        pageContainer.addView(page);
    }

    /**
     * Every node is kept as a template. Without a data source it also becomes its own group at
     * once, the elements are synced, and a layout pass is queued. With a data source, grouping
     * waits for the next data-source load.
     */
    @Override
    public void addNode(WireNode node)
    {
        objects.add(node);
        if (!hasDataSource)
        {
            List<WireNode> group = new ArrayList<>();
            group.add(node);
            objectGroups.add(group);
            syncElements();
            ApplicationContext.getInstance().getWire().queueLayout(this);
        }
    }

    /**
     * Called by an element once its children are built. Only the element at elementIndex is
     * accepted, matched by path; any other is logged and ignored. It goes onto the current page,
     * or onto a new page when that one lacks room. Then elementIndex advances, and either
     * onloadcomplete runs or placement continues. A null element is ignored.
     */
    public void addElement(CollectionElement element)
    {
        if (element != null)
        {
            if (elementIndex < elements.size())
            {
                Container e = elements.get(elementIndex);

                if (e == null)
                {
                    throw new RuntimeException("Couldn't find element to be added.");
                }

                if (!e.getPath().equals(element.getPath()))
                {
                    Logger2.info("Collection", "Won't add element out of order.");
                    return;
                }

                // Must be checked first, because CollectionPage.addChildContainer throws on a full
                // page.
                if (!currentPage.hasRoomFor(element))
                {
                    currentPage = createPage();
                    addPage(currentPage);
                }

                currentPage.addChildContainer(element);
            }
            elementIndex++;

            if (elementIndex >= elements.size())
            {
                runOnLoadComplete();
            }
            else
            {
                placeNextElement();
            }
        }
    }
}
