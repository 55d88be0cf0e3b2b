/*
 * Presents a scroll panel and places the model's children into the panel's inner container. A
 * LegendComponent state object is stored as the panel's tag. The constructor builds the panel and
 * marks every child visible. It pushes the model on the selector stack only for the populate call.
 * It then applies visibility and the BackgroundColor and Alpha formulas, and adds the panel to the
 * screen's controls. Layout height and width are copied onto the inner container, and both
 * property setters check the name before applying a value.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.Color;

import java.util.Stack;

import app.form.controls.ScrollViewControl;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;

import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.component.LegendComponent;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.ScrollPanelLayout;

/**
 * Delegate to handle storage and processing on behalf of ScrollView controls.
 */
public class PanelPresenter extends ViewGroupPresenter {
	
	private ScrollViewControl model;
	
	private LegendComponent state;
	
	private ScrollPanelLayout panel;
	
	/**
	 * Default presenter constructor.
	 *
	 * @param model
	 * @param theScrollPanel
	 * @param index
	 */
	public PanelPresenter(ScrollViewControl model, ScrollPanelLayout theScrollPanel, ControlContext host, int index, Stack<NamedSelector> selectors) {
		super(host, theScrollPanel);
		this.model = model;
		panel = theScrollPanel;
		panel.build();
		state = new LegendComponent(model, index);
		panel.setTag(state);
		selectors.push(model);
		if (model.getChildren().size() > 0) {
			// Every child's visibleFlag is forced to true before populate, whatever the model
			// held.
			for (ItemBase someone : model.getChildren()) {
				someone.visibleFlag = true;
			}
			// children are placed into the panel's inner container
			host.populate(panel.getPanelInnerContainer(), model.getChildren(), selectors);
		}
		selectors.pop();
		applyVisible(state.isShown(host.getControlRegistry().usesBaseDimensions()));
		applyFormulas();
		host.getScreen().controls.add(panel);
	}
	
	/**
	 * Evaluate the background color and alpha formulas.
	 */
	private boolean applyFormulas() {
		boolean result;
	    result = applyStringFormulasFor("BackgroundColor");
	    result &= applyNumericFormulasFor("Alpha");
		return result;
	}

	@Override
	protected void setLayoutHeight(int theValue) {
		super.setLayoutHeight(theValue);
		// The inner container must already have layout params; the new height is written into them
		// in place.
		panel.getPanelInnerContainer().getLayoutParams().height = theValue;
	}
	
	@Override
	public void applyBackgroundColor(String theVal) {
    	// Null, empty, or input that ColorParser maps to transparent leaves the panel transparent
    	// and stores "#00000000"; any other value is stored as given, e.g. "#FF0000" stays
    	// "#FF0000".
    	int backgroundColor = Color.TRANSPARENT;
    	if (theVal != null && theVal.length() > 0) {
			backgroundColor = ColorParser.parseColor(theVal, Color.TRANSPARENT);
    	}
    	if (backgroundColor == Color.TRANSPARENT) {
    		state.backgroundColor = "#00000000";
    	} else {
    		state.backgroundColor = theVal;
    	}
    	panel.setBackgroundColor(backgroundColor);
    }
	
	@Override
	protected void setLayoutWidth(int theLayoutWidth) {
		super.setLayoutWidth(theLayoutWidth);
		panel.getPanelInnerContainer().getLayoutParams().width = theLayoutWidth;
	}
	
	@Override
	protected ItemBase getControlModel() {
		return model;
	}
	
	@Override
	public boolean setPropertyAsNumber(String propertyName, Double value) {
		boolean result = isValidNumericProperty(propertyName, value);
		if (!result) return false;
		if (propertyName.equals("Enabled")) {
			// Only exactly 1 enables the panel; any other value, such as 2, disables it, and the
			// value is then also passed to the base setter.
			panel.setEnabled(value == 1d ? true : false);
		}
		return super.setPropertyAsNumber(propertyName, value);
	}
	
	@Override
	public boolean setPropertyAsString(String propertyName, String value) {
		// Unknown names are rejected before any change; BackgroundColor is handled here and
		// reports true.
		boolean result = isValidPropertyName(propertyName);
		if (!result) return false;
		if (propertyName.equals("BackgroundColor")) {
			applyBackgroundColor(value);
		} else {
			return super.setPropertyAsString(propertyName, value);
		}
		return true;
	}
}
