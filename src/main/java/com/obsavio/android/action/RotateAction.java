/*
 * Rotates a target container with an ObjectAnimator on the `rotation`, `rotationX` or `rotationY`
 * property, built from the tag's degrees, times, offsets, axis, curve and time attributes. The
 * pivot comes from percentage or dp offsets, or defaults to the running container's centre. On the
 * Z axis, minZoomValue and maxZoomValue on the target act as a running total, so repeated
 * rotations carry on from the last angle. The animator is started on the UI thread; the running
 * container is kept in a field so an end callback can complete it.
 */
package com.obsavio.android.action;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class RotateAction extends Action implements Animation.AnimationListener {
	
	/**
	 * Attribute keys for the rotation axis and the easing curve.
	 */
	protected static String CURVE_KEY = "curve";
	protected static String AXIS_KEY = "axis";
	
	/**
	 * Values of `curve` are compared ignoring case; LINEAR or a missing curve gives a linear
	 * interpolator.
	 */
	private static String EASE_IN = "EASEIN";
	private static String EASE_OUT = "EASEOUT";
	private static String EASE_IN_OUT = "EASINOUT";
	private static String LINEAR = "LINEAR";

    private static String ROTATION = "rotation";
	private static String ROTATION_X = "rotationX";
	private static String ROTATION_Y = "rotationY";
    private static String X_AXIS ="X";
	private static String Y_AXIS ="Y";
	private static String Z_AXIS = "Z";
	/**
	 * Filled in by run2 and read later by setPivot and the end callback, so one instance tracks
	 * one rotation at a time.
	 */
	private Container rotateTarget = null;
	private Container completedContainer = null;

	public RotateAction(ActionManager actionManager, Action parent, Map<String, String> attrs) {
		super(actionManager, parent, attrs);
	}
	
	/**
	 * Sets both pivot coordinates on rotateTarget, so rotateTarget must be set before this is
	 * called.
	 */
	private void setPivot(float x, float y){
		rotateTarget.setPivotX(x);
		rotateTarget.setPivotY(y);
	}

	@Override
	public void run2(Container container){
		
		applyAttributes();
		float startPivotX = 0;
		float startPivotY=0;
		int offsetX = 0;
		int offsetY = 0;
		
		String timeStr = getAttribute("time");
		long time = 0;
		if (timeStr != null)
			time = (long) (Float.parseFloat(timeStr) * 1000);
		
		rotateTarget = resolveContainer(container);
		
		if (rotateTarget == null) {
			Logger2.error("Rotate", "Target container `%s` could not be found for `rotate` tag: %s.", target, this);
			complete(container);
			return;
		}		
		
		completedContainer = container;
		
		String degrees = getAttribute("degrees");
		String scaleXOffset = getAttribute("xoffset");
		String scaleYOffset = getAttribute("yoffset");
		String times = getAttribute("times");
		String axis = getAttribute(AXIS_KEY);
		String curve = getAttribute(CURVE_KEY);

		if (scaleXOffset != null) {
			int indexOf = scaleXOffset.indexOf("%");
			if (indexOf > 0) {
				// A percentage offset is measured against the running container's width; for
				// example "25%" on a 400 px wide container gives a pivot x of 100.
				float offsetPercentX = Float.parseFloat(scaleXOffset.substring(0, indexOf));
				startPivotX = container.getWidth() * offsetPercentX / 100;

			}
			else {
				// A plain number is a dp distance measured in from the right edge; for example 20
				// dp that converts to 40 px on a 400 px container gives 360.
				offsetX = container.getWidth() - DeviceMatcher.dpToPixels(Integer.parseInt(scaleXOffset));
				startPivotX = offsetX;
			}
		}
		else{
			// With no offset, the pivot defaults to the horizontal centre; the y branch below uses
			// the height in the same way.
			offsetX = container.getWidth()/2;
			startPivotX = offsetX;
		}
		if (scaleYOffset != null) {
			int indexOf = scaleYOffset.indexOf("%");
			if (indexOf > 0) {
				float offsetPercentY = Float.parseFloat(scaleYOffset.substring(0, indexOf));
				startPivotY = container.getHeight() * offsetPercentY / 100;
			}
			else {
				offsetY = container.getHeight() - DeviceMatcher.dpToPixels(Integer.parseInt(scaleYOffset));
				startPivotY =  offsetY;
			}
		}else{
			offsetY = container.getHeight()/2;
			startPivotY =  offsetY;
        }

		// A bad `degrees` value logs an error and keeps this 360 default.
		Float amountDegrees = 360F;//360 degrees default
		
		if (degrees != null) {
			try {
				amountDegrees = Float.parseFloat(degrees);
			} 
			catch (NumberFormatException nfe) {
				Logger2.error("Rotate", "Invalid `degrees` attribute for rotate action: %s.  Defaulting to 360.", degrees);
			}
		}
		
		
		if (times != null) {
			try {
			    //times on top of degrees
				amountDegrees *= Float.parseFloat(times);
			} 
			catch (NumberFormatException nfe) {
				Logger2.error("Rotate", "Invalid `times` attribute for rotate action: %s.  Defaulting to 1.", times);
			}
		}


		String property = ROTATION;

		if (!app.util.StringUtils.isEmpty(axis)) {
			if (axis.equalsIgnoreCase(X_AXIS)) {
				property = ROTATION_X;
                // For X and Y, the accumulator and the current rotation are reset, so the
                // animation starts from 0.
                rotateTarget.minZoomValue =0;//Reset Rotation to 0,0,0 then set Pivot
                rotateTarget.setRotation(0);
                setPivot(startPivotX,startPivotY);
			} else if (axis.equalsIgnoreCase(Y_AXIS)) {
                property = ROTATION_Y;
                rotateTarget.minZoomValue =0;//Reset Rotation to 0,0,0 then set Pivot
                rotateTarget.setRotation(0);
                setPivot(startPivotX,startPivotY);
			} else if (axis.equalsIgnoreCase(Z_AXIS)) {
				property = ROTATION;
                // For Z, the new start is the previous end, so a rotation to 90 followed by
                // another 90 animates from 90 to 180.
                rotateTarget.minZoomValue = rotateTarget.maxZoomValue;//Z Rotation is incremental
                rotateTarget.maxZoomValue = rotateTarget.minZoomValue + amountDegrees;
                // On the Z axis the pivot is set through the UI thread, while the X and Y branches
                // set it directly.
                setPivotOnUiThread(startPivotX, startPivotY);
			}
		}

		// A curve that matches none of the known names leaves the interpolator null.
		BaseInterpolator interpolator = null;

		if (!app.util.StringUtils.isEmpty(curve) && !curve.equalsIgnoreCase(RotateAction.LINEAR))
		{
			if (curve.equalsIgnoreCase(RotateAction.EASE_IN)) {
				interpolator = new AccelerateInterpolator();
			} else if (curve.equalsIgnoreCase(RotateAction.EASE_OUT)) {
				interpolator = new DecelerateInterpolator();
			} else if (curve.equalsIgnoreCase(RotateAction.EASE_IN_OUT)) {
				interpolator = new AccelerateDecelerateInterpolator();
			}
		}
		else
		{
			interpolator = new LinearInterpolator();
		}

		final ObjectAnimator a = ObjectAnimator.ofFloat(rotateTarget, property, amountDegrees);
		// These start and end values replace the single value given to ofFloat, so the animation
		// runs from minZoomValue to minZoomValue plus the amount.
		a.setFloatValues(rotateTarget.minZoomValue, rotateTarget.minZoomValue + amountDegrees);
		a.setDuration(time);
		a.setInterpolator(interpolator);
		a.addListener(this);
		Activity activity = WireFragment.getCurrentActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				a.start();
			}
		});
	}

	private void setPivotOnUiThread(final float startPivotX, final float startPivotY) {
		Activity activity = WireFragment.getCurrentActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
			    setPivot(startPivotX, startPivotY);
			}
		});
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Completes the container saved in run2, not the target that was rotated.
		complete(completedContainer);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}
