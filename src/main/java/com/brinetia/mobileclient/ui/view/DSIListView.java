/*
 * A ListView that, with pull-to-refresh on, tracks each gesture that begins while the first
 * position is on screen. Dragging down shows a header row with the pull text, passing a 48 dp
 * threshold switches it to the release text, and lifting past the threshold starts a refresh.
 * While a refresh runs, touches skip this tracking until onRefreshComplete clears it.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * List of a list view control. With pull-to-refresh on, dragging down past the top of the list
 * and letting go asks the PullDownHandler to refresh; a header row shows the pull and release
 * texts meanwhile.
 */
public class DSIListView extends ListView {

	public interface PullDownHandler {
		void onPullDown(DSIListView listView);
	}

	private PullDownHandler handler;
	private boolean pullEnabled = false;
	private boolean refreshing = false;
	private String pullText = "";
	private String releaseText = "";
	private TextView header;
	/**
	 * -1 means no pull is being tracked for the current gesture.
	 */
	private float downY = -1;

	public DSIListView(Context context) {
		super(context);
	}

	public DSIListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(PullDownHandler h) {
		handler = h;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		pullEnabled = enabled;
		// The header is created and added once, as a non-selectable row, the first time pull is
		// enabled.
		if (enabled && header == null) {
			header = new TextView(getContext());
			header.setVisibility(GONE);
			addHeaderView(header, null, false);
		}
	}

	public void setTextPullToRefresh(String text) {
		pullText = text;
	}

	public void setTextReleaseToRefresh(String text) {
		releaseText = text;
	}

	/** Redraws the rows after their data changed. */
	public void refresh() {
		invalidateViews();
	}

	private void startRefresh() {
		refreshing = true;
		if (handler != null) {
			handler.onPullDown(this);
		} else {
			// With no handler the refresh ends at once and the header is hidden again.
			onRefreshComplete();
		}
	}

	public void onRefreshComplete() {
		refreshing = false;
		if (header != null) header.setVisibility(GONE);
	}

	private int pullThreshold() {
		// 48 dp in pixels, for example 96 at density 2.0.
		return (int) (48 * getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pullEnabled && !refreshing) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A pull is tracked only if the gesture starts while the list shows its first
					// position.
					downY = (getFirstVisiblePosition() == 0) ? ev.getY() : -1;
					break;
				case MotionEvent.ACTION_MOVE:
					if (downY >= 0 && header != null) {
						float dy = ev.getY() - downY;
						header.setVisibility(dy > 0 ? VISIBLE : GONE);
						header.setText(dy > pullThreshold() ? releaseText : pullText);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (downY >= 0 && ev.getY() - downY > pullThreshold()) {
						downY = -1;
						startRefresh();
					} else {
						downY = -1;
						if (header != null) header.setVisibility(GONE);
					}
					break;
				default:
					break;
			}
		}
		// The event always goes on to the list as well, so scrolling works whether or not a pull
		// is tracked.
		return super.onTouchEvent(ev);
	}
}
