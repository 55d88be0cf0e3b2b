/*
 * Pages a list of apps across a ViewPager, with each page a GridView showing one slice of
 * columnsPerPage items. The controller builds it and must call setColumnsPerPage before the pager
 * first asks getCount, because the page size is otherwise 0. instantiateItem creates a new grid
 * and a paged adapter for each page. It wires a click listener that turns a cell position into an
 * index in the full list, and returns the grid itself as the page key, which isViewFromObject
 * compares by identity. getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds
 * every page with the current page size and column width.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import app.engine.AppInfo;
import app.scanner.FeatureFlags;
import app.scanner.Preconditions;
import app.image.source.BitmapResolver;
import app.image.source.ImageResolver;

import com.brinetia.mobileclient.honeywell.R;

import java.util.List;

public class AppGridPagerAdapter extends PagerAdapter {

	final Context context;
	final List<AppInfo> items;
	/**
	 * Stays 0 until setColumnsPerPage is called; getCount divides by it.
	 */
	int columnsPerPage;
	final AdapterView.OnItemClickListener itemClickListener;
	final int itemLayout;
	int columnWidth;
	float itemTextSize;
	final BitmapResolver imageLoader;
	AppGridItemStyle itemStyle;
	final ImageResolver<Typeface> typefaceCache;
	AppListSettings settings;

	public AppGridPagerAdapter(Context context, AppListSettings settings,
			int columnWidth, ScreenMetrics uiMetrics,
			List<AppInfo> items, int itemLayout, float itemTextSize, 
			BitmapResolver imageLoader, ImageResolver<Typeface> typefaceCache) {
		// Under the feature flag, checks that the context implements both item listener interfaces
		// that the casts below rely on.
		if (FeatureFlags.featureEnabled) {
			Preconditions.check(context instanceof AdapterView.OnItemClickListener);
			Preconditions.check(context instanceof AdapterView.OnItemLongClickListener);
		}

		this.context = context;
		this.itemClickListener = (AdapterView.OnItemClickListener) context;
		AdapterView.OnItemLongClickListener itemLongClickListener = 
				(AdapterView.OnItemLongClickListener) context;
		this.items = items;
		this.itemLayout = itemLayout;
		this.itemTextSize = itemTextSize;
		this.imageLoader = imageLoader;
		this.typefaceCache = typefaceCache;
		this.columnWidth = columnWidth;
		this.settings = settings;
	}

	public void setItemStyle(AppGridItemStyle appGridItemStyle) {
		this.itemStyle = appGridItemStyle;
	}


	public void setColumnsPerPage(int columnsPerPage) {
		this.columnsPerPage = columnsPerPage;
	}

	@Override
	public int getCount() {
		int numOfItems = items.size();
		// Ceiling division. For example, 10 items at 4 per page gives 10/4 = 2 plus 1 for the
		// remainder of 2, so 3 pages; an empty list gives 0 pages.
		int pageCount = numOfItems / columnsPerPage + (numOfItems % columnsPerPage == 0 ? 0 : 1);
		return pageCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GridView gridView = (GridView) inflater.inflate(R.layout.app_grid, null);

		// Each page gets its own adapter over the whole list. The page size is set before the page
		// number because setPage's flagged check computes the page count from the page size.
		AppMenuPagedAdapter adapter = new AppMenuPagedAdapter(context, itemLayout, itemTextSize, imageLoader, typefaceCache);
		adapter.setItems(items);
		adapter.setPageSize(this.columnsPerPage);
		adapter.setPage(position);
		adapter.setStyle(itemStyle);

		gridView.setAdapter(adapter);
		
		// 10dp and 20dp are converted to pixels with the display density, so at density 2.0 they
		// become 20px and 40px; the smaller gap is used when the footer takes up screen height.
		int footerSpacing = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, 
                context.getResources().getDisplayMetrics());
		
		int noFooterSpacing = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, 
                context.getResources().getDisplayMetrics());
		
		if (settings.isFooterEnabled()) {
			gridView.setVerticalSpacing(footerSpacing);
		} else {
			gridView.setVerticalSpacing(noFooterSpacing);
		}
		
		// The listener adds position times columnsPerPage, so the activity receives the index in
		// the full list: on page 2 with 12 per page, tapping cell 3 reports 27.
		gridView.setOnItemClickListener(new AppListItemClickListener(
				itemClickListener, position, this.columnsPerPage));

		gridView.setColumnWidth(columnWidth);

		// Only ACTION_MOVE returns true, so down and up events still reach the grid and item taps
		// keep working.
		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume move events so the grid itself does not scroll
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		container.addView(gridView, 0);

		return gridView;
	}

	/**
	 * Under the feature flag, registers the page now on screen for the context menu; this requires
	 * the context to be an Activity.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// put context menu to the view of the current displayed
		if (FeatureFlags.featureEnabled) {
			View v = (View) object;
			if (v != null) {
				((Activity) context).registerForContextMenu(v);
			}
		}
	}

	/**
	 * Affects only pages created after the call, because the width is read in instantiateItem.
	 */
	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	@Override 
    public int getItemPosition(Object object) { 
        // POSITION_NONE makes the pager destroy and recreate all pages on notifyDataSetChanged
        // instead of keeping stale grids.
        return POSITION_NONE; 
    } 

}
