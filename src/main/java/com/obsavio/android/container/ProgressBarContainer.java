/*
 * Wraps a horizontal ProgressBar and runs the action names taken from the onloadcomplete and
 * ondownloadcomplete attributes. applyAttributes creates the bar and reads the actions;
 * applyLayout sizes and attaches the bar and rereads them. setProgress runs the load action once
 * when progress reaches the maximum, unless the container is manual. The complete flag, which only
 * setComplete clears, keeps that action from repeating.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class ProgressBarContainer extends Container {
	private ProgressBar progressBar;
	private int maxValue = 100;
	private String loadCompleteAction = null;
	private String downloadCompleteAction = null;
	private boolean complete = false;
	private boolean manual = false;
	private Container activeContainer = null;

	public ProgressBarContainer(Context context) {
		super(context);
	}

	boolean isManual() {
		return manual;
	}

	/**
	 * Runs both stored actions on demand, the load action first, with the container's variables. A
	 * failure in the first skips the second and is logged.
	 */
	public void runCompleteActions() {
		try {
			if (loadCompleteAction != null) {
				getRootView().getActionManager().runAction(loadCompleteAction, this, getVariables());
			}

			if (downloadCompleteAction != null) {
				getRootView().getActionManager().runAction(downloadCompleteAction, this,
						getVariables());
			}
		} catch (Exception e) {
			Logger2.error("WireProgressBar", e, "Error running an action: %s.",
					e.getMessage());
		}
	}

	@Override
	public void applyAttributes() {
		super.applyAttributes();

		// The bar must exist before setMax, which writes to it. Its context is the current
		// activity, not the container's context.
		this.progressBar = new ProgressBar(WireFragment.currentActivity, null,
				android.R.attr.progressBarStyleHorizontal);

		this.setMax(100);

		final AttributeManager attributeManager = this
				.getAttributeManager();

		loadCompleteAction = attributeManager.getString(
				"onloadcomplete", this);

		downloadCompleteAction = attributeManager.getString(
				"ondownloadcomplete", this);
	}

	public Container getActiveContainer() {
		return activeContainer;
	}

	public String getDownloadComplete() {
		return downloadCompleteAction;
	}

	public String getLoadComplete() {
		return loadCompleteAction;
	}

	int getMax() {
		return maxValue;
	}

	@Override
	public void applyLayout() {
		super.applyLayout();

		this.progressBar
				.setLayoutParams(new WireLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Fixed height of 10, with the container's width.
		this.progressBar.getLayoutParams().height = 10;
		this.progressBar.getLayoutParams().width = this.getLayoutParams().width;

		// If the progress bar is currently a child of another view, remove it
		final ViewParent parent = this.progressBar.getParent();
		// Needed because addView throws when the bar already has a parent, as it does on a second
		// layout pass.
		if (parent != null) {
			((ViewGroup) parent).removeView(progressBar);
		}

		this.addView(this.progressBar);

		// Reload the completion actions
		loadCompleteAction = this.getAttributeManager().getString(
				"onloadcomplete", this);

		downloadCompleteAction = this.getAttributeManager().getString(
				"ondownloadcomplete", this);

		this.setLayoutBuilt(true);
	}

	public void setActiveContainer(Container container) {
		this.activeContainer = container;
	}

	public void setComplete(boolean aComplete) {
		complete = aComplete;
	}

	public void setDownloadComplete(String action) {
		downloadCompleteAction = action;
	}

	public void setLoadComplete(String action) {
		loadCompleteAction = action;
	}

	public void setManual(boolean aManual) {
		this.manual = aManual;
	}

	void setMax(int max) {
		this.maxValue = max;
		this.progressBar.setMax(max);
	}

	public void setProgress(int progress) {
		this.progressBar.setProgress(progress);

		// Compares against maxValue, which setMax keeps equal to the bar's max. With a max of 100,
		// setProgress(100) runs the load action once, and later calls do nothing until
		// setComplete(false). complete is set before the action runs, so a failing action is not
		// retried, and a manual bar is marked complete without running it.
		if (progressBar.getProgress() >= this.getMax()
				&& this.loadCompleteAction != null && !complete) {
			try {
				complete = true;

				if (!isManual()) {
					getRootView().getActionManager().runAction(loadCompleteAction, this, null);
				}
			} catch (Exception e) {
				Logger2.info("WireProgressBar", "failed to run action: "
						+ loadCompleteAction);
			}
		}
	}

	@Override
	public void applyAttributes(Map<String, String> attributeMap) {
	}
}
