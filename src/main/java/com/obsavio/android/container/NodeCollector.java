package com.obsavio.android.container;

import com.obsavio.android.core.WireNode;

/**
 * Receives wire nodes one at a time; DataListContainer keeps them as row templates.
 */
public interface NodeCollector {
	void addNode(WireNode node);
}
