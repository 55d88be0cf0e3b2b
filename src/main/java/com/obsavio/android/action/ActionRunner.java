/*
 * Wraps one call to the root view's ActionManager.runAction in a Runnable, so a named action can
 * be started later from a handler or another thread. The constructor fixes the root view, action
 * name and container, and run() looks the name up and queues the action, logging any failure
 * instead of throwing it.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;
import com.obsavio.android.util.Logger2;

import java.util.Map;

/**
 * Runs a named action on a container through the root view's action manager.
 */
public class ActionRunner implements Runnable {
	private Container container;
	private String actionName;
	private RootView rootView;
	private Map<String, String> variables;

	void setRootView(RootView r) {
		this.rootView = r;
	}

	@Override
	public void run() {
		if (this.rootView == null)
			Logger2.error("ActionRunner", "RootView was null.  This is a programmer error.");
		if (container == null) {
			Logger2.warn("ActionRunner", "Active container was null: defaulting to RootView (this is a programmer issue).");
			// A null container falls back to the root view, so the action still has a container to
			// run on and to use as its parent.
			this.container = rootView;
		}
		try {
			// No constructor sets the variables map, so null is passed on and runTemplate adds no
			// initial variables; an unknown name makes runNamedAction throw, which the catch below
			// logs.
			this.rootView.getActionManager().runAction(actionName, container, variables);
		} catch(Exception ex) {
			Logger2.error("ActionRunner",ex,"Error running action: %s.", ex.getMessage());
		}
	}
	void setActionName(String actionName){this.actionName=actionName;}
	void setContainer(Container container){this.container=container;}

	public ActionRunner(RootView rootView, String actionName, Container container) {
		this(rootView, actionName);
		setContainer(container);
	}

	/**
	 * Private, so every public construction also has to supply a container.
	 */
	private ActionRunner(RootView rootView, String actionName) {
		setRootView(rootView);
		setActionName(actionName);
	}

}
