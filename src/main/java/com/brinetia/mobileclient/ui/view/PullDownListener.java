/*
 * Turns a pull-down on a list into a PullDown event for the list component stored in the view's
 * tag and sends it through the owning control context.
 */
package com.brinetia.mobileclient.ui.view;

import app.login.ProfileItem;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.component.PlotComponent;

public class PullDownListener implements DSIListView.PullDownHandler{
	
	final ControlContext owner;
	
	public PullDownListener(ControlContext server)
	{
		owner = server;
	}
	@Override
	public void onPullDown(DSIListView listView) 
	{
		try
		{
			PlotComponent list = (PlotComponent) listView.getTag();
			
			owner.attachListener(new ProfileItem(list.key, "PullDown"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AppMain.appRepository.logMessage(e.toString());
			AppMain.appRepository.logMessage("Problem processing FormControl_PullDown event.");
			AppMain.appRepository.hasErrors = true;
		}
		
		// The refresh indicator is ended even when sending the event failed.
		listView.onRefreshComplete();
	}
}
