package com.obsavio.android.container.collection;

import android.content.Context;

import com.obsavio.android.container.Container;
import com.obsavio.android.container.StyledPanel;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.util.Logger2;

import java.util.List;

/**
 * Holds the built nodes of one group. objectList is that group, which CollectionContainer compares
 * to tell whether the element can be kept.
 */
public class CollectionElement extends StyledPanel
{
    private List<WireNode> objectList;

    public CollectionElement(Context context)
    {
        super(context);
    }

    /**
     * Grows to the larger of its own and the child's size, then reports to a CollectionContainer
     * parent. Under any other parent it returns before super.buildDependents runs.
     */
    @Override
    protected void buildDependents(final Container child)
    {
        //Once all children are built, grow to fit them and hand this element to the collection.
        if (allChildrenBuilt())
        {
            if (getLayoutParams() == null)
            {
                Logger2.error("CollectionElement", "Layout parameters must not be null before children are built.");
                return;
            }

            getLayoutParams().width = Math.max(getLayoutParams().width, child.getLayoutParams().width);
            getLayoutParams().height = Math.max(getLayoutParams().height, child.getLayoutParams().height);

            Container parent = getParentContainer();
            if (!(parent instanceof CollectionContainer))
            {
                return;
            }
            ((CollectionContainer) parent).addElement(this);
        }
        super.buildDependents(child);
    }

    public List<WireNode> getObjectList()
    {
        return objectList;
    }

    public void setObjectList(List<WireNode> elements)
    {
        objectList = elements;
    }
}
