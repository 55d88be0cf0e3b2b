/*
 * Limits the list adapter to one page of the shared item list by shifting every position by page
 * times pageSize. Callers set pageSize before page, because the flagged check in setPage computes
 * the page count from pageSize.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import app.engine.AppInfo;
import app.scanner.FeatureFlags;
import app.scanner.Preconditions;
import app.image.source.BitmapResolver;
import app.image.source.ImageResolver;

public class AppMenuPagedAdapter extends AppMenuListAdapter {

	int page = 0;
	int pageStart = 0;
	/**
	 * Starts at 1, and setPageSize ignores zero or negative values, so the divisions in setPage
	 * never see zero.
	 */
	int pageSize = 1;

	public AppMenuPagedAdapter(Context context, int itemLayout,
			float textSize, BitmapResolver imageLoader, ImageResolver<Typeface> typefaceCache) {
		super(context, itemLayout, textSize, imageLoader, typefaceCache);
	}

	public void setPage(int pageNum) {
		if (FeatureFlags.featureEnabled) {
			int itemCount = super.getCount();
			int pageCount = (itemCount / pageSize)
					+ (itemCount % pageSize == 0 ? 0 : 1);
			if (pageNum >= pageCount) {
				Preconditions
						.check(false);
			}
		}
		page = pageNum;
	}

	public void setPageSize(int pageSize) {
		if (pageSize <= 0)
			return;
		this.pageSize = pageSize;
	}

	@Override
	public int getCount() {
		int itemCount = super.getCount();
		// For example, 10 items with size 4 on page 2 give start 8 and end min(12, 10) = 10, so
		// the page holds 2 items; pageStart is refreshed on every call.
		pageStart = page * pageSize;
		int pageEnd = Math.min(pageStart + pageSize, itemCount);
		int pageItemCount = pageEnd - pageStart;
		return pageItemCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Maps the grid position to its index in the full list before delegating to the parent
		// adapter.
		int pos = page * pageSize + position;
		return super.getView(pos, convertView, parent);
	}

	@Override
	boolean isPaged() {
		return true;
	}

	@Override
	public AppInfo getItem(int position) {
		return super.getItem(page * pageSize + position);
	}

}
