package com.obsavio.android.container.collection;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obsavio.android.container.Container;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.util.Logger2;

import java.util.Map;

/**
 * A page that places its children itself, at the rectangles its fill algorithm hands out. Both
 * maximum sizes start at Integer.MAX_VALUE, meaning no limit until set.
 */
public class CollectionPage extends Container
{

    //How tall can this be?
    private int maxHeight = Integer.MAX_VALUE;

    //How wide can this be?
    private int maxWidth = Integer.MAX_VALUE;

    //What algorithm are we using to fill subcontainers.
    private FillAlgorithm algorithm;

    public CollectionPage(Context context, CollectionContainer.Orientation orientation)
    {
        super(context);
        //The page places its own children.
        positionsChildren = true;
    }

    @Override
    public void applyAttributes(Map<String, String> attributes)
    {
    }

    //Lays out the fill algorithm within the page's maximum size.
    public void layoutFillAlgorithm()
    {
        // Requires setLayoutAlgorithm to have run, since the algorithm is null until then.
        algorithm.layout(maxHeight, maxWidth);
    }

    /**
     * Moves child and, recursively, every descendant under its container parent. Each view is
     * detached first because addView throws for a view that already has a parent.
     */
    void reparentTree(Container parent, Container child)
    {
        if (child.getParent() != null)
        {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        parent.addView(child);
        for (Container c : child.getChildrenArray())
        {
            reparentTree(child, c);
        }

    }

    @Override
    public void addChildContainer(Container child)
    {
        // Checked before anything changes, so a full page is never modified.
        if (!hasRoomFor(child))
        {
            throw new RuntimeException("Tried to add a container to a full page.  This is a programmer error.");
        }

        super.addChildContainer(child);

        reparentTree(this, child);

        // The rect becomes the child's position and size; its right and bottom edges are inclusive.
        // For example, Rect(10, 0, 109, 39) gives xpos 10, width 100, ypos 0 and height 40.
        Rect r = algorithm.getRect(child);

        Logger2.info("CollectionPage", "Rect %s for container %s.", r, child);

        AttributeManager mgr = child.getAttributeManager();

        mgr.setAttribute("xpos", String.valueOf(r.left));
        mgr.setAttribute("width", String.valueOf(r.right - r.left + 1));
        mgr.setAttribute("ypos", String.valueOf(r.top));
        mgr.setAttribute("height", String.valueOf(r.bottom - r.top + 1));

        ((WireLayout.LayoutParams) child.getLayoutParams()).x = r.left;
        ((WireLayout.LayoutParams) child.getLayoutParams()).y = r.top;

        ((WireLayout.LayoutParams) child.getLayoutParams()).addRule(RelativeLayout.ALIGN_START);
        ((WireLayout.LayoutParams) child.getLayoutParams()).addRule(RelativeLayout.ALIGN_END);

        //Grow the page to the space the algorithm has used so far.
        getLayoutParams().width = algorithm.getWidth();
        getLayoutParams().height = algorithm.getHeight();
    }

    @Override
    public void applyLayout()
    {
        super.applyLayout();

        //Only run the layout if the algorithm hasn't laid out yet.
        if (!algorithm.isLaidOut())
        {
            algorithm.layout(maxHeight, maxWidth);
        }

        // Once built, the page takes its full maximum size, replacing the size it grew to in
        // addChildContainer.
        getLayoutParams().height = maxHeight;
        getLayoutParams().width = maxWidth;
        setLayoutBuilt(true);
    }

    public void setLayoutAlgorithm(String mode)
    {
        algorithm = FillAlgorithm.create(mode);
    }

    public void setMaxHeight(int height)
    {
        maxHeight = height;
    }

    public void setMaxWidth(int width)
    {
        maxWidth = width;
    }

    /**
     * Delegates entirely to the algorithm; no size check happens here.
     */
    public boolean hasRoomFor(Container c)
    {
        return algorithm.canFit(c);
    }
}
