package com.brinetia.mobileclient.ui.presenter;

import android.view.View;
import android.view.ViewGroup;

import com.brinetia.mobileclient.ui.view.ControlContext;

/**
 * Presenter for widgets which are subclasses of android.view.ViewGroup
 */
public abstract class ViewGroupPresenter extends Presenter {

	private ViewGroup group;

	/**
	 * Constructor
	 * @param context control context
	 * @param group the presented view group
	 */
	public ViewGroupPresenter(ControlContext context, ViewGroup group) {
		super(context);
		this.group = group;
	}

	/**
	 * Focus blocking is applied only when the base class reports that the enabled state was
	 * applied.
	 */
	@Override
	public boolean applyEnabled(boolean enabled) {
		boolean ret = super.applyEnabled(enabled);
		if(ret) {
			// When disabled, the group blocks all descendants from taking focus. When enabled,
			// children get focus before the group itself.
			group.setDescendantFocusability(enabled ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
		return ret;
	}

	@Override
	public View getView() {
		return group;
	}
}
