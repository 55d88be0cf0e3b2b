package com.obsavio.android.core;

import com.obsavio.android.container.Container;

/**
 * Single-use task. After run() the container reference is gone, even when execute() throws.
 */
public abstract class LayoutTask implements Runnable
{
    Container container;
    
    protected LayoutTask(Container target)
    {
        container = target;
    }
    
    /**
     * Synchronized so the clear is seen by threads that later read the task, for example through
     * toString.
     */
    private synchronized void clearContainer()
    {
        container = null;
    }
    
    public Container getContainer()
    {
        return container;
    }
    
    @Override
    public void run()
    {
        try
        {
            execute();
        }
        finally
        {
            clearContainer();
        }
    }

    /**
     * This method is called at execution time, instead of run(), as run clears
     * the handle on the container when it is called.
     */
    protected abstract void execute();
    
    @Override
    public String toString()
    {
        // Reads the field once, so a concurrent clear gives an empty path instead of a
        // NullPointerException.
        Container target = container;
        return String.format("%s: %s", getClass().getSimpleName(), target == null ? "" : target.getPath());
    }
}
