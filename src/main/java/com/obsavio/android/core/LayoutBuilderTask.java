/*
 * Queued layout step for one container: LayoutTask.run calls execute, which builds the container's
 * layout and then runs the optional callback, and LayoutTask clears the container reference
 * afterwards.
 */
package com.obsavio.android.core;

import com.obsavio.android.container.Container;
import com.obsavio.android.container.IncludeException;
import com.obsavio.android.util.Logger2;

/**
 * Runs applyLayout on its container and then the optional callback. The callback runs only if the
 * build didn't throw.
 */
public class LayoutBuilderTask extends LayoutTask
{
    private final Runnable callback;
    
    public LayoutBuilderTask(Container container, Runnable callback)
    {
        super(container);
        this.callback = callback;
    }
    
    @Override
    protected void execute()
    {
        try
        {
            container.applyLayout();
            if (null != callback)
            {
                callback.run();
            }
        }
        catch(IncludeException ex)
        {
            // An IncludeException is only logged at info level, and nothing escapes execute, so
            // the queue moves on.
            Logger2.info(LayoutBuilderTask.class.getSimpleName(), ex.getMessage());
        }
        catch(Throwable t)
        {
            Logger2.error(LayoutBuilderTask.class.getSimpleName(), t, "There was an error building a layout: %s.  Container %s.", t.getMessage(), container);
        }
    }
}
