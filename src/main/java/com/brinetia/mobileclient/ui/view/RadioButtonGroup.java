/*
 * Makes DSIRadioButton views behave as a single-choice group without a RadioGroup parent. Each
 * attached button shares one check listener. When a button becomes checked, the previously
 * selected view is unchecked and the SelectionListener gets the new view's id. The updating flag
 * stops the unchecking step from being treated as a new user choice.
 */
package com.brinetia.mobileclient.ui.view;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class RadioButtonGroup
{
	private View selectedView = null;
	private boolean updating = false;
	
	/**
	 * No setter for listener is declared here, so notifySelected reports to no one while it stays
	 * null.
	 */
	private SelectionListener listener;
	private CompoundButton.OnCheckedChangeListener checkListener; 
	
	public interface SelectionListener
	{
		void onSelectionChanged(RadioButtonGroup group, int id);
	}

	public RadioButtonGroup()
	{
		initCheckListener();
	}

	
	
	private void notifySelected(View selected)
	{
		selectedView = selected;
		
		if (listener != null) listener.onSelectionChanged(this, selectedView.getId());
	}


	
	private void initCheckListener()
	{
		checkListener = new CheckedChangeHandler();
	}
	

	public void attachButton(View btn)
	{
		// Views that are not DSIRadioButton are ignored and get no listener.
		if (btn instanceof DSIRadioButton) {
			DSIRadioButton view = (DSIRadioButton) btn;
			if (view.isChecked()) {
				updating = true;
				if (selectedView != null) setViewChecked(selectedView, false);
				updating = false;
				// -1 is View.NO_ID. A checked button without an id gets its hash code, so the
				// listener receives a usable id. Buttons selected later through the check listener
				// are not given an id this way.
				if (btn.getId() == -1) btn.setId(btn.hashCode());
				notifySelected(view);
			}
			view.setOnCheckedChangeDSIWidgetListener(checkListener);
		}
	}
	
	private void setViewChecked(View v, boolean check)
	{
		if (v == null) return;
		if (v instanceof RadioButton == false) return;
		((RadioButton) v).setChecked(check);
	}

	private class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton cb, boolean isChecked)
		{
			// Uncheck events are ignored, so a selection only changes when some button becomes
			// checked.
			if (updating || !isChecked) return;
			
			// Set while the old button is unchecked, so any check callback fired by that call
			// returns at once.
			updating = true;
			
			// Clear any currently-selected button
			if (selectedView != null) setViewChecked(selectedView, false);
			
			updating = false;

			notifySelected(cb);
		}
	}

	
}
