/*
 * Callback that receives an Action once that action has completed.
 */
package com.obsavio.android.action;

public interface ActionListener {
	public void onActionComplete(Action action);
}
