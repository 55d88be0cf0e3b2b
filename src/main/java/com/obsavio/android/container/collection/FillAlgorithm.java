/*
 * Base type for the strategies a CollectionPage uses to decide whether a container fits, where it
 * goes, and how far the page has grown. create picks the implementation from a mode string.
 */
package com.obsavio.android.container.collection;

import android.graphics.Rect;

import com.obsavio.android.container.Container;

import java.lang.reflect.Constructor;

public abstract class FillAlgorithm
{

    /**
     * Types of layout algorithms.
     */
    private enum AlgorithmType
    {
        Rows("rows", ColumnFillAlgorithm.class),
        Flow("flow", GridFillAlgorithm.class),
        Columns("columns", RowFillAlgorithm.class);

        private final String name;
        private final Class<? extends FillAlgorithm> implementation;

        AlgorithmType(String name, Class<? extends FillAlgorithm> implementation)
        {
            this.name = name;
            this.implementation = implementation;
        }
    }

    public abstract boolean canFit(Container c);

    /**
     * Matches mode against each type's name and builds that class through its public no-argument
     * constructor. An unknown or null mode gives a ColumnFillAlgorithm. A reflection failure
     * becomes a RuntimeException naming the mode.
     */
    public static FillAlgorithm create(String mode)
    {

        for (AlgorithmType t : AlgorithmType.values())
        {

            if (t.name.equals(mode))
            {
                Class<? extends FillAlgorithm> implementation = t.implementation;
                try
                {
                    Constructor<? extends FillAlgorithm> fac = implementation.getConstructor();
                    return fac.newInstance();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(String.format("Error instantiating fill algorithm `%s`", mode));
                }
            }
        }

        return new ColumnFillAlgorithm();
    }

    public abstract Rect getRect(Container c);

    /**
     * Height comes before width, the order in which CollectionPage passes its maxima.
     */
    public abstract void layout(int height, int width);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract boolean isLaidOut();
}
