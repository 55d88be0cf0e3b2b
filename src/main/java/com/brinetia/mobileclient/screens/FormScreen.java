/*
 * Wraps one inflated form view, its panel and title bar, and keeps a map from control tags to
 * presenters for that form. The constructor pulls the panel out of the view, tags it with the
 * IndexedComponent (whose key becomes the form id and whose index joins control names), and copies
 * title and flag values from the FormItem model. addControl fills the control map; findControl
 * reads it and, when a name is missing, falls back to a recursive search of the panel's views by
 * tag. scaleForm walks the model's controls, composites included, and scales each one that has a
 * presenter. attachTo and detachFrom add and remove the view, and detaching also empties the
 * control map.
 */
package com.brinetia.mobileclient.screens;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cache.list.SessionTracer;
import app.device.ItemEntry;
import app.flow.step.FormItem;
import app.flow.step.ItemBase;
import app.flow.step.SingleAssignment;
import app.form.controls.CompositeControl;
import app.login.ClientSession;
import app.login.StrokePoint;
import app.scanner.DiagnosticLog;
import app.scanner.controls.ControlMap;
import app.scanner.controls.ControlRegistry;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.DSIRelativeLayout;
import com.brinetia.mobileclient.ui.ScaledElement;
import com.brinetia.mobileclient.ui.component.ChartComponent;
import com.brinetia.mobileclient.ui.component.IndexedComponent;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.DSIEditText;
import com.brinetia.mobileclient.ui.view.ScrollPanelLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Class encapsulating a panel and its parent view.
 */
public class FormScreen {
	public Hashtable <String, List<String>> labelsByName;
	public Hashtable <String, ArrayList<ArrayList<StrokePoint>>> rowsByName;
	public Hashtable<String, Integer> indexByName;
	public Hashtable<String, ItemEntry> tagsByName;
	public ArrayList<HorizontalScrollView> scrollViews;
	public ArrayList<RelativeLayout> rowLayouts;
	public ArrayList<ScrollPanelLayout> controls;

	/**
	 * Column count starts at two and changes only through setColumnCount.
	 */
	private int columnCount = 2;
	// The model underlying this screen
	private FormItem model;
	private View formView;
	private DSIRelativeLayout panel;
	private boolean hidden;
	private View titleBar;
	private boolean reserved;
	/**
	 * Filled by addControl, read by findPresenter and findControl, and emptied by detachFrom, so
	 * lookups after a detach can only succeed through the view search.
	 */
	private ControlMap controlMap;
	private boolean visible;
	/**
	 * Index of the panel's IndexedComponent; digForControl appends it to bare control names to
	 * build the tags it looks for.
	 */
	private int formIndex;
	private int rowIndex = 0;

	/**
	 * @param screen 	The view that this item corresponds to
	 * @param titleBar  The view representing the title
	 * @param model     The form model
	 * @param panel 	The tag identifying the form panel
	 * @param rowIndex  The row index of this form
	 */

	public FormScreen(View screen, View titleBar, FormItem model, IndexedComponent panel, int rowIndex) {
		controlMap = new ControlMap();
		labelsByName = new Hashtable<String, List<String>>();
		rowsByName = new Hashtable<String, ArrayList<ArrayList<StrokePoint>>>();
		indexByName = new Hashtable<String, Integer>();
		tagsByName = new Hashtable<String, ItemEntry>();
		scrollViews = new ArrayList<HorizontalScrollView>();
		rowLayouts = new ArrayList<RelativeLayout>();
		controls = new ArrayList<ScrollPanelLayout>();
		reserved = false;
		this.formView = screen;
		this.panel = screen.findViewById(R.id.form_panel);
		this.model = model;
		// The panel's tag is replaced by the IndexedComponent, and getFormId later casts this tag
		// back to read its key.
		this.panel.setTag(panel);
		formIndex = panel.getIndex();
		this.rowIndex = rowIndex;
		// Both flags take their first values from the model's scroll settings and afterwards
		// change only through their setters.
		hidden = this.model.scrollHorizontal;
		visible = this.model.scrollVertical;
		this.titleBar = titleBar;
		// A hidden title bar is GONE, so it takes no layout space, and getTitleHeight then reports
		// 0.
		titleBar.setVisibility(model.titleVisible ? View.VISIBLE : View.GONE);
		((TextView)titleBar.findViewById(R.id.title_text)).setText(model.title);
		}

	public void attachTo(ViewGroup target) {
		if (target == null) {
			return;
		}
		target.addView(formView);
	}

	public void detachFrom(ViewGroup target) {
		if (target == null) {
			return;
		}
		// Clearing the map drops every registered presenter, so controls must be added again with
		// addControl after the form is re-attached.
		target.removeView(formView);
		controlMap.clear();
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public View getView()
	{
		return formView;
	}

	public boolean isScrollable() {
		// The result is read straight from the model's lockOrientation flag.
		return model.lockOrientation;
	}

	//get form id
	public String getFormId () {
		return ((IndexedComponent)panel.getTag()).key;
	}

	/**
	 * Scales all the controls on this form to the given dimensions.
	 * @param controlRegistry
	 */
	public void scaleForm(ControlRegistry controlRegistry) {
		boolean retainAspectRatio = true;
		// The registry's width and height are cast to int, which truncates; a width of 480.7
		// becomes 480.
		scaleControls(model.getControls(), retainAspectRatio,
				new ScaledElement.Size(
						(int) controlRegistry.getWidth(),
						(int) controlRegistry.getHeight()),
				controlRegistry.usesBaseDimensions());
	}

	/**
	 * Scale a list of controls.
	 * Nested composite controls are scaled recursively.
	 * @param controls						The list of controls to scale.
	 * @param retainAspectRatio			Whether to retain the aspect ratio.
	 * @param MaxSize						Maximum size of control
	 * @param shouldAlignWithSiblings 		If the controls should align with their siblings.
	 */
	private void scaleControls(List<ItemBase> controls, boolean retainAspectRatio,
			ScaledElement.Size MaxSize,
			boolean shouldAlignWithSiblings) {

		logOperation(String.format("Scaling Controls for Form : %s", getFormId()));

		for (ItemBase control : controls) {
			// A control with no registered presenter is not scaled, but its children are still
			// visited below.
			Presenter c = findPresenter(control.getLabel());
			if (c != null) {
				logOperation(String.format("Scaling control %s", control.getLabel()));
				c.scale(MaxSize, shouldAlignWithSiblings, model, retainAspectRatio);
			}

			// Composite controls are walked depth first with the same size and flags, so nested
			// controls get the same limits as top-level ones.
			if (control instanceof CompositeControl) {
				scaleControls(((CompositeControl) control).getChildren(),
						retainAspectRatio,
						MaxSize,
						shouldAlignWithSiblings);
			}

		}
	}

	private Presenter findPresenter(String label) {
		return controlMap.get(label);
	}

	private void logOperation(String text) {
		// Each message goes to the file log at level 2 and also to the session tracer under the
		// Operations category.
		Services.fileOptions.logError(2, text, null);
		AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, text);
	}

	//find control within this form
	public Presenter findControl (String controlName) {
		// The control map is checked first; the view-tree search below only runs when the map has
		// no entry for the name.
		Presenter findtag = findPresenter(controlName);
		if (findtag != null) {
			return findtag;
		}
		// fall back to searching the view hierarchy
		DiagnosticLog.logError("digForControl() control map can't find " + controlName);
		View controlView = digForControl(panel, controlName, formIndex);
		// The view found by the search is turned back into a presenter through the map, so a view
		// that was never registered gives no presenter.
		return controlMap.getForView(controlView);
	}

	/**
	 * Matches view tags of the form "name index". With formIndex 2, "Qty" becomes "Qty 2", while
	 * "Qty 5" already has a space and is used as is. "Grid.Qty" looks for "Grid 2", then for "Qty
	 * 2" inside it. Any exception is logged, sets hasErrors, and returns null.
	 */
	private static View digForControl(View node, String name, int formIndex) {
		try {
			if (!(node instanceof ViewGroup)) {
				return null;
			}
	
			// The dot position chooses the mode: -1 means a plain name; otherwise the text before
			// the dot names the outer control and the text after it names the inner one, and both
			// get the form index appended.
			int i = name.indexOf('.');
			String name1;
			String name2 = "";
			if (i == -1) {
				if (name.indexOf(" ") ==  -1) {
					name1 = name + " " + formIndex;
				}
				else {
					name1 = name;
				}
			}
			else {
				name1 = name.substring(0, i) + " " + formIndex;
				name2 = name.substring(i + 1) + " " + formIndex;
			}
	
			ViewGroup panel = (ViewGroup) node;
			// loops through all the children
			for (int j = 0, m = panel.getChildCount(); j < m; j++) {
				View child = panel.getChildAt(j);
				Object tag = child.getTag();
				if (tag != null) {
					// A tag that is neither a String nor a ChartComponent leaves the key empty, so
					// that child can only be recursed into, never matched.
					String key = "";
					if (tag instanceof String) {
						key = (String)tag;
					}
					else if (tag instanceof ChartComponent) {
						ChartComponent cc = (ChartComponent)tag;
						key = cc.key;
					}
					if (key.equals(name1)) {
						if (i == -1) {
							return child;
						}
						else {
							if (child instanceof ViewGroup) {
								// For a dotted name, the inner controls are looked for among the
								// children of the second child of the matched group's first child,
								// and each of those children is cast to ViewGroup.
								ViewGroup panel2 = (ViewGroup)((ViewGroup)((ViewGroup)child).getChildAt(0)).getChildAt(1);
								for (int j2 = 0, m2 = panel2.getChildCount(); j2 < m2; j2++) {
									ViewGroup reserve = (ViewGroup)panel2.getChildAt(j2);
									key = "";
									if (reserve.getTag() instanceof ChartComponent) {
										ChartComponent cc = (ChartComponent)(reserve.getTag());
										key = cc.key;
									} else
										key = (String)reserve.getTag();
									if (key.equals(name2)) {
										return reserve;
									}
								}
							}
						}
					}
					if (child instanceof ViewGroup) {
						if (((ViewGroup) child).getChildCount() > 0) {
							// The recursion passes the full original name, so the nested call
							// rebuilds name1 and name2 the same way.
							View v = digForControl(child, name, formIndex); // recursive childmost
							if (v != null) {
								if (i == -1) {
									return v;
								}
								else {
									// After a nested match on a dotted name, the search restarts
									// in that child using name2; with "Grid.Qty" and index 2 this
									// is "Qty 2", which already has a space and is used unchanged.
									return digForControl(child, name2, formIndex); // recursive childmost
								}
							}
						}
					}
				}
				else {
					if (child instanceof ViewGroup) {
						if (((ViewGroup) child).getChildCount() > 0) {
							View v = digForControl(child, name, formIndex); // recursive childmost
							if (v != null) {
								if (i == -1) {
									return v;
								}
								else {
									return digForControl(child, name2, formIndex); // recursive childmost
								}
							}
						}
					}
				}
	
				if (child instanceof ViewGroup) {
					if (((ViewGroup) child).getChildCount() > 0) {
						View v = digForControl(child, name, formIndex); // recursive childmost
						if (v != null) {
							if (i == -1) {
								return v;
							}
							else {
								return digForControl(child, name2, formIndex); // recursive childmost
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			// Failures such as a bad cast in the nested lookup end here: the error is recorded on
			// the app repository and the method returns null.
			AppMain.appRepository.addErrorLine(ex.toString());
			AppMain.appRepository.addErrorLine(StringUtils.formatString("Problem digging for control named {0}.", name));
			AppMain.appRepository.hasErrors = true;   
		}
		return null;
	}

	public DSIRelativeLayout getPanel() {
		return panel;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getTitleHeight() {
		// Uses the height from the title bar's layout params, so it depends on those params having
		// a fixed height.
		return model.titleVisible ? titleBar.getLayoutParams().height : 0;
	}

	public void setViewVisible(boolean b) {
		formView.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setReserved(boolean b) {
		reserved = b;
	}

	public boolean isReserved() {
		return reserved;
	}

	public String getTitle() {
		return model.title;
	}

	public void setTitle(String text) {
		model.title = text;
		((TextView)titleBar.findViewById(R.id.title_text)).setText(text);
	}

	public void refreshTitle() {
		((TextView)titleBar.findViewById(R.id.title_text)).setText(model.title);
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int count) {
		columnCount = count;
	}

	public String getBackgroundColor() {
		return model.backgroundColor;
	}

	public void setBackgroundColor(String color) {
		this.model.backgroundColor = color;
		// A color string that cannot be parsed falls back to black; the model keeps the raw
		// string.
		panel.setBackgroundColor(ColorParser.parseColor(color, Color.BLACK));
	}

	public void addControl(String controlTag, Presenter decoratedControl) {
		View control = decoratedControl.getView();
		if (control instanceof DSIEditText) {
			// Edit-text controls lose their background drawable before they are registered.
			control.setBackground(null);
		}
		DiagnosticLog.logTaggedError("Form id: " + this.toString() + " control added: " + controlTag);
		controlMap.put(controlTag, decoratedControl);
	}

	public FormItem getModel() {
		return model;
	}

	public void startViewAnimation(Animation animation) {
		this.getView().startAnimation(animation);
	}

    /**
     *	Plays the animators created by the given assignments together.
     */
    public void playAnimations(ArrayList<SingleAssignment> assignments, ClientSession session, long animationDuration, Animator.AnimatorListener listener) {
		List<Animator> animations = new ArrayList<Animator>();

		AnimatorSet translations = new AnimatorSet();
		translations.addListener(listener);

		translations.setInterpolator(new LinearInterpolator());

        // animationDuration is in seconds and the set wants milliseconds, so 2 becomes 2000.
        translations.setDuration(animationDuration * 1000);
        Animator animation;
        for (SingleAssignment assignment : assignments) {
                // Assignments that return no animator are skipped.
                if ((animation = assignment.createAnimator(this, session)) != null)
                    animations.add(animation);
            }
        // The set is started only when at least one animator was made; an empty set is never
        // started, so the listener gets no callbacks.
        if (animations.size() > 0) {
            translations.playTogether(animations);
            translations.start();
        }
    }

}
