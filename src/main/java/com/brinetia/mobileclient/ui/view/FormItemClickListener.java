package com.brinetia.mobileclient.ui.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import app.login.ClientSession;
import app.login.ProfileItem;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.component.PlotComponent;

/**
 * Handles taps on list rows. Adapter positions include header views, and list.headerViewCount is used
 * as the header count.
 */
public class FormItemClickListener implements AdapterView.OnItemClickListener 
{
	final ControlContext owner;
	
	public FormItemClickListener(ControlContext context)
	{
		owner = context;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent.getAdapter(); 
		RowAdapter adapter = (RowAdapter) headerAdapter.getWrappedAdapter();
		PlotComponent list = adapter.model;
		ClientSession session = AppMain.appRepository;
		int hdrs = list.headerViewCount;

		int t = adapter.getItemViewType(position-hdrs);
		
		// view type 1 is a separator row, 0 a data row
		if(t == 1)
		{
			return;
		}
		else if (!list.multiSelect)
		{
			// For a selectable list, every action button is hidden, the selection is recorded and
			// the Selected event is raised.
			if (list.selectable)
			{
				// selectedDataIndex is the count of data rows up to the tap. selectedIndex keeps the raw
				// position, which includes headers.
				list.selectedDataIndex = adapter.countDataRows(position - hdrs);
				list.selectedIndex = position;
				
				for (int r = 0; r < list.childViews.size(); r++)
				{
					t = adapter.getItemViewType(r);
					
					if (t == 0)
					{
						ListRowView row = (ListRowView) list.childViews.get(r);
						
						row.hideActionButton();
					}
				}
				
				// The bounds check stops a stale hover index from reaching past childViews.
				if (list.hoverIndex >= 0 && list.hoverIndex < list.childViews.size())
				{
					int n = list.hoverIndex;
					
					t = adapter.getItemViewType(n);
					if (t == 0)
					{
						ListRowView lastRow = (ListRowView) list.childViews.get(list.hoverIndex);
						
						if (list.hoverIndex != list.selectedDataIndex) 
						{
							lastRow.hideActionButton();
						}
					}
				}
				
				// A failure while raising the event is logged and sets the session error flag,
				// instead of escaping the click handler.
				try
				{
					owner.attachListener(new ProfileItem(list.key, "Selected"));
					adapter.notifyDataSetChanged();
				}
				catch(Exception e)
				{
					session.logMessage(e.toString());
					session.logMessage("Problem processing FormControl_SelChanged event.");
					session.hasErrors = true;
				}
			}
			else 
			{
				
				for (int r = 0; r < list.childViews.size(); r++)
				{
					t = adapter.getItemViewType(r);
					
					if (t == 0)
					{
						ListRowView lastRow = (ListRowView) list.childViews.get(r);
						
						lastRow.hideActionButton();
					}
				}
				
				list.selectedDataIndex = adapter.countDataRows(position - hdrs);
				list.selectedIndex = position;
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			// For a multi-select list, the position minus headers is both selectedDataIndex and the
			// index into childViews.
			list.selectedDataIndex = position - hdrs;
			list.selectedIndex = position;
			ListRowView lv = (ListRowView) list.childViews.get(list.selectedDataIndex);
			boolean setIt = !lv.isSelected();
			
			if (setIt)
			{
				adapter.getSelectedValues();
			}
			
			adapter.notifyDataSetChanged();
		}
		
	}
	
}
