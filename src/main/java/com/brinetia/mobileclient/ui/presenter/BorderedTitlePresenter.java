/*
 * Builds a vertical container with a title text view above a child panel, and gives the container
 * one of four border drawables chosen by the borders and transparency flags. A GridComponent state
 * object is stored as the container's tag. It holds the title, border, transparency, color and
 * stroke values that the property getters read back. The constructor applies the formula-driven
 * properties first, then populates the model's children into the panel. Border color and thickness
 * changes are painted onto whatever background drawable is current, so they are visible only while
 * borders are on.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.form.controls.FormulaPanel;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.DSILinearLayout;
import com.brinetia.mobileclient.ui.DpUtils;
import com.brinetia.mobileclient.ui.component.ChartComponent;
import com.brinetia.mobileclient.ui.component.GridComponent;
import com.brinetia.mobileclient.ui.view.BorderedTextView;
import com.brinetia.mobileclient.ui.view.ChildContainerView;
import com.brinetia.mobileclient.ui.view.ControlContext;

import java.util.Stack;

/**
 * Delegate for BorderedTitle views.
 */
public class BorderedTitlePresenter extends ViewGroupPresenter {
	
	/**
	 * Reference to the model.
	 */
	private FormulaPanel model;
	
	/**
	 * Control state, also set as the container's tag; getPropertyAsString reads the title back
	 * through that tag rather than through this field.
	 */
	private GridComponent state;
	
	private DSILinearLayout container;
	
	private BorderedTextView titleView;
	
	/**
	 * Stroke color used by applyBorderStroke; applyBordersColor passes white to ColorParser as the
	 * default.
	 */
	private int borderColor = Color.WHITE;
	
	/**
	 * Border thickness, also used as the title's inset.
	 */
	private int borderThickness;
			

	/**
	 * Default constructor.
	 *
	 * @param model
	 * @param host
	 */
	public BorderedTitlePresenter(FormulaPanel model, ControlContext host, int theIndex, Stack<NamedSelector> selectors) {
		// The container is created here and handed to the base, then fetched back through getView
		// and cast so its orientation and children can be set.
		super(host, new DSILinearLayout(AppMain.context));
		this.model = model;
		container = (DSILinearLayout) getView();
		container.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams inner = new RelativeLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.MATCH_PARENT, 
	    		20);
		inner.leftMargin = 0;
	    inner.topMargin = 0;
	    titleView = new BorderedTextView(AppMain.context);
	    // The title view gets its own GridComponent under the "_title" name, and its visibility
	    // decides applyVisible below; the container's GridComponent is a separate object.
	    ChartComponent titleBar = new GridComponent("_title", model, theIndex);
	    titleView.setTag(titleBar);
    	state = new GridComponent(model, theIndex); 
    	container.setTag(state);
	    titleView.setPadding(2, 0, 0, 0);
	    container.addView(titleView, new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.WRAP_CONTENT, 
	    		LinearLayout.LayoutParams.WRAP_CONTENT));
	    applyNumericFormulasFor("Enabled");
	    applyNumericFormulasFor("Visible");
	    // applyBackground picks one of four drawables from state.borders and the transparency
	    // flag, e.g. borders on and transparent gives myborder_bg_transparent.
	    applyBackground(model.getBackgroundTransparent());
	    // Evaluates the Text, BordersColor and Alpha formulas; the combined result is not used
	    // here.
	    validateProperties();
		applyVisible(titleBar.isShown(host.getControlRegistry().usesBaseDimensions()));
	    ChildContainerView panel = new ChildContainerView(AppMain.context);
	    container.addView(panel, new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.MATCH_PARENT));
		// The model sits on top of the selector stack only while the children are populated; the
		// pop restores the stack the caller passed in, even when there are no children.
		selectors.push(model);
		if (model.getChildren().size() > 0) {
			host.populate(panel, model.getChildren(), selectors);
		}
		selectors.pop();
	}
	
	/**
	 * Set the title text; an empty title collapses the title view.
	 *
	 * @param text
	 */
	private void setTitle(String text) {
		// state.title is what getPropertyAsString returns for Text; text must not be null because
		// its length is read below.
		state.title = text;
		titleView.setText(text);
		ViewGroup.LayoutParams params = titleView.getLayoutParams();
		// An empty title zeroes the height on the existing params object so the title row
		// collapses.
		if (text.length() == 0) {
			if (params.height != 0) {
				params.height = 0;
			}
		} else {
			// A non-empty title restores WRAP_CONTENT in both directions, replacing the params
			// only when one differs, e.g. after an empty title set the height to 0.
			if (params.width != LinearLayout.LayoutParams.WRAP_CONTENT || 
					params.height != LinearLayout.LayoutParams.WRAP_CONTENT) {
				params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				titleView.setLayoutParams(params);
			}
		}
	}

	/**
	 * Set the appearance as specified.
	 *
	 * @param theTransparency
	 */
	private boolean applyBackground(boolean theTransparency) {
		// Always returns true; the stroke or no-stroke variant depends on state.borders, so that
		// flag must already hold its current value.
		boolean result = true;
		state.backgroundTransparent = theTransparency;
        if (state.borders) {
        	container.setBackgroundDrawable(AppMain.context.getResources().
					getDrawable(theTransparency? R.drawable.myborder_bg_transparent : R.drawable.myborder));
        } else {
        	container.setBackgroundDrawable(AppMain.context.getResources().
					getDrawable(theTransparency? R.drawable.myborder_no_stroke_bg_transparent : R.drawable.myborder_no_stroke));
        }
		return result;
	}
	
	private boolean validateProperties() {
		boolean result;
	    result = applyStringFormulasFor("Text");
	    result &= applyStringFormulasFor("BordersColor");
	    result &= applyNumericFormulasFor("Alpha");
		return result;
	}
	
	@Override
	protected boolean applyBorders(boolean theBorders) {
		boolean result = true;
		// The drawable is swapped here only when the flag changes, but applyBackground below sets
		// it again in every case, choosing the transparency variant as well.
		if (state.borders != theBorders) {
			state.borders = theBorders;
			container.setBackgroundDrawable(AppMain.context.getResources().
				getDrawable(theBorders ? R.drawable.myborder : R.drawable.myborder_no_stroke));
		}
		applyBackground(state.backgroundTransparent);
		// Runs last so the current stroke color and thickness are applied to the drawable that
		// applyBackground just set.
		applyBorderStroke();
		return result;
	}

	@Override
	protected boolean applyBordersColor(String incoming) {
		boolean result = true;
		// state.bordersColor keeps the raw incoming string, so the getter returns what was set
		// rather than the parsed color.
		borderColor = ColorParser.parseColor(incoming, Color.WHITE);
		applyBorderStroke();
		state.bordersColor = incoming;
		return result;
	}
	
	@Override
	protected boolean applyBordersThickness(int theThickness) {
		// Stored before applyBorderStroke reads it; the value is in dp and also sets the title
		// inset.
		borderThickness = theThickness;
		applyBorderStroke();
		state.strokeWidth = theThickness;
		return true;
	}
	
	@Override
	protected ItemBase getControlModel() {
		return model;
	}
	
	/**
	 * Re-apply the border stroke and title inset when borders are shown.
	 */
	private void applyBorderStroke() {
		// Does nothing while borders are off; color and thickness set then take effect when
		// applyBorders later calls this method.
		if (state.borders) {
			Drawable backgroundDrawable = container.getBackground();
			// The stroke and title inset are applied only when the background is a
			// GradientDrawable. The thickness is in dp and converted to pixels for the stroke.
			if (backgroundDrawable instanceof GradientDrawable) {
				// mutate keeps this stroke change from being shared with other drawables loaded
				// from the same resource.
				GradientDrawable bgStroke = (GradientDrawable) backgroundDrawable.mutate();
				if (titleView != null) {
					// Inset example: thickness 3 gives the title left padding 5 and top padding 3,
					// replacing the 2-pixel left padding set in the constructor.
					titleView.setPadding(borderThickness + 2, borderThickness, 0, 0);
				}
				bgStroke.setStroke(DpUtils.dpToPx(borderThickness), borderColor);
				container.setBackgroundDrawable(bgStroke);
			}
		}
	}

	@Override
	public Double getPropertyAsNumber(String propertyName) {
		Double result = null;
		if (propertyName.equals("Borders")) {
			result = booleanToNumber(state.borders);
		} else if (propertyName.equals("BackgroundTransparent")) {
			result = booleanToNumber(state.backgroundTransparent);
		} else {
			result = super.getPropertyAsNumber(propertyName);
		}
		return result;
	}

	@Override
	public String getPropertyAsString(String propertyName) {
		String result = null;
		if (propertyName.equals("Text")) {
			// Reads the title through the container's tag, which is the same GridComponent as
			// state.
			result = ((GridComponent) container.getTag()).title;
		} else {
			result = super.getPropertyAsString(propertyName);
		}
		return result;
	}

	@Override
	public boolean refreshControl(boolean theValue) {
		// The argument is ignored; a refresh only re-evaluates the Text, BordersColor and Alpha
		// formulas.
		return validateProperties();
	}

	@Override
	public boolean setPropertyAsNumber(String propertyName, Double value) {
		boolean result = false;
		if (propertyName.equals("Borders")) {
			result = applyBorders(isNonZero(value));
		} else if (propertyName.equals("BackgroundTransparent")) {
			result = applyBackground(isNonZero(value));
		} else {
			result = super.setPropertyAsNumber(propertyName, value);
		}
		return result;
	}

	@Override
	public boolean setPropertyAsString(String propertyName, String value) {
		boolean result = false;
		if (propertyName.equals("Text")) {
			setTitle(value);
			result = true;
		} else {
			result = super.setPropertyAsString(propertyName, value);
		}
		return result;
	}
	

}
