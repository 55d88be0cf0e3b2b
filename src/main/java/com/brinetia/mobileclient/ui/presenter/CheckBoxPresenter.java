/*
 * Binds a checkbox control model to its view. The constructor copies the model's style,
 * justification, checked state and border settings onto the view, then evaluates the formulas for
 * text, colours, font, border colour and alpha. Reads and writes of "Checked" go straight to the
 * view's checked state as 1.0 or 0.0. Any other property name falls through to the base presenter.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.Typeface;
import android.view.Gravity;

import app.flow.step.ItemBase;
import app.form.controls.CheckBoxControl;
import app.form.controls.ControlEvent;
import app.image.source.ImageResolver;

import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.component.TextComponent;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSICheckBox;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;

/**
 * Presenter that binds a CheckBoxControl model to a DSICheckBox view and exposes the checked state as
 * the numeric "Checked" property (1 or 0).
 */
public class CheckBoxPresenter extends TextPresenter<TextComponent> {

	private CheckBoxControl model;
	private DSICheckBox checkBox;

	/**
	 * Constructor for CheckBoxPresenter
	 *
	 * @param model associated CheckBoxControl
	 * @param view associated DSICheckBox view
	 * @param controlContext context
	 * @param formIndex the number of the form the control is on
	 */
	public CheckBoxPresenter(CheckBoxControl model, DSICheckBox view, ControlContext controlContext, int formIndex) {
		super(controlContext, view, model, formIndex);
		this.model = model;
		this.checkBox = view;
		view.setTag(properties);

		// The check-change listener is attached only when the model has a "Changed" event whose
		// fired flag is set; otherwise no listener is set here.
		for (int i = 0; i < model.flags.size(); i++) {
			ControlEvent event = model.flags.get(i);
			if (event.name.equals("Changed") &&
					event.fired) {
				view.setOnCheckedChangeListener(controlContext.getCheckChangeListener());
			}
		}
		view.setText(TextStyleUtils.buildStyledText("", TextStyleUtils.packStyleFlags(model.isBold(), model.isUnderline(), model.isItalic())));
		applyVisible(properties.isShown(controlContext.getControlRegistry().usesBaseDimensions()));
		// ORs CENTER_VERTICAL into the model's justification bits, so the vertical part of the
		// model value is always centred.
		setJustificationIndex(model.getJustification() | Gravity.CENTER_VERTICAL);
		setChecked(model.isChecked());
		properties.borders = model.bordered;
		// The model's layer value is used as the border thickness, which also sets the view's left
		// padding.
		applyBordersThickness(model.layer);
		applyBorders(model.bordered);
		checkProperties(true);
	}

	/**
	 * Uses &= rather than &&, so every formula is applied even after one fails. Passing true makes
	 * the result true regardless of the failures.
	 */
	private boolean checkProperties(boolean unused) {
		boolean status = true;
		status &= applyStringFormulasFor("Text");
		status &= applyStringFormulasFor("BackgroundColor");
		status &= applyStringFormulasFor("ForegroundColor");
		status &= applyStringFormulasFor("FontFamily");
		status &= applyNumericFormulasFor("FontSize");
		status &= applyStringFormulasFor("BordersColor");
		status &= applyNumericFormulasFor("Alpha");
		return unused || status;
	}

	private void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	private boolean isChecked() {
		return checkBox.isChecked();
	}

	@Override
	protected TextComponent createProperties(ItemBase node, int formIndex,
	                                         ImageResolver<Typeface> typefaceResolver, float defaultFontSize) {
		return new TextComponent(node, formIndex, typefaceResolver, defaultFontSize);
	}

	@Override
	protected boolean hasBorders() {
		return properties.borders;
	}

	@Override
	protected boolean applyBordersColor(String colorText) {
		// -1 is the fallback passed to the parser; as an ARGB int it is 0xFFFFFFFF, opaque white.
		int color = ColorParser.parseColor(colorText, -1);
		checkBox.setBorderColor(color);
		properties.bordersColor = colorText;
		return true;
	}

	@Override
	protected final ItemBase getControlModel() {
		return this.model;
	}

	@Override
	protected final boolean setGravity(int gravity) {
		// Forces vertical centring on every gravity change, e.g. Gravity.LEFT (3) becomes 3 | 16 =
		// 19.
		return super.setGravity(gravity | Gravity.CENTER_VERTICAL);
	}

	@Override
	public Double getPropertyAsNumber(String propName) {
		// Unknown property names read as 0.0 rather than null.
		if (!isValidPropertyName(propName)) return 0.0;
		else if (propName.equals("Checked")) {
			return booleanToNumber(isChecked());
		} else return super.getPropertyAsNumber(propName);
	}

	@Override
	public boolean setPropertyAsNumber(String propName, Double value) {
		if (!isValidNumericProperty(propName, value)) return false;
		else if (propName.equals("Checked")) {
			// Changes only the view's checked state, so later reads of "Checked" come from the
			// view, not the model.
			setChecked(isNonZero(value));
			return true;
		} else return super.setPropertyAsNumber(propName, value);
	}

	@Override
	protected boolean applyBorders(boolean bordered) {
		properties.borders = bordered;
		if (bordered) checkBox.showBorder();
		else checkBox.hideBorder();
		return true;
	}

	@Override
	protected boolean applyBordersThickness(int thickness) {
		checkBox.setBorderThickness(thickness);
		properties.strokeWidth = thickness;
		// Left padding equals the border thickness in pixels and the other sides get 0, e.g.
		// thickness 2 gives padding (2, 0, 0, 0).
		checkBox.setPadding(thickness, 0, 0, 0);

		return true;
	}
}
