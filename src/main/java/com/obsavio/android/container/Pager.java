/*
 * Shows a pager's children as pages inside a horizontal or vertical scroll view. applyAttributes
 * reads orientation, paginate and sticky, creates the matching scroll view and wraps each child
 * node in a PlacePanel. applyLayout then builds an inner LinearLayout on the first run and sizes
 * it to the page size times the page count. It also queues one layout task per panel, and each
 * task adds its panel to that LinearLayout at pager size. Touch, swipe and fling input move the
 * zero-based pageIndex and scroll, and a page change runs onscrollaway and onscrollto actions on
 * the contents of the page left and the page reached. applyAttributes must run before applyLayout,
 * because layoutPages throws while no scroll view exists.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obsavio.android.AppSettings;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.PairListener;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.LayoutBuilderTask;
import com.obsavio.android.core.NodeUtil;
import com.obsavio.android.core.RuntimeManager;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.properties.IntegerProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.WireHorizontalScrollView;
import com.obsavio.android.util.WireVerticalScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pager extends Container implements NodeCollector, PairListener, PagedContainer
{
	/**
	 * Name of the "onscroll" action, run by onScrollPositionChanged on every position change; that
	 * method skips the action while this is null.
	 */
	private String scrollActionName = "";

    /**
     * Fetched once at construction and used to build child nodes, queue panel layout tasks, and
     * lay out and post-process children.
     */
    private final RuntimeManager wireManager;
    /**
     * Set by onDeviceRotate so that the next onLayout scrolls back to the current page once the
     * new sizes exist; onLayout clears it, so only the first layout after a rotation acts on it.
     */
    private boolean pendingScrollToPage = false;

    public Pager(Context context)
    {
        super(context);
        wireManager = ApplicationContext.getInstance().getWire();
    }

    private void rebuildScrollView()
    {
        // rebuilds the scroll view with a fresh linear layout that holds the pages
        setLinearLayout(new LinearLayout(WireFragment.currentActivity));
        // Removing before adding keeps the scroll view attached to this pager only once when an
        // earlier run had already added it.
        removeView(getScrollView());
        addView(getScrollView());
        getScrollView().removeAllViews();
        getScrollView().addView(getLinearLayout());
        // MATCH_PARENT is only a starting size; layoutHorizontal or layoutVertical overwrites the
        // scrolling axis right after this in layoutPages.
        getLinearLayout().setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        getLinearLayout().removeAllViews();
        getScrollView().setLayoutParams(new WireLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The axis comes from the scroll view type and not from which flag is set, so a vertical pager
     * with only fit width set still fits its height.
     */
    private void fitToChildren()
    {
        // resize this pager to fit its children
        if (isFitWidth() || isFitHeight())
        {
            if (getScrollView() instanceof ScrollView)
            {
                fitHeightToChildren();
            }
            else if (getScrollView() instanceof HorizontalScrollView)
            {
                fitWidthToChildren();
            }
        }
    }

    private void fitWidthToChildren()
    {
        // horizontal pager: width becomes the sum of the children's widths
        getLinearLayout().setOrientation(LinearLayout.HORIZONTAL);
        // The cross axis copies the pager, so content grows only along the scrolling axis.
        getLinearLayout().getLayoutParams().height = getLayoutParams().height;

        int runningWidth = 0;

        // Children without layout params add nothing; the sum uses the raw width values in the
        // params, for example three pages 300 wide give 900.
        for(Container c : children)
        {
            if (c.getLayoutParams() != null)
            {
                runningWidth += c.getLayoutParams().width;
            }
        }

        // The same total goes to the linear layout, the scroll view and the pager, so the whole
        // strip shows without scrolling.
        getLinearLayout().getLayoutParams().width = runningWidth;
        getScrollView().getLayoutParams().width = runningWidth;

        getLayoutParams().width = runningWidth;

        Logger2.info("Pager", "Fit width of pager " + getName() + " to " + runningWidth + ".");


    }

    private void fitHeightToChildren()
    {
        // set orientation of linear layout to vertical placement
        getLinearLayout().setOrientation(LinearLayout.VERTICAL);
        // The cross axis copies the pager width, mirroring fitWidthToChildren.
        getLinearLayout().getLayoutParams().width = getLayoutParams().width;

        int totalHeight = 0;

        for(Container c : children)
        {
            if (c.getLayoutParams() != null)
            {
                // For example pages 250, 250 and 500 high give 1000, which is then applied to all
                // three views below.
                totalHeight += c.getLayoutParams().height;
            }
        }

        getLinearLayout().getLayoutParams().height = totalHeight;
        getScrollView().getLayoutParams().height = totalHeight;
        getLayoutParams().height = totalHeight;

        Logger2.info("Pager", "Fit height of pager " + getName() + " to " + totalHeight + ".");
    }

    /**
     * True until layoutPages has rebuilt the scroll view; setFirstRun(true) from onDeviceRotate
     * forces a rebuild and a removeAllViews on the next applyLayout.
     */
    private boolean firstRun = true;

    /**
     * Page numbers here are 1-based, and the smooth flag stays set for later scroll calls.
     */
    private void resetToFirstPage()
    {
        setPageAnimated(1, true);
    }

	/**
	 * True unless the "paginate" attribute is exactly "no". When true, releases snap to pages and
	 * swipes step pages; when false, scrolling is free and onScrollEnded tracks which panels are
	 * visible.
	 */
	private boolean paginate;
	
    /**
     * Holds one PlacePanel per page and is created fresh by rebuildScrollView; it stays null until
     * the first layoutPages.
     */
    private LinearLayout linearLayout;

    /**
     * Either a WireHorizontalScrollView or a WireVerticalScrollView; scrolling code casts it to
     * the type that matches the orientation field.
     */
    private FrameLayout scrollView;

    /**
     * LinearLayout.HORIZONTAL or LinearLayout.VERTICAL, always set together with the matching
     * scroll view type in useHorizontalScroll or useVerticalScroll.
     */
    private int orientation;

    /**
     * Both maps are keyed by container name, so a later child with the same name replaces the
     * earlier entry.
     */
    private final Map<String, Container> addedChildrenByName = new HashMap<String, Container>();
    private final Map<String, Container> removedChildrenByName = new HashMap<String, Container>();

    /**
     * Chooses smoothScrollTo over scrollTo in the page and offset scroll helpers;
     * snapToNearestPage and setPageNoScrollTo smooth-scroll regardless of it.
     */
    private boolean smoothScroll;

    /**
     * Zero-based: setPage stores number - 1 and getPage returns pageIndex + 1.
     */
    private int pageIndex;

    /**
     * Read from the "sticky" attribute. A sticky pager saves its scroll position on data changes
     * and restores it after each layout.
     */
    private boolean sticky;
    /**
     * this is used for calculating the new value of position when
     * screen is flipped
     */
    private void saveScrollPosition()
    {
        // Stores the viewport size along with the offset so restoreScrollPosition can rescale the
        // position once the scroll view has its new size.
        getAttributeManager().setAttribute("scrollx", String.valueOf(getScrollView().getScrollX()));
        getAttributeManager().setAttribute("scrolly", String.valueOf(getScrollView().getScrollY()));
        getAttributeManager().setAttribute("scrollheight", String.valueOf(getScrollView().getHeight()));
        getAttributeManager().setAttribute("scrollwidth", String.valueOf(getScrollView().getWidth()));
        Logger2.info("Pager", "%s saved scroll position: %sx %sy %sh %sw", getPath(), getScrollView().getScrollX(),
                getScrollView().getScrollY(), getScrollView().getHeight(), getScrollView().getWidth());
    }

    private void readOrientation()
    {
        // read orientation of horizontal
        String orientation = this.getAttributeManager().getString("orientation", this);

        // A missing attribute and any value other than "vertical" (in any letter case) both give a
        // horizontal pager.
        if(orientation == null)
        {
            Logger2.info("Pager", "The 'orientation' attribute of the 'pager' tag is required.  Defaulting to horizontal.");
            useHorizontalScroll();
        }
        else
        {
            if (orientation.toLowerCase().equals("vertical"))
            {
                useVerticalScroll();
            }
            else
            {
                useHorizontalScroll();
            }
        }
    }

    /**
     * Replaces any earlier scroll view with a new one. Fill viewport is off, so the linear layout
     * keeps the sizes computed by the layout methods, and this pager is registered to receive the
     * scroll view's scroll callbacks.
     */
    private void useHorizontalScroll()
    {
        orientation = LinearLayout.HORIZONTAL;
        scrollView = new WireHorizontalScrollView(WireFragment.currentActivity);
        ((WireHorizontalScrollView)scrollView).setFillViewport(false);
        ((WireHorizontalScrollView)scrollView).setScrollEndListener(this);
    }

    /**
     * Must run after readOrientation, because installTouchListener attaches to the scroll view
     * that readOrientation creates.
     */
    private void readPaginate()
    {
        String temp = this.getAttributeManager().getString("paginate", this);

        // Only the exact value "no" disables paging; null or any other value enables it and
        // installs the touch listener.
        if(temp != null && temp.equals("no"))
        {
            paginate = false;
        }
        else
        {
            paginate = true;
            installTouchListener();
        }
    }

    /**
     * Attribute name that getPage looks for on panels when paging is off; it is set through
     * setPlacePanelNameForPage.
     */
    String placePanelNameForPage;

    private void layoutHorizontal()
    {
        getLinearLayout().setOrientation(LinearLayout.HORIZONTAL);

        getLinearLayout().getLayoutParams().height = getLayoutParams().height;
        // Each page is pager-sized, so the strip is pager width times page count; for example 400
        // wide with 3 pages gives 1200.
        getLinearLayout().getLayoutParams().width = getLayoutParams().width * getPageCount();		
    }

    private void layoutPages()
    {
        // Locks on this pager, so layout passes that lock the same object do not interleave the
        // rebuild and resize.
        synchronized(this)
        {        	
	        if(getScrollView() == null)
	        {
	            // applyAttributes creates the scroll view, so a layout before it cannot proceed.
	            throw new IncludeException("Pager was building layout before it was initially built.");
	        }
	
	        if(firstRun)
	        {
	            rebuildScrollView();
	            firstRun = false;
	        }
	        
	        // The axis is chosen by the scroll view's class, the same way fitToChildren chooses
	        // it.
	        if(getScrollView() instanceof ScrollView)
	        {
	            layoutVertical();
	        }
	        else if(getScrollView() instanceof HorizontalScrollView)
	        {
	            layoutHorizontal();
	        }
        }
    }

    private void layoutVertical()
    {
        // set orientation of linear layout to vertical placement
        getLinearLayout().setOrientation(LinearLayout.VERTICAL);
        // For example a pager 600 high with 4 pages makes the strip 2400 high.
        getLinearLayout().getLayoutParams().height = getLayoutParams().height * getPageCount();
        getLinearLayout().getLayoutParams().width = getLayoutParams().width;
    }

    private void useVerticalScroll()
    {
    	orientation = LinearLayout.VERTICAL;
        scrollView = new WireVerticalScrollView(WireFragment.currentActivity);
        ((WireVerticalScrollView)scrollView).setFillViewport(false);
        ((WireVerticalScrollView)scrollView).setScrollEndListener(this); 
    }

    private void installTouchListener()
    {
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Every touch counts as user activity, even one the gesture detector then
                // consumes.
                notifyUserActivity();
                if(getWireGestureDetector().onTouchEvent(event))
                    return true;

                // A release or cancel that the gesture detector did not treat as a gesture snaps
                // to the closest page. Returning true keeps the scroll view from handling that
                // release itself, so the snap is the only movement.
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    snapToNearestPage();
                    return true;
                }

                // Returning false for other events lets the scroll view handle the drag itself.
                return false;
            }
        });
    }

    /**
     * returns the height of each page based on the number of pages required.
     * @param numberOfPages the number of pages we have
     * @return the height for each page based on total height
     */
    private int getHeightPerPage(int numberOfPages)
    {
        // Uses the measured height of the linear layout, so the result is 0 before the first
        // layout pass; goToPage only calls this with a page count above zero.
        return linearLayout.getHeight() / numberOfPages;
    }

    /**
     * scroll horizontally to the given x position
     * @param offsetX the new x position for scrolling
     */
    private void scrollHorizontalTo(int offsetX)
    {
        // Only valid while the scroll view is horizontal, because the smooth path casts it.
        if(smoothScroll)
        {
            ((WireHorizontalScrollView)scrollView).smoothScrollTo(offsetX, 0);
        }
        else
        {
            scrollView.scrollTo(offsetX, 0);
        }
    }

    /**
     * scroll vertically to the given y position
     * @param offsetY the new y position for scrolling
     */
    private void scrollVerticalTo(int offsetY)
    {
        if (smoothScroll)
        {
            ((WireVerticalScrollView)scrollView).smoothScrollTo(0, offsetY);
        }
        else
        {
            scrollView.scrollTo(0, offsetY);
        }
    }

    /**
     * scrolls to the current page at the horizontal orientation
     * @param pageNumber the total number of pages
     */
    private void setHorizontalPage(int pageNumber)
    {
        // The parameter is the page count, not a page number. The target x is pageIndex times
        // (strip width / count); for example a strip 1200 wide with 3 pages and pageIndex 2 gives
        // 800.
        int pageWidth = getWidthPerPage(pageNumber);

        if (smoothScroll)
        {
            ((WireHorizontalScrollView)scrollView).smoothScrollTo(pageIndex * pageWidth, 0);
        }
        else
        {
            scrollView.scrollTo(pageIndex * pageWidth, 0);
        }
    }

    /**
     * sets the current page - 1 based
     * @param number the new page number - 1 based
     */
    private void setPage(int number)
    {
        // For example number 1 gives pageIndex 0.
        pageIndex = number - 1;
    }

    /**
     * scrolls to the current page at the vertical orientation
     * @param pageNumber the total number of pages
     */
    private void setVerticalPage(int pageNumber)
    {
        // Same rule as setHorizontalPage on the y axis; a strip 1800 high with 3 pages and
        // pageIndex 1 scrolls to 600.
        int pageHeight = getHeightPerPage(pageNumber);

        if(smoothScroll)
        {
            ((WireVerticalScrollView)scrollView).smoothScrollTo(0, pageIndex * pageHeight);
        }
        else
        {
            scrollView.scrollTo(0, pageIndex * pageHeight);
        }
    }

    /**
     * post-processes the children and fits this pager to them
     */
    @Override
    public void applyState()
    {
        // Does nothing until applyLayout has given the pager, the linear layout and the scroll
        // view layout params.
        if(getLayoutParams() == null || getLinearLayout().getLayoutParams() == null || getScrollView().getLayoutParams() == null)
        	return;

        // Children are post-processed before fitToChildren sums their sizes, and a new layout is
        // then requested so the fitted size takes effect.
        for(Container child : getChildrenArray())
        {
            ApplicationContext.getInstance().getWire().postProcessContainer(child);
        }

        fitToChildren();
        requestLayout();
    }

    @Override
    public void unload()
    {
        super.unload();

        // The child containers are unloaded after super has left the data source.
        ApplicationContext.getInstance().getWire().unloadContainers(this);
    }

    void buildPlacePanels()
    {
        // one place panel per child node
        children = new ArrayList<Container>();

        for(int i = 0; i < getWireNode().getChildCount(); i++)
        {
            PlacePanel placePanel = new PlacePanel(WireFragment.getCurrentActivity());
            
            // A panel gets its root view and attribute manager here only when it still needs a
            // layout build.
            if(placePanel.needsBuildLayout())
            {
            	placePanel.setRootView(getRootView());
                placePanel.setAttributeManager(new AttributeManager(getRootView(), placePanel));
            }

            // Names follow the node index; when a node fails to parse, its panel is logged and
            // left out, so names can skip numbers and the page count can be lower than the node
            // count.
            placePanel.setName("placepanel" + i);

            try
            {
                WireNode child = getWireNode().getChildren()[i];
                NodeUtil.buildContainer(wireManager, getRootView(), placePanel, child, child.getAttributes());

                addChildContainer(placePanel);
            }
            catch(WireParseException e)
            {
                Logger2.error("Pager", e, "An error was encountered while building the child of a pager: %s", e.getMessage());
            }
        }
    }

    void layoutPlacePanels()
    {
        for(int i = 0; i < children.size(); i++)
        {
            Container child = children.get(i);

            // Only PlacePanels are laid out as pages; any other child is logged and skipped.
            if(! (child instanceof PlacePanel))
            {
                Logger2.error("Pager", "This isn't a PlacePanel - outta my pager!  %s", child);
                continue;
            }

            PlacePanel placePanel = (PlacePanel) child;

            if (placePanel.needsBuildLayout())
            {
               	// The flag is cleared before queueing, so a second applyLayout does not queue the
               	// same panel twice. The panel joins the linear layout only when the queued task
               	// runs.
               	placePanel.setNeedsBuildLayout(false);

                // queue the layout of the panel
                Runnable buildActivity = createPanelLayoutTask(placePanel);

                wireManager.queueCallback(new LayoutBuilderTask(placePanel, buildActivity));
            }
        }
    }

    void snapToNearestPage()
    {    	
        // With paging off, a release leaves the scroll where the user put it.
        if(!paginate) return;
    	
        if(getLinearLayout().getChildCount() <= 0)
        {
            // goToPage takes 1-based numbers, so page 0 is out of range there and only logs a
            // warning.
            goToPage(0);
            return;
        }

        int newPage = 0, oldPage = 0;

        if(orientation == LinearLayout.VERTICAL)
        {
            int pageHeight = getPageHeight();
            int yPos = scrollView.getScrollY();
            oldPage = pageIndex;
            // Rounds to the closest page: with a page height of 600, scrollY 950 gives (950 + 300)
            // / 600 = 2 and a scroll to 1200, while scrollY 850 gives 1150 / 600 = 1.
            pageIndex = (yPos + pageHeight / 2) / pageHeight;
            newPage = pageIndex;
            ((WireVerticalScrollView)scrollView).smoothScrollTo(0, pageHeight * newPage);
        }
        else if(orientation == LinearLayout.HORIZONTAL)
        {
            int pageWidth = getPageWidth();
            int xPos = scrollView.getScrollX();
            oldPage = pageIndex;
            // Page width is the pager's layout width; with width 400, scrollX 650 gives 850 / 400
            // = 2 and a snap to 800.
            pageIndex = (xPos + pageWidth / 2) / pageWidth;
            newPage = pageIndex;
            ((WireHorizontalScrollView)scrollView).smoothScrollTo(pageWidth * newPage, 0);
        }

        // Scroll actions fire only when the snap lands on a different page than before.
        if(oldPage != newPage)
        {
        	notifyScrollAwayFromPage(oldPage);
        	notifyScrollToPage(newPage);
        }
    }

    void restoreScrollPosition()
    {
        if (getAttributeManager().hasAttribute("scrollx"))
        {
            // Posted so that the rescale runs after the scroll view has taken its new size.
            getScrollView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    int x = getAttributeManager().getInt("scrollx", Pager.this);
                    int y = getAttributeManager().getInt("scrolly", Pager.this);
                    int w = getAttributeManager().getInt("scrollwidth", Pager.this);
                    int h = getAttributeManager().getInt("scrollheight", Pager.this);

                    // The saved offset keeps its proportion to the viewport; for example x 800
                    // saved at width 400 becomes 1400 at width 700.
                    x = (int)( ( (float)x / w) * getScrollView().getWidth());
                    y = (int)( ((float)y / h) * getScrollView().getHeight());
                    
                    getScrollView().scrollTo(x, y);
                    Logger2.info("Pager", "%s scrolled to (%sx, %sy).", getPath(), x, y);
                }
            });
        }
    }

    void notifyScrollToPage(int newPage)
    {
        // newPage is a zero-based index into the linear layout's views; an index past the end is
        // ignored.
        if (newPage >= getLinearLayout().getChildCount()) return;
        
        // Each view in the linear layout is cast to Container, and each child of that page gets
        // notifyScrollTo, which walks down the whole subtree.
        for (Container child : ( (Container) getLinearLayout().getChildAt(newPage)).children)
        {
        	notifyScrollTo(child);
        }
    }

    void goToPage(int pageNumber)
    {
        // pageNumber is 1-based and must lie between 1 and the page count; anything else,
        // including any request when no pages exist, only logs a warning.
        int pageCount = getPageCount();
        Rect visibleBounds = new Rect();
        scrollView.getHitRect(visibleBounds);

        // if page is within range...
        if(pageCount > 0 && pageNumber >= 1 && pageNumber <= pageCount)
        {
            // scrollToPage receives the count, which the per-page size divides by; the target page
            // comes from the pageIndex that setPage just stored.
            setPage(pageNumber);

            scrollToPage(pageCount);
        }
        else
        {
            Logger2.warn("Pager", "Error trying to set page to %d of %d.", pageNumber,
                    getPageCount());
        }

    }

    @Override
    public void applyAttributes()
    {
        super.applyAttributes();

        getAttributeManager().getString("orientation", this);
        // Nothing above registers a listener for this; onScrollPositionChanged reads it when the
        // scroll view reports movement.
        scrollActionName = getAttributeManager().getString("onscroll", this);

        // The property computes getPage each time it is read, so it reports the 1-based page at
        // read time.
        propertyManager.addProperty(new IntegerProperty("page", Property.Access.ReadOnly) {
            @Override
            public Integer getValue()
            {
                return getPage();
            }
        });


        // Order matters: orientation creates the scroll view, paginate then attaches the touch
        // listener to it, and the panels are built last.
        readOrientation();
        readPaginate();
        sticky = getAttributeManager().getBoolean("sticky", this);

        buildPlacePanels();
    }

    @Override
    public List<Container> getChildList()
    {
        // Returns the live list, so callers that change it change the pager's pages.
        return children;
    }

    LinearLayout getLinearLayout()
    {
        return linearLayout;
    }

    int getOrientation()
    {
        return orientation;
    }

    @Override
    public int getPage()
    {
        int currentPage = pageIndex + 1;
        
        // With paging on, the stored index decides the page.
        if(paginate) return currentPage;
        
        // With paging off, the first panel in list order that has the attribute named by
        // placePanelNameForPage gives the 1-based page.
        for (int i = 0; i < children.size(); i++)
        {
            Container panel = children.get(i);
            
            // detect if the id name equals a specific @id
            if(panel.getAttribute(placePanelNameForPage) != null)
            {
            	return i + 1;
            }
        }
        
        // there was no page number
        return currentPage;
    }

    int getPageCount()
    {
        // Counts the panels in the children list, which can run ahead of the linear layout's views
        // until the queued panel tasks have run.
        return children.size();
    }

    int getPageHeight()
    {
        // Returns 0 when no page views exist. snapToNearestPage returns early in that case, so
        // it never divides by this.
        return getLinearLayout().getChildCount() <= 0 ? 0 : getLayoutParams().height;
    }

    int getPageWidth()
    {
        // Page width equals the pager's layout width, and it is 0 while no page views exist, as in
        // getPageHeight.
        return getLinearLayout().getChildCount() <= 0 ? 0 : getLayoutParams().width;
    }

    FrameLayout getScrollView()
    {
        return scrollView;
    }

    @Override
    public void applyLayout()
    {
        super.applyLayout();

        // Marked built before the pages are laid out.
        setLayoutBuilt(true);

        if (firstRun)
        {
            // Clears old views on the first run only. layoutPages then attaches the scroll view
            // again through rebuildScrollView.
            removeAllViews();
        }

        // layoutPages must come first, because the panel tasks add into the linear layout that
        // rebuildScrollView creates.
        layoutPages();
        layoutPlacePanels();

        if(sticky)
        {
            // Sticky pagers return to the offset saved before the rebuild.
            restoreScrollPosition();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        if(pendingScrollToPage)
        {
            pendingScrollToPage = false;
            // getPage is 1-based while setPageNoScrollTo is zero-based, hence the - 1.
            setPageNoScrollTo(getPage() - 1);
        }
    }

    @Override
    public void onDeviceRotate()
    {
        if(sticky)
        {
	        // Through the override below, this saves the scroll position and viewport size before
	        // the views are rebuilt.
	        onDataChangedNotify();
        }
        
        // Makes the next applyLayout clear all views and rebuild the scroll view and linear
        // layout for the new screen size.
        setFirstRun(true);
        
        // Every child must be a PlacePanel here; each one is marked so that layoutPlacePanels
        // queues its layout again.
        for(PlacePanel p : (List<PlacePanel>) (List) children)
        {
        	p.setNeedsBuildLayout(true);
        }

        super.onDeviceRotate();
        pendingScrollToPage = true;

        // A pager that is not sticky returns to the first page after rotating.
        if(getAttributeManager().getBoolean("sticky", this) == false)
        {
            setPage(1);
            setPageNoScrollTo(0);
        }
    }

    public void setChildList(List<Container> children)
    {
        this.children = children;
    }

    @Override
    public void setEnabled(boolean value)
    {
    	// Before applyAttributes the scroll view is null, so only the base state changes.
    	if(scrollView != null)
    	{
	        scrollView.setEnabled(value);
	        scrollView.setFocusable(value);
	        scrollView.setFocusableInTouchMode(value);
    	}
    	
        super.setEnabled(value);
    }

    public void setFirstRun(boolean firstRun)
    {
        this.firstRun = firstRun;
    }

    void setLinearLayout(LinearLayout linearLayout)
    {
        this.linearLayout = linearLayout;
    }

    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    /**
     * Zero-based, from 0 to count - 1. Despite the name it always smooth-scrolls, and it sizes
     * pages from layout params rather than measured size, so it works right after a rebuild.
     */
    void setPageNoScrollTo(int pageNumber)
    {
        int pageCount = getPageCount();
        // if page is within range...
        if(pageCount > 0 && pageNumber >= 0 && pageNumber < pageCount)
        {
            // page is zero based, but page count is not
        	Logger2.error("Pager", "paging to " + pageNumber + " count: " + pageCount);

        	if(orientation == LinearLayout.VERTICAL)
            {
        		// For example a strip with height params of 1800 and 3 pages gives 600, so page 2
        		// scrolls to y 1200.
        		int pageHeight = (linearLayout.getLayoutParams().height / pageCount);

        		((WireVerticalScrollView)scrollView).smoothScrollTo(0, pageNumber * pageHeight);
            }
            else if(orientation == LinearLayout.HORIZONTAL)
            {
            	int pageWidth = linearLayout.getLayoutParams().width / pageCount;
            	((WireHorizontalScrollView)scrollView).smoothScrollTo(pageNumber * pageWidth, 0);
            }
        }
        else
        {
            Logger2.warn("Pager", "Error trying to set page to %d of %d.", pageNumber,
                        pageCount);
        }
    }

    public void setPaginate(boolean paginate)
    {
        this.paginate = paginate;
    }

    public void setPlacePanelNameForPage(String placePanelName)
    {
        this.placePanelNameForPage = placePanelName;
    }

    public void setScrollView(ScrollView scrollView)
    {
        this.scrollView = scrollView;
    }

    void notifyScrollAway(Container from)
    {
        // from is passed as the action's own container; a failing action is logged so that the
        // walk continues to the remaining children.
        if (from.getAttributeManager().hasAttribute("onscrollaway"))
        {
            String actionName = from.getAttributeManager().getString("onscrollaway", from);
            try
            {
                Logger2.info("Pager", "scroll from %s", from.getName());
                getRootView().getActionManager().runAction(actionName, from, null);
            }
            catch (Exception e)
            {
                Logger2.error("Pager", e, "Error running onscrollaway action %s for container %s.",
                        actionName, from.getName());
            }
        }

        // Recurses into every descendant, so nested containers get their own onscrollaway actions.
        for (Container child : from.children)
        {
            notifyScrollAway(child);
        }
    }
    void notifyScrollTo(Container from)
    {
    	if(from.getAttributeManager().hasAttribute("onscrollto"))
    	{
    		String actionName = from.getAttributeManager().getString("onscrollto", from);
    		// The action runs against the container named by "scrolltotarget", with from's
    		// attributes and from itself as further arguments.
    		String focusOnName = from.getAttributeManager().getString("scrolltotarget", from);
    		Container target = from.findContainer(focusOnName);
    		
    		try
    		{
    			getRootView().getActionManager().runAction(actionName, target, from.getAttributeManager().getAttributes(), from);
    		}
    		catch(Exception e)
    		{
    			Logger2.error("Pager", e, "Error running onscrollfrom action %s for container %s.",
                        actionName, from.getName());
    		}
    	}
    	
    	// Recurses over getChildrenArray, so the whole subtree of the page is visited.
    	for(Container c : from.getChildrenArray()) notifyScrollTo(c);
    }
    
    @Override
    protected boolean onSwipeLeftGesture()
    {
    	notifyUserActivity();
    	
    	// A left swipe on a paged horizontal pager moves to the next page; past the last page
    	// goToPage only logs a warning. In every other case a left swipe just snaps.
    	if(paginate && orientation == LinearLayout.HORIZONTAL)
    	{
            goToPage(getPage() + 1);
    	}
    	else
    	{
    		snapToNearestPage();
    	}
    	    	
    	// The "onswipeleft" action always runs after the paging step, and its result is returned.
    	return super.runSwipeAction("onswipeleft");
    }
    @Override
    protected boolean onSwipeRightGesture()
    {
    	notifyUserActivity();
    	
    	// A right swipe steps back a page; on page 1 this asks for page 0, which goToPage rejects.
    	if(paginate && orientation == LinearLayout.HORIZONTAL)
    	{
            goToPage(getPage() - 1);
    	}
    	else
    	{
    		snapToNearestPage();
    	}
    	
    	return super.runSwipeAction("onswiperight");
    }
    @Override
    protected boolean onSwipeUpGesture()
    {
    	notifyUserActivity();
    	
    	// On a paged vertical pager an up swipe moves to the next page, mirroring the left swipe
    	// on a horizontal pager.
    	if(paginate && orientation == LinearLayout.VERTICAL)
    	{
            goToPage(getPage() + 1);
    	}
    	else
    	{
    		snapToNearestPage();
    	}
    	
    	return super.runSwipeAction("onswipeup");
    }
    @Override
    protected boolean onSwipeDownGesture()
    {
    	notifyUserActivity();
    	
    	// A down swipe steps back a page, with the same rule at page 1 as the right swipe.
    	if(paginate && orientation == LinearLayout.VERTICAL)
    	{
    		goToPage(getPage() - 1);
    	}
    	else
    	{
    		snapToNearestPage();
    	}
    	
    	return super.runSwipeAction("onswipedown");
    }

    private Runnable createPanelLayoutTask(final PlacePanel panel)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
            	// The panel is sized to the pager, which makes each page exactly one viewport.
            	panel.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

                panel.getLayoutParams().width = getLayoutParams().width;
                panel.getLayoutParams().height = getLayoutParams().height;

                panel.setLayoutBuilt(true);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) panel.getLayoutParams();

                // A view can have only one parent, so the panel leaves any earlier parent before
                // joining the linear layout.
                ViewGroup panelParent = (ViewGroup)panel.getParent();
                
                if(panelParent != null)
                    panelParent.removeView(panel);

                getLinearLayout().addView(panel);

                // The params captured before addView are set again, so the attached panel keeps
                // its pager-sized LinearLayout params.
                panel.setLayoutParams(layoutParams);
                panel.setRootView(getRootView());
                panel.setParent(Pager.this);
                
                for(Container child : panel.children)
                {
                	// A child whose parent is not already this pager is detached from its old
                	// parent and added to the panel. Every child then has its parent set to the
                	// pager and is laid out and post-processed.
                	if(child.getParent() != Pager.this)
                	{
                		if(child.getParent() != null)
                		{
                			ViewGroup childParent = (ViewGroup) child.getParent();
                			childParent.removeView(child);
                		}
                			
                		panel.addView(child);
                	}
                	
                	child.setParent(Pager.this);
                	wireManager.layoutContainers(child);
                    wireManager.postProcessContainer(child);
                    
            		if(AppSettings.isDebug()) Logger2.warn("Pager", "buildLayout() - C: %s: %s", getName(), child);
                }
            	
                // With paging off, panels fit their content along the scrolling axis instead of
                // staying viewport-sized.
                if (!paginate)
                {
                	if(orientation == LinearLayout.VERTICAL) panel.setFitHeight(true);
                	else panel.setFitWidth(true);
                }

                panel.setClip(true);
            }
        };
    }
    
	@Override
	public boolean onFlingGesture(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		notifyUserActivity();
		
		// A fling slower than 180 on both axes counts as a plain release: the pager snaps and
		// reports the fling as not handled.
		if(Math.abs(velocityX) < 180 && Math.abs(velocityY) < 180)
		{
			snapToNearestPage();
			return false;
		}

		// The faster axis wins; for example velocityX -900 and velocityY 300 go to
		// handleHorizontalFling.
		if(Math.abs(velocityX) > Math.abs(velocityY))
		{
			return handleHorizontalFling(velocityX);
		}
		else
		{
			return handleVerticalFling(velocityY);
		}
	}
    
    void notifyScrollAwayFromPage(int oldPage)
    {
        // oldPage is a zero-based view index; an index out of range or a missing view is ignored.
        if (oldPage >= getLinearLayout().getChildCount()) return;
    	
        Container oldContainer = ((Container) getLinearLayout().getChildAt(oldPage));

        if (oldContainer == null) return;

        for (Container child : oldContainer.children)
        {
        	notifyScrollAway(child);
        }
    }

    /**
     * remove the given child from the card that contains its parent
     * @param child the child to remove
     */
    @Override
    public void removeChildContainer(Container child)
    {
        // Only containers whose parent container is this pager are removed; others are logged and
        // left in place.
        if(this != child.getParentContainer())
        {
            Logger2.warn("Pager", "Could not remove child container: %s.", child);
            return;
        }

        // The wire node is removed first, then the view is removed from its panel or from the
        // linear layout.
        getWireNode().removeChild(child.getWireNode());
        removeChildFromContainer(child);

    }
    
	private boolean handleVerticalFling(float velocityY)
	{
		notifyUserActivity();
		
		if(orientation == LinearLayout.HORIZONTAL)
		{
			// On a horizontal pager a vertical fling acts as a swipe, so it snaps and runs the
			// swipe action.
			return velocityY > 0 ? onSwipeDownGesture() : onSwipeUpGesture(); 
		}
		else
		{
			// A positive velocity means the finger moved down, which goes to the previous page;
			// without paging the scroll view flings with the sign reversed.
			if(paginate) goToPage(velocityY > 0 ? getPage() - 1 : getPage() + 1);
			else
			{
				((WireVerticalScrollView)getScrollView()).fling((int) (velocityY * -1.0));
			}
			
			return true;
		}
	}

    @Override
    public String getAttributeValue(String name)
    {
        // "offset" matches in any letter case and returns the scroll view's last scroll position
        // rounded to a whole number; any scroll view that is not vertical is read as horizontal.
        if (name.equalsIgnoreCase("offset"))
        {
        	if(scrollView instanceof WireVerticalScrollView)
        	{
        		return String.valueOf(Math.round(((WireVerticalScrollView) scrollView).lastScrollPosition));
        	}
        	else
        	{
        		return String.valueOf(Math.round(((WireHorizontalScrollView)scrollView).lastScrollPosition));
        	}
        }

        return super.getAttributeValue(name);
    }

    private void removeChildFromContainer(Container child)
    {
        ViewParent parent = child.getParent();

        // The view parent decides the path: a child inside a panel or a child placed directly in
        // the linear layout.
        if(parent instanceof PlacePanel)
        {
            removeFromPanel(child, parent);
        }
        else if(parent instanceof LinearLayout)
        {
            removeFromLinearLayout(child, parent);
        }
        else
        {
            Logger2.error("Pager", "Couldn't locate child container to remove it.  This is probably a programmer error.");
        }
    }

    private boolean handleHorizontalFling(float velocityX)
    {
    	notifyUserActivity();
    	
		if(this.orientation == LinearLayout.VERTICAL)
		{
			// On a vertical pager a horizontal fling acts as a right or left swipe.
			return velocityX > 0 ? onSwipeRightGesture() : onSwipeLeftGesture();
		}
		else
		{
			// A positive velocity means the finger moved right, which goes to the previous page; a
			// free fling reverses the sign so the content follows the finger.
			if(paginate) goToPage(velocityX > 0 ? getPage() - 1 : getPage() + 1);
			else
			{
				((WireHorizontalScrollView)getScrollView()).fling((int)(velocityX * -1.0));
			}
			
			return true;
		}
    }

    private int getWidthPerPage(int pageCount)
    {
        // Measured width, so the result is 0 before layout, like getHeightPerPage.
        return linearLayout.getWidth() / pageCount;
    }
	
    private void scrollToPage(int pageCount)
    {
        // The argument is the page count, and the page itself comes from pageIndex.
        if (orientation == LinearLayout.VERTICAL)
        {
            setVerticalPage(pageCount);
        }
        else if (orientation == LinearLayout.HORIZONTAL)
        {
            setHorizontalPage(pageCount);
        }
    }

    @Override
    public void applyAttributes(Map<String, String> parentVars) throws IOException
    {
        // With at most 10 descendants the children get their attributes directly, sharing one map
        // that is created when none is passed in; larger trees go to the wire's loadContainer.
        if (getRecursiveChildCount() <= 10)
        {
            if (parentVars == null)
            {
                parentVars = new HashMap<String, String> ();
            }
            for(Container c : children)
            {
                c.applyAttributes(parentVars);
            }
        }
        else
        {
            ApplicationContext.getInstance().getWire().loadContainer(this);
        }
    }

    @Override
    public void onDataChangedNotify()
    {
        //save scrollPosition enabled while screen flipped
        if (getScrollView() != null) saveScrollPosition();

        super.onDataChangedNotify();
    }

    @Override
    public void setPageAnimated(int page, boolean smooth)
    {
        // The flag persists and also affects later offset scrolls until it is changed.
        this.smoothScroll = smooth;
        goToPage(page);
    }

    @Override
    public void scrollToOffset(int offset, boolean smooth)
    {
        // offset is in pixels along the scrolling axis and is not a page number.
        this.smoothScroll = smooth;
        
        // check the orientation of the scrollview
        if(orientation == LinearLayout.VERTICAL)
        {
            scrollVerticalTo(offset);
        }
        else if(orientation == LinearLayout.HORIZONTAL)
        {
            scrollHorizontalTo(offset);
        }
    }

    @Override
    public void removeChild(Container child)
    {
        removedChildrenByName.put(child.getName(), child);
    }

    @Override
    public void addChild(Container child)
    {
        addedChildrenByName.put(child.getName(), child);
    }

    @Override
    public void onScrollEnded(int position)
    {
        // Only free-scrolling pagers track visibility here; paged ones fire their actions from
        // snapToNearestPage.
        if (paginate) return;
        Rect rect = new Rect();
        scrollView.getHitRect(rect);


        for(int i = 0; i < children.size(); i++)
        {
            // Every child is cast to PlacePanel.
            PlacePanel p = (PlacePanel)children.get(i);

            // A panel fires only when its in-view state changes. When several panels come into
            // view, the last one in list order sets the page.
            if (p.getLocalVisibleRect(rect))
            {            	
            	if(!p.isInView())
            	{
            		setPage(i + 1);
            		p.setInView(true);
            		notifyScrollToPage(i);
            	}
            }
            else
            {
            	if(p.isInView())
            	{
            		p.setInView(false);
            		notifyScrollAwayFromPage(i);
            	}
            }
        }
    }

    @Override
    public void addNode(WireNode child)
    {
        // The new panel is named from the node count before this node is added, so it follows the
        // existing placepanel names.
        int pageCount = getWireNode().getChildCount();
        PlacePanel placePanel = new PlacePanel(WireFragment.getCurrentActivity());
        placePanel.setRootView(getRootView());
        placePanel.setAttributeManager(new AttributeManager(getRootView(), placePanel));
        placePanel.setName("placepanel" + pageCount);
        placePanel.applyAttributes();

        // we need to support the <class> tag we see at the root of our
        // view
        if (child.getName().equals("class"))
        {
            // A "class" node is unwrapped: its children join the pager's wire node, while the
            // panel is still built from the class node itself.
            WireNode[] children = child.getChildren();

            // copy all children of our class tag in this includer
            for (int i = 0; i < children.length; i++)
            {
                getWireNode().addChild(children[i]);
            }
        }
        else
        {
            getWireNode().addChild(child);
        }

        try
        {
            NodeUtil.buildNodeList(wireManager, getRootView(), placePanel, child, new HashMap<String, String>());

            addChildContainer(placePanel);

            for(Container c : placePanel.getChildrenArray())
            {
            	placePanel.addView(c);
            }

            // Before the first layout the linear layout does not exist yet, so the panel is only
            // added to the children list.
            if(linearLayout != null)
            {
                linearLayout.addView(placePanel);
            }
        }
        catch(WireParseException e)
        {
            Logger2.error("Pager", e, "An error was encountered while building the child of a pager: %s ", e.getMessage());
        }
    }

    private void removeFromPanel(Container child, ViewParent parent)
    {
        PlacePanel panel = (PlacePanel)parent;
        panel.removeChildContainer(child);

        // remove the panel once it has no children left
        if(panel.children.isEmpty())
        {
            getLinearLayout().removeView(panel);
            children.remove(panel);
        }
    }
    
    @Override
    public void onScrollPositionChanged(int position)
    {
        if (scrollActionName != null)
        {
            try
            {
                // Runs with this pager's variables on every position change reported by the scroll
                // view.
                rootView.getActionManager().runAction(scrollActionName, this, getVariables(), this);
            }
            catch (Exception e)
            {
                Logger2.error("Pager", e, "Error running onscrollaway action %s for container %s.",
                        scrollActionName, getName());
            }
        }
    }

    private void removeFromLinearLayout(Container child, ViewParent parent)
    {
        // The local variable is the child's view parent, while the emptiness check below reads the
        // field.
        LinearLayout linearLayout = (LinearLayout)parent;
        linearLayout.removeView(child);

        // remove panel from linearlayout
        if(this.linearLayout.getChildCount() == 0)
        {
            removeView(linearLayout);
        }
    }

    @Override
    public void applyType(AttributeManager attributeManager)
    {
        super.applyType(attributeManager);
        String resetAction = attributeManager.getString("type", this);
        // Only the exact type "reset" moves the pager back to the first page, and it does so with
        // a smooth scroll.
        if(resetAction != null && resetAction.equals("reset"))
        {
            resetToFirstPage();
        }
    }
}
