/*
 * Holds one row of a data list as a StyledPanel. Its full layout runs only while needsBuildLayout
 * is set, but applyLayout marks it built in every case. Container registration is passed up to the
 * parent container. A dependent is detached from its current view parent and given this panel's
 * parent container as its parent.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.view.ViewGroup;

import com.obsavio.android.util.Logger2;

import java.util.Map;

/**
 * A panel that holds one row of a data list.
 */
public class PlacePanel extends StyledPanel {
	private boolean inView = false;
	/**
	 * Starts true. layoutPlacePanels clears it after the first layout, and applyAttributes(Map) sets
	 * it again.
	 */
	private boolean needsBuildLayout = true;
	
	public PlacePanel(Context context) {
		super(context);
	}
	
	public boolean isInView() {
		return inView;
	}

	public boolean needsBuildLayout() {
		return needsBuildLayout;
	}
	
	@Override
	public void registerContainer(String name, Container container) {
		Container parent = getParentContainer();
		// An unparented panel logs the problem and drops the registration.
		if (parent == null) {
			Logger2.error("PlacePanel", "Couldn't set state %s for container %s.  This PlacePanel isn't parented.", name, container);
			return;
		}
		parent.registerContainer(name, container);
	}

	@Override
	public void buildDependents(Container container) {
		// The view is removed from its old parent first, because a view can have only one parent.
		if(container.getParent() != null){
			ViewGroup vg = (ViewGroup)container.getParent();
			vg.removeView(container);
		}
		attachOrphanChildren();
		
		container.setParent(getParentContainer());
	}
	
	@Override
	public void applyLayout() {
		// A panel that no longer needs a build skips super.applyLayout but is still marked as
		// built.
		if (needsBuildLayout()) {
			super.applyLayout();
		}
		setLayoutBuilt(true);
	}
	

	
	public void setInView(boolean value) {
		inView = value;
	}

	public void setNeedsBuildLayout(boolean value) {
		this.needsBuildLayout = value;
	}
	
	@Override
	public void applyAttributes(Map<String, String> pattrs) {
		setNeedsBuildLayout(true);
	}
}
