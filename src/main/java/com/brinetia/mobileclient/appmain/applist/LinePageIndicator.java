/*
 * Draws nothing until setViewPager supplies a pager whose adapter has at least two pages. Each
 * draw reads the page count afresh from that adapter. The highlighted line follows current, which
 * onPageSelected updates.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of short lines under the icon pages, one per page, the current page's line drawn bright.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private ViewPager pager;
	private int current;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LinePageIndicator(Context context) {
		this(context, null);
	}

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every line is drawn 6 pixels thick.
		paint.setStrokeWidth(6);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Seeds the highlight from the pager, so the right line is bright before any page change
		// arrives.
		this.current = pager.getCurrentItem();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pager == null || pager.getAdapter() == null)
			return;
		int count = pager.getAdapter().getCount();
		// A single page, or none, shows no indicator.
		if (count < 2)
			return;
		float lineWidth = 40, gap = 12;
		// The row is centred; with 3 pages on a 200-pixel width, the row spans 3*40+2*12=144, so
		// it starts at 28 and the lines begin at 28, 80 and 132.
		float start = (getWidth() - (count * lineWidth + (count - 1) * gap)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? Color.WHITE : Color.GRAY);
			float x = start + i * (lineWidth + gap);
			canvas.drawLine(x, y, x + lineWidth, y, paint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// This takes effect only once this view is registered as the pager's page-change listener.
		current = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
