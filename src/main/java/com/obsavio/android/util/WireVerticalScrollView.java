/*
 * Wraps a vertical scroll view so each scroll change reaches an optional PagedContainer as the new
 * y offset, plus a scroll-end signal when movement is small or the offset is at an edge. While
 * disabled, both touch methods return true, consuming events without scrolling. An
 * IllegalArgumentException from the framework's touch handling is logged and the event reported as
 * not handled.
 */
package com.obsavio.android.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.obsavio.android.container.PagedContainer;

public class WireVerticalScrollView extends ScrollView {

	public float lastScrollPosition;
	private PagedContainer scrollEndListener;

	public WireVerticalScrollView(Context context) {
		super(context);
	}

	@Override
	public void fling(int velocityX) {
		super.fling(velocityX);
	}

	public PagedContainer getScrollEndListener() {
		return scrollEndListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		try {
			if (isEnabled()) {
				return super.onInterceptTouchEvent(ev);
			} else {
				return true;
			}
		} catch (IllegalArgumentException x) {
			Logger2.warn("WireVerticalScrollView", "Android crash averted.  Message: `%s`.", x.getMessage());
			return false;
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (scrollEndListener != null) {
			scrollEndListener.onScrollPositionChanged(t);
		}
		// A step under two pixels counts as settled, so moving from 300 to 301 reports an end at
		// 301; offset 0 or at least the measured height also counts.
		if (Math.abs(t - oldt) < 2 || t >= this.getMeasuredHeight() || t == 0) {
			if (scrollEndListener != null) {
				scrollEndListener.onScrollEnded(t);
			}
		}

		// Set after the listener calls, so during them this field still holds the previous offset.
		lastScrollPosition = t;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (isEnabled()) {
				return super.onTouchEvent(event);
			} else {
				return true;
			}
		} catch (IllegalArgumentException x) {
			Logger2.warn("WireVerticalScrollView", "Android crash averted.  Message: `%s`.", x.getMessage());
			return false;
		}

	}

	public void setScrollEndListener(PagedContainer scrollListener) {
		this.scrollEndListener = scrollListener;
	}
}
