/*
 * Converts a tap inside one grid page into an index in the full app list by adding page times
 * pageSize, then forwards the call to the wrapped listener. For example, page 1 with size 8 and
 * cell 2 becomes 10.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.view.View;
import android.widget.AdapterView;

public class AppListItemClickListener implements AdapterView.OnItemClickListener {

	final int offset; 
	final AdapterView.OnItemClickListener listener;
	
	public AppListItemClickListener(AdapterView.OnItemClickListener listener, int position, int pageSize) {
		this.offset = position * pageSize;
		this.listener = listener;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		listener.onItemClick(parent, view, offset + position, id);
	}

}
