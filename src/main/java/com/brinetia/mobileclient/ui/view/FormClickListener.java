/*
 * Click handler that resolves a tapped view's ChartComponent tag to a ProfileItem for one event
 * type and hands that item to ControlContext.attachListener. Any exception during that lookup is
 * written to the AuthListener, which is then asked to abort.
 */
package com.brinetia.mobileclient.ui.view;

import android.view.View;

import app.login.AuthListener;
import app.login.ProfileItem;
import app.scanner.FeatureFlags;
import app.scanner.Preconditions;

import com.brinetia.mobileclient.ui.component.ChartComponent;

public class FormClickListener implements View.OnClickListener
{
	private String eventType;
	private ControlContext controlContext;
	private AuthListener sessionError;

	public FormClickListener(String eventType, ControlContext controlContext, AuthListener sessionError) {

		// Arguments are checked only while FeatureFlags.featureEnabled is set; otherwise nulls or
		// other event names are stored unchecked.
		if (FeatureFlags.featureEnabled){
			Preconditions.checkNotNull(eventType,"formControlEventType null");
			// Only the exact, case-sensitive strings "Click" and "Press" pass.
			Preconditions.checkArgument((eventType.equals("Click") || eventType.equals("Press")),"FormControl EventType invalid value");
			Preconditions.checkNotNull(controlContext,"IControlContext null");
			Preconditions.checkNotNull(sessionError,"SessionError null");
		}

		this.controlContext = controlContext;
		this.eventType = eventType;
		this.sessionError = sessionError;
	}

	@Override
	public void onClick(View view) {

		try {
			Object tag = view.getTag();
			// Views whose tag is not a ChartComponent, and components with no item for this event
			// type, are ignored.
			if(tag instanceof ChartComponent){
				ChartComponent component = ((ChartComponent)tag);
				ProfileItem item = component.lookup(eventType);
				if(item != null) controlContext.attachListener(item);
			}
		} catch (Exception e) {
			// The exception text is logged first, then the event type line, before the abort
			// request.
			sessionError.addErrorLine(e.toString());
			sessionError.addErrorLine(eventType +" error for control id: ");
			sessionError.requestAbort();
		}

	}

}
