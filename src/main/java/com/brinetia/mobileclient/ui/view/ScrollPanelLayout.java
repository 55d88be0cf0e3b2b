/*
 * Vertical layout holding a ScrollView that wraps a ChildContainerView, both filling the parent.
 * build() must run before getPanelInnerContainer or setBackgroundColor, because panelContainer
 * stays null until then. Children go into the inner container, which is also where the background
 * colour is applied.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.DSILinearLayout;

public class ScrollPanelLayout extends DSILinearLayout{
	Context context = null;
	ChildContainerView panelContainer = null;

	public ScrollPanelLayout(Context context) {
		super(context);
		this.context = context;
	}
	
	public void build() {
		setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll  = new ScrollView(context);
		// Inverts the ScrollView's current smooth-scrolling setting instead of setting a fixed
		// value.
		scroll.setSmoothScrollingEnabled(!scroll.isSmoothScrollingEnabled());		
		// The inner container is built with AppMain.context, not the context passed to this
		// layout.
		panelContainer = new ChildContainerView(AppMain.context);
		scroll.addView(panelContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	public ChildContainerView getPanelInnerContainer(){
		return panelContainer;
	}
	
	@Override
	public void setBackgroundColor(int color) {
		try{
			// Colours the inner container rather than this layout. On failure the error is logged
			// and the colour 0 (transparent) is tried.
			panelContainer.setBackgroundColor(color);
		}
		catch (Exception e){
			Services.fileOptions.logError(1, "Error in setting background for ScrollView", e);
			panelContainer.setBackgroundColor(0);
		}
		
	}
	
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled); 
		if (enabled) {
			setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		} else {
			// Disabling blocks focus from reaching the children, so controls inside the scroll
			// area cannot be focused.
			setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
	}
}
