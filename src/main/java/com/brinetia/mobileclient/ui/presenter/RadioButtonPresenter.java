/*
 * Presents a radio button whose text, colors, font, border color and alpha come from formulas on
 * the model. The TextComponent properties object from the base class is stored as the button's
 * tag. The constructor evaluates those formulas and sets the initial checked state from
 * model.selected. It attaches the host's check listener only when the Selected property resolves.
 * Border flag, color and thickness are pushed straight to the button and mirrored into the
 * properties for reading back.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.Color;
import android.graphics.Typeface;

import app.form.controls.RadioButtonControl;
import app.flow.step.ItemBase;
import app.image.source.ImageResolver;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.component.TextComponent;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSIRadioButton;

/**
 * Presenter for radio button controls.
 */
public class RadioButtonPresenter extends TextPresenter<TextComponent> {
	
	private RadioButtonControl model;
	
	private DSIRadioButton radioButton;

	/**
	 * @param model
	 * @param host
	 * @param theIndex
	 */
	public RadioButtonPresenter(RadioButtonControl model, ControlContext host, int theIndex) {							    
		super(host, new DSIRadioButton(AppMain.context), model, theIndex);
		this.model = model;
		radioButton = (DSIRadioButton) getView();
		radioButton.setTag(properties);
		validateProperties(true);
		// The checked state is set before the listener is attached, so this initial value is not
		// reported to the host's listener.
		radioButton.setChecked(model.selected);
		if (properties.resolve("Selected", model)) {
			radioButton.setOnCheckedChangeListener(host.getCheckChangeListener());
		}
		applyNumericFormulasFor("Enabled");
		applyNumericFormulasFor("Visible");
		applyVisible(properties.isShown(host.getControlRegistry().usesBaseDimensions()));
	}
	
	/**
	 * Evaluate all formula-driven properties.
	 *
	 * @return true when the init flag is set, otherwise the combined result
	 */
	private boolean validateProperties(boolean theInitFlag) {
		boolean result;
		result = applyStringFormulasFor("Text");
		result &= applyStringFormulasFor("BackgroundColor");
		result &= applyStringFormulasFor("ForegroundColor");
		result &= applyStringFormulasFor("FontFamily");
		result &= applyNumericFormulasFor("FontSize");
	    result &= applyStringFormulasFor("BordersColor");
	    result &= applyNumericFormulasFor("Alpha");
		// With the init flag set the combined formula result is discarded; both callers here pass
		// true, so refreshControl always reports success.
		return theInitFlag ? true : result;
	}

	@Override
	protected TextComponent createProperties(ItemBase model, int theIndex,
			ImageResolver<Typeface> resolver, float textSize) {
		// Supplies a plain TextComponent as this presenter's properties type, built with the given
		// typeface resolver and text size.
		return new TextComponent(model, theIndex, resolver, textSize);
	}

	@Override
	protected boolean hasBorders() {
		return properties.borders;
	}

	@Override
	protected boolean applyBordersColor(String incoming) {
		boolean result = true;
		// The raw incoming string is kept for reading back, while the button gets the parsed color
		// with white as the default.
		radioButton.setBorderColor(ColorParser.parseColor(incoming, Color.WHITE));
		properties.bordersColor = incoming;
		return result;
	}
	
	
	@Override
	protected ItemBase getControlModel() {
		return model;
	}

	@Override
	public Double getPropertyAsNumber(String propertyName) {
		Double result = null;
		if (propertyName.equals("Selected")) {
			// Selected is read from the live button, so it reflects taps since construction rather
			// than model.selected.
			result = booleanToNumber(radioButton.isChecked());
		} else {
			result = super.getPropertyAsNumber(propertyName);
		}
		return result;
	}



	@Override
	public boolean refreshControl(boolean theValue) {
		return validateProperties(true);
	}

	@Override
	public boolean setPropertyAsNumber(String propertyName, Double value) {
		boolean result = false;
		if (propertyName.equals("Selected")) {
			// Any non-zero value checks the button; when the checked state changes, an attached
			// listener is notified.
			radioButton.setChecked(isNonZero(value));
			result = true;
		} else {
			result = super.setPropertyAsNumber(propertyName, value);
		}
		return result;
	}
	
	@Override
	protected boolean applyBorders(boolean theBorders) {
		properties.borders = theBorders;
		// The borders flag shows or hides the button's border.
		if (properties.borders) {
			radioButton.showBorder();
		} else {
			radioButton.hideBorder();
		}
		return true;
	}
	
	@Override
	protected boolean applyBordersThickness(int theThickness) {
		// The button draws the new thickness and properties.strokeWidth keeps it for reading back.
		radioButton.setBorderThickness(theThickness);
		properties.strokeWidth = theThickness;
		return true;
	}


}
