/*
 * Background task that hands each style child of the given nodes to the root's style manager, then
 * runs onDone, which starts the next build stage.
 */
package com.obsavio.android.core;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.util.Logger2;

public class StyleBuilder extends WireTask<WireNode, Void, Void> {
	private RootView root = null;
	private Runnable onDone = null;
	
	public StyleBuilder(RootView root, Runnable onDone) {
		this.root = root;
		this.onDone = onDone;
	}
	
	@Override
	protected Void doWork(WireNode... nodes) {
		Logger2.info("StyleBuilder", "Building styles.");
        for (WireNode node : nodes) {
        	// Null nodes are skipped, and only children named style, matched case-insensitively,
        	// are registered.
        	if (node != null) {
                try {
                    for (WireNode styleNode : node.getChildren()) {
                        if (styleNode.getName().equalsIgnoreCase("style")) {
                            // Each registration holds the root's monitor.
                            synchronized (root) {   
                                root.getStyleManager().addStyle(styleNode.getAttributes());
                            }
                        }
                    }        
                } catch (WireParseException ex) {
                    ((WireFragment) WireFragment.getInstance()).showWireError(ex);
                }   
            }
        }
        Logger2.info("StyleBuilder", "Done building styles.");
        onDone.run();
		return null;
	}

}
