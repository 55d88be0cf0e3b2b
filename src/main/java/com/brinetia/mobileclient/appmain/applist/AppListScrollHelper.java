package com.brinetia.mobileclient.appmain.applist;

import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Passes the column width and page size to the grid pager's adapter and redraws the list or the
 * pager's pages; it reads the adapter when called, so it may be made before the adapter is set.
 */
public class AppListScrollHelper {

	private final ListView listView;
	private final ViewPager pager;
	/**
	 * Set by the first page size given, so AppListController.applyLayout runs once.
	 */
	private boolean layoutApplied = false;

	public AppListScrollHelper(ListView listView) {
		this.listView = listView;
		this.pager = null;
	}

	public AppListScrollHelper(ViewPager pager) {
		this.listView = null;
		this.pager = pager;
	}

	public void refresh() {
		if (listView != null) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
		} else {
			PagerAdapter adapter = pager.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public boolean isLayoutApplied() {
		return layoutApplied;
	}

	/**
	 * A list has no columns; only the grid pager takes the width.
	 */
	public void setColumnWidth(int columnWidth) {
		if (pager != null && pager.getAdapter() instanceof AppGridPagerAdapter) {
			((AppGridPagerAdapter) pager.getAdapter()).setColumnWidth(columnWidth);
		}
	}

	public void setPageSize(int pageSize) {
		if (pager != null && pager.getAdapter() instanceof AppGridPagerAdapter) {
			((AppGridPagerAdapter) pager.getAdapter()).setColumnsPerPage(pageSize);
		}
		layoutApplied = true;
	}
}
