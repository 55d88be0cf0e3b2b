/*
 * Builds a container from each given node in turn through NodeUtil and runs an optional completion
 * callback when the task reports its result. A parse failure shows an error through the
 * WireFragment instance, clears the callback and yields null.
 */
package com.obsavio.android.core;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class NodeListBuilder extends WireTask<WireNode, Void, Container> {

    private final RuntimeManager context;
    private final RootView cache;
    private final Container target;
    private final Map<String, String> options;
    private Runnable completionCallback;

    public NodeListBuilder(RuntimeManager context, RootView cache, Container target, Map<String, String> options) {
        this.context = context;
        this.cache = cache;
        this.target = target;
        this.options = options;
    }

    @Override
    protected Container doWork(WireNode... nodes) {

        // Stays null when no nodes are passed, and each iteration overwrites it, so only the last
        // node's container is returned.
        Container container = null;

        Logger2.info("NodeListBuilder", "Building node list.");

        for (WireNode node : nodes) {

            try {

                container = NodeUtil.buildContainer(context, cache, target, node, options);

            } catch (WireParseException e) {

                // Cleared so that onTaskResult skips the callback after a failed build.
                completionCallback = null;
                ((WireFragment) WireFragment.getInstance()).showWireError(e);
                return null;
            }

        }

        Logger2.info("NodeListBuilder", "Done building node list.");

        return container;
    }

    @Override
    protected void onTaskResult(Container container) {

        // Read once into a local so the null check and the call see the same value.
        Runnable completionCallback = this.completionCallback;
        if (completionCallback != null) {
            completionCallback.run();
        }
    }

    /**
     * A callback set before a parse failure in doWork is discarded by that failure.
     */
    public void setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }
}
