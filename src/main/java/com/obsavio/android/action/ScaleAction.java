/*
 * Animates a container's pixel height and width to new sizes given as percentages of the parent or
 * as dp or px values, with optional landscape variants. The target is the resolved container, or
 * the running one when no target is named, and its enclosing PlacePanel when there is one. The
 * height and width animators play together in one AnimatorSet started on the UI thread. When the
 * set ends, the size attributes are stored on the target, and the layout is marked unbuilt and
 * queued before the action completes.
 */
package com.obsavio.android.action;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.PlacePanel;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ScaleAction extends Action {

	/**
	 * Set in run2 and read by applySizeAttributes and onAnimationEnd, so it must be set before the
	 * animation ends.
	 */
	private Container scaleTarget;
	
	public ScaleAction(ActionManager actionManager, Action parent, Map<String, String> attrs) {
		super(actionManager, parent, attrs);
	}
	
	/**
	 * Returns pixels from a percentage of the parent height, or from a dp count with an optional
	 * px suffix that is stripped. A bad number logs a warning and gives 0.
	 */
	private int toPixelHeight(Container container, String valueStr) {
		int parentHeight = container.getParentHeight();
		
		int value = 0;
		try {
			int indexOf = valueStr.indexOf('%');
			if (indexOf > 0) {
				if (valueStr.indexOf('.') > 0) {
					// A decimal percentage is rounded half up before scaling; for example "33.6%"
					// becomes 34, and with a parent height of 1000 the result is 340.
					value = (int) (Float.parseFloat(valueStr.substring(0, indexOf)) + 0.5f);
				}
				else {
					value = Integer.parseInt(valueStr.substring(0, indexOf));
				}
				return (int) ((value / 100f) * parentHeight);
			}
			else {
				int px = valueStr.indexOf("px");
				// "120px" is cut to "120", which still goes through dp conversion like a bare
				// number.
				if (px > 0) valueStr = valueStr.substring(0, valueStr.indexOf("px"));
				return  DeviceMatcher.dpToPixels(Integer.parseInt(valueStr));
			}
		}
		catch (NumberFormatException nfe) {
			Logger2.warn("Scale", "Invalid scale height %s.", valueStr);
		}
		
		return 0;
	}

	/**
	 * Works like toPixelHeight but measures percentages against the parent width.
	 */
	private int toPixelWidth(Container container, String valueStr) {
		int parentWidth = container.getParentWidth();
		
		int value = 0;
		try {
			int indexOf = valueStr.indexOf('%');
			if (indexOf > 0) {
				if (valueStr.indexOf('.') > 0) {
					value = (int) (Float.parseFloat(valueStr.substring(0, indexOf)) + 0.5f);
				}
				else {
					value = Integer.parseInt(valueStr.substring(0, indexOf));
				}
				return (int) ((value / 100f) * parentWidth);
			}
			else {
				int px = valueStr.indexOf("px");
				if (px > 0) valueStr = valueStr.substring(0, valueStr.indexOf("px"));
				return  DeviceMatcher.dpToPixels(Integer.parseInt(valueStr));
			}
		}
		catch (NumberFormatException nfe) {
			Logger2.warn("Scale", "Invalid scale width %s.", valueStr);
		}
		
		return 0;
	}
	
	/**
	 * Stores the tag's size attributes on the target's own AttributeManager, so later layout
	 * rebuilds use the new sizes.
	 */
	private void applySizeAttributes() {
		// Set new width and height values so they persist
		if (hasAttribute("height")) scaleTarget.getAttributeManager().setAttribute("height", getAttribute("height"));
		if (hasAttribute("lheight")) scaleTarget.getAttributeManager().setAttribute("lheight", getAttribute("lheight"));
		if (hasAttribute("width")) scaleTarget.getAttributeManager().setAttribute("width", getAttribute("width"));
		if (hasAttribute("lwidth")) scaleTarget.getAttributeManager().setAttribute("lwidth", getAttribute("lwidth"));
	}

	@Override
	public void run2(final Container container) {
		Container scaleContainer = resolveTarget();
		applyAttributes();
        Collection<Animator> animatorSet = new ArrayList<Animator>();

		long durationMs = 0;
		AttributeManager properties = getProperties();
		String time = properties.getString("time", container);
		
		if (time != null) {
			try {
				// `time` is in seconds, so "1.5" gives 1500 ms; a missing or bad value leaves 0.
				durationMs = (long) (Float.parseFloat(time) * 1000);
			}
			catch (NumberFormatException nfe) {
				Logger2.warn("Scale", "Invalid time value for `scale` tag: `%s`.", time);
			}
		}
		
		if (scaleContainer == null) {
			// With no `target` attribute the running container is scaled; a named target that
			// cannot be found ends the action.
			if (!this.properties.hasAttribute("target")) {
				scaleContainer = container;
			}
			else {
				Logger2.error("Scale", "Target %s not found.", getAttribute("target"));
				complete(container);
				return;
			}
		}
		
		// Scale the enclosing panel instead of its content
		if (scaleContainer.getParentContainer() != null && 
			scaleContainer.getParentContainer() instanceof PlacePanel) {
			scaleContainer = scaleContainer.getParentContainer();
		}
		
		scaleTarget = scaleContainer;

		String height = getProperties().getString("height", scaleContainer);
		String heightLand = getProperties().getString("lheight", scaleContainer);
		String width = getProperties().getString("width", scaleContainer);
		String widthLand = getProperties().getString("lwidth", scaleContainer);
		
		
		// With no layout params there is nothing to animate, so the sizes are only stored and the
		// action completes at once.
		if (scaleContainer.getLayoutParams() == null) {
			applySizeAttributes();
			complete(container);
			return;
		}
		
		if (height != null || heightLand != null) {
			int original = scaleContainer.getLayoutParams().height;
			int newHeight = original;
			// The landscape value is used only when DeviceMatcher reports alternate scaling and
			// `lheight` is present; otherwise `height` is used, and if neither applies the size
			// stays as it was.
			if (DeviceMatcher.isAltScaleSupported() && heightLand != null) {
				newHeight = toPixelHeight(scaleContainer, heightLand);
			}
			else if (height != null) {
				newHeight = toPixelHeight(scaleContainer, height);
			}

			
			// ObjectAnimator drives the target's heightInPixels property from the current layout
			// height to the new one.
			ObjectAnimator scaleHeightAnimator = ObjectAnimator.ofInt(scaleContainer, "heightInPixels", newHeight);
            scaleHeightAnimator.setIntValues(original, newHeight);
			scaleHeightAnimator.setDuration(durationMs);
            // Each animator and the set share this listener; onAnimationEnd reacts only to the
            // set.
            scaleHeightAnimator.addListener(this);
			Logger2.info("Scale", "Scaling height of `%s` container from %d to %d over %d ms.", scaleContainer.getPath(), original, newHeight, durationMs);
            animatorSet.add(scaleHeightAnimator);

		}

		if (width != null || widthLand != null) {
			int original = scaleContainer.getLayoutParams().width;
			int newWidth = original;
			if (DeviceMatcher.isAltScaleSupported() && widthLand != null) {
				newWidth = toPixelWidth(scaleContainer, widthLand);
			}
			else if (width != null) {
				newWidth = toPixelWidth(scaleContainer, width);
			}

			ObjectAnimator scaleWidthAnimator = ObjectAnimator.ofInt(scaleContainer, "widthInPixels", newWidth);

            scaleWidthAnimator.setIntValues(original, newWidth);
			scaleWidthAnimator.setDuration(durationMs);
            scaleWidthAnimator.addListener(this);
			Logger2.info("Scale", "Scaling width of `%s` container from %d to %d over %d ms.", scaleContainer.getPath(), original, newWidth, durationMs);

            animatorSet.add(scaleWidthAnimator);
		}
        final AnimatorSet set  = new AnimatorSet();
        set.addListener(this);
        set.playTogether(animatorSet);
         Activity activity = WireFragment.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                set.start();
            }
        });
	}

    @Override
    public void onAnimationEnd(Animator animator) {
        // Only the AnimatorSet ending counts, so the single height and width animators do not
        // complete the action twice.
        if (!(animator instanceof AnimatorSet)) return;
        // Set new width and height values so they persist
        applySizeAttributes();
        scaleTarget.requestBuild();
        if(scaleTarget.getParentContainer() != null){
            // The parent is marked unbuilt and queued when there is one, so siblings lay out
            // around the new size; otherwise the target itself is rebuilt.
            ApplicationContext.getInstance().getWire().setLayoutBuiltRecursive(scaleTarget.getParentContainer(),false);
            ApplicationContext.getInstance().getWire().queueLayout(scaleTarget.getParentContainer());
        }else{
            ApplicationContext.getInstance().getWire().setLayoutBuiltRecursive(scaleTarget, false);
            ApplicationContext.getInstance().getWire().queueLayout(scaleTarget);
        }
        // Completes the scaled target rather than the container the action was run on.
        complete(scaleTarget);
    }
}
