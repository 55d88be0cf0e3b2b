/*
 * Shows a modal alert with an optional icon, a message, a title and up to three buttons, all
 * reporting to the click listener that the control context supplies. The dialog starts
 * non-cancelable and becomes cancelable, with the context's cancel listener, once any button is
 * marked cancelable.
 */
package com.brinetia.mobileclient.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

import app.device.ItemEntry;
import app.image.source.ResourceBitmapSource;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;

import java.util.List;

public class MessageDialog 
{
	private List<ButtonInfo> buttons = null;
	private String title = null;
	private String message = null;
	private String iconUrl = null;
	
	public MessageDialog(String icon, String msg, String titl, List<ButtonInfo> btns)
	{
		iconUrl = icon;
		message = msg;
		title = titl;
		buttons = btns;
	}
	
	/**
	 * Returns null when no icon is named; otherwise the resolved bitmap is scaled to a fixed size
	 * taken from integer resources by screen density.
	 */
	private Drawable loadIcon(ControlContext root)
	{
	    if (StringUtils.isEmpty(iconUrl))
	    {
	    	return null;
	    }
	    
	    Bitmap b = root.getResourceProvider().resolveInto(iconUrl, new ResourceBitmapSource(R.drawable.redx,((Activity) root).getResources()), new ItemEntry());
	    Resources res = ((Activity) root).getResources();
		DisplayMetrics m = res.getDisplayMetrics();
		int width, height;
		
		// The density buckets are 4 and above, 3 and above, 2 and above, and everything lower;
		// e.g. a density of 2.75 uses the xhigh size.
		if (m.density >= 4.0) 
		{
			width = res.getInteger(R.integer.xxxhigh_icon_width);
			height = res.getInteger(R.integer.xxxhigh_icon_height);
    	}
		else if (m.density >= 3.0) 
		{
			width = res.getInteger(R.integer.xxhigh_icon_width);
			height = res.getInteger(R.integer.xxhigh_icon_height);
    	}
		else if (m.density >= 2.0) 
		{
			width = res.getInteger(R.integer.xhigh_icon_width);
			height = res.getInteger(R.integer.xhigh_icon_height);
    	}
		else
		{
			width = res.getInteger(R.integer.high_icon_width);
			height = res.getInteger(R.integer.high_icon_height);
		}
		
		Bitmap resized = Bitmap.createScaledBitmap(b, width, height, false);

		return new BitmapDrawable(res, resized);
	}
	
	public void show(ControlContext root)
	{
		AlertDialog dlg;
		String lbl;
		int n;
		
		// The dialog is themed from the current activity, while the icon and its resources come
		// from root.
		dlg = new AlertDialog.Builder(
                    new ContextThemeWrapper(AppMain.currentActivity,
                    android.R.style.Theme_Holo_Light_Dialog)).create();
		
		dlg.setCancelable(false);
		dlg.setIcon(loadIcon(root));
		dlg.setMessage(message);
		
		if (StringUtils.isEmpty(title) && !StringUtils.isEmpty(iconUrl))
		{
			title = " ";   // blank title when only an icon is given
		}
		
		dlg.setTitle(title);
		
		DialogInterface.OnClickListener callback = root.getDialogClickListener();
		DialogInterface.OnCancelListener onCancel = root.getCancelListener();
		
    	for (n = 0; n < buttons.size(); n++)
    	{
    		ButtonInfo button = buttons.get(n);
    		
    		lbl = button.label;
    		
    		// An empty label becomes a space because an alert dialog hides buttons that have empty
    		// text.
    		if (StringUtils.isEmpty(lbl))
    		{
    			lbl = " ";
    		}
    		
    		if (button.cancelable)
    		{
    			dlg.setCancelable(true);
    			dlg.setOnCancelListener(onCancel);
    		}
    		
    		// The first button is negative, the second neutral and each later one positive, so a
    		// fourth button replaces the third; the shared callback tells them apart by the button
    		// constant it receives.
    		if (n == 0)
    		{
    			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, lbl, callback);
    		}
    		else if(n == 1)
    		{
    			dlg.setButton(DialogInterface.BUTTON_NEUTRAL, lbl, callback);
    		}
    		else
    		{
    			dlg.setButton(DialogInterface.BUTTON_POSITIVE, lbl, callback);
    		}
    	}
    	
    	dlg.show();
	}
	
	public static class ButtonInfo
	{
		private final String label;
		private final boolean cancelable;
		
		public ButtonInfo(String label, boolean tightlyBound, boolean cancelable)   // tightlyBound is not used
		{
			this.label = label;
			this.cancelable = cancelable;
		}
	}
}
