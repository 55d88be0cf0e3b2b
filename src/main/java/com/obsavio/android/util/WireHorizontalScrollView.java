/*
 * Wraps a horizontal scroll view so each scroll change reaches an optional PagedContainer as the
 * new x offset, plus a scroll-end signal when movement is small or the offset is at an edge. While
 * disabled, both touch methods return true, consuming events without scrolling. An
 * IllegalArgumentException from the framework's touch handling is logged and the event reported as
 * not handled.
 */
package com.obsavio.android.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.obsavio.android.container.PagedContainer;

public class WireHorizontalScrollView extends HorizontalScrollView {

	public float lastScrollPosition;
	private PagedContainer scrollEndListener;
	
	public WireHorizontalScrollView(Context context) {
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
			Logger2.warn("WireHorizontalScrollView", "Android crash averted.  Message: `%s`.", x.getMessage());
			return false;
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (scrollEndListener != null) {
			scrollEndListener.onScrollPositionChanged(l);
		}
		// A step under two pixels counts as settled, so moving from 120 to 121 reports an end at
		// 121; offset 0 or at least the measured width also counts.
		if (Math.abs(l - oldl) < 2 || l >= this.getMeasuredWidth() || l == 0) {
			if ( scrollEndListener != null ) {
				scrollEndListener.onScrollEnded(l);
			}
		}

		// Set after the listener calls, so during them this field still holds the previous offset.
		lastScrollPosition = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try
		{
			if ( isEnabled() ) {
				return super.onTouchEvent(event);
			} else {
				return true;
			}
		} catch (IllegalArgumentException x) {
			Logger2.warn("WireHorizontalScrollView", "Android crash averted.  Message: `%s`.", x.getMessage());
			return false;
		}
		
	}

	public void setScrollEndListener(PagedContainer scrollListener) {
		this.scrollEndListener = scrollListener;
	}
}
