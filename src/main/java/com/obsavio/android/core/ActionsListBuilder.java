/*
 * Builds a tree of actions from a node tree on its own thread. run starts from the container's
 * action manager as the root action. buildActions turns each child node into an action through the
 * runtime's layout factory and then recurses into that node. The callback runs on this same thread
 * after the whole walk ends. The root node itself yields no action; only its descendants do.
 */
package com.obsavio.android.core;

import com.obsavio.android.action.Action;
import com.obsavio.android.container.RootView;
import com.obsavio.android.util.Logger2;

/**
 * Constructs the tree of actions described by a given node.
 */
class ActionsListBuilder extends Thread {
    private final Runnable callback;
    private RuntimeManager runtime;
    private RootView container;
    private final WireNode rootNode;

    public ActionsListBuilder(RuntimeManager runtime, RootView container, Runnable callback, WireNode rootNode) {
        super();

        this.runtime = runtime;
        this.container = container;
        this.callback = callback;
        this.rootNode = rootNode;
    }

    private void buildActions(Action parent, RootView container, WireNode parentNode) {
        if (parentNode == null)
            return;

        ElementFactory factory = runtime.getLayout();
        WireNode[] childNodes = parentNode.getChildren();

        for (WireNode childNode : childNodes) {
            try {
                // Nodes named platform, in any letter case, are skipped together with their whole
                // subtree.
                if (childNode.getName().equalsIgnoreCase("platform")) continue;

                Action childAction = factory.createElement(parent.getActionManager(), parent, childNode.getName(), childNode.getAttributes());
                childAction.setParent(parent);
                synchronized (parent) {
                    parent.addChild(childAction);
                }

                // A container set while the action was created is kept; only actions without one
                // get the shared container.
                if (childAction.getContainer() == null) {
                    childAction.setContainer(container);
                }

                buildActions(childAction, container, childNode);
            } catch (Exception e) {
                Logger2.error("ActionsListBuilder", e, "Error building actions: %s", e.getMessage());
            }
        }
    }

    @Override
    public synchronized void run() {
        Logger2.info("ActionsListBuilder", "Building actions.");
        buildActions(container.getActionManager(), container, rootNode);
        Logger2.info("ActionsListBuilder", "Done building actions.");
        callback.run();
    }

}
