/*
 * Runs NodeUtil.buildNodeList as a WireTask for each node it is given, using the runtime manager,
 * root view, parent container and parameters fixed at construction, then calls an optional
 * completion callback. A parse failure on one node goes to the WireFragment instance's error
 * display, and the loop carries on with the next node, so one bad node does not stop the rest.
 */
package com.obsavio.android.core;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;

import java.util.Map;

public class NodeBuildTask extends WireTask<WireNode, Void, Void> {

	private final RuntimeManager context;
	private final RootView rootView;
	private final Container parent;
	/**
	 * Stays null unless setOnFinished is called, in which case onTaskResult does nothing.
	 */
	private Runnable onFinished;
	private final Map<String, String> params;

	public NodeBuildTask(RuntimeManager context, RootView rootView, Container parent, Map<String, String> params) {
		this.context = context;
		this.rootView = rootView;
		this.parent = parent;
		this.onFinished = null;
		this.params = params;
	}

	@Override
	protected Void doWork(WireNode... nodes) {
		for (WireNode node : nodes) {
			try {
				NodeUtil.buildNodeList(context, rootView, parent, node, params);
			} catch (WireParseException e) {
				((WireFragment) WireFragment.getInstance()).showWireError(e);
			}
		}

		return null;
	}

	@Override
	protected void onTaskResult(Void result) {
		if (onFinished != null) {
			onFinished.run();
		}
	}

	public void setOnFinished(Runnable onFinished) {
		this.onFinished = onFinished;
	}
}
