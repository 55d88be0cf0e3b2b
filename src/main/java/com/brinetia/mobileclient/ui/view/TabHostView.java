/*
 * TabHost that acts inert while disabled. Drawing is tinted by multiplying with gray, and key,
 * pre-IME key and trackball events are refused. Touches are changed to ACTION_CANCEL, and
 * selection and window-focus changes are dropped. setCurrentTab can also report the new tab to a
 * TabChangeListener, passing this view's tag and the current tab tag, but only when notifyOnChange
 * is true.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

public class TabHostView extends TabHost{

	private TabChangeListener tabListener;
	/**
	 * Off by default, so tab switches report nothing until a caller sets it.
	 */
	public boolean notifyOnChange = false;

	public TabHostView(Context context) {
		super(context);
	}

	void notifyTabChanged(){
		if(tabListener != null) tabListener.onTabChanged(getTag(), getCurrentTabTag());
	}

    @Override
    public void dispatchDraw(Canvas canvas) {

            super.dispatchDraw(canvas);

            // MULTIPLY with gray darkens the already drawn tabs instead of covering them.
            if (!isEnabled())
                    canvas.drawColor(Color.parseColor("gray"), PorterDuff.Mode.MULTIPLY);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

            // Returning false reports the key as not handled, so it goes on to other handlers.
            if (!isEnabled()) return false;

            return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

            if (!isEnabled()) return false;

            return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public void dispatchSetSelected(boolean selected) {

            if (!isEnabled()) return;

            super.dispatchSetSelected(selected);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

            // The event is still dispatched, but as a cancel, so children end any press in
            // progress instead of receiving the touch.
            if (!isEnabled())
            	ev.setAction(MotionEvent.ACTION_CANCEL);
                    

            return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {

            if (!isEnabled()) return false;

            return super.dispatchTrackballEvent(ev);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
            return super.dispatchUnhandledMove(focused, direction);
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
            if (!isEnabled()) return;

            super.dispatchWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

            if (!isEnabled()) 
            	ev.setAction(MotionEvent.ACTION_CANCEL);

            // Always false, so this view never takes touches from its children; it only rewrites
            // the action when disabled.
            return false;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
                    Rect previouslyFocusedRect) {
            return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {

            // Consumes trackball events only while disabled; when enabled it returns false without
            // calling the superclass.
            return !isEnabled();
    }

    @Override
    public void setCurrentTab(int index) {
            super.setCurrentTab(index);

            // Notifies after the superclass has switched, so getCurrentTabTag already gives the
            // new tab.
            if(notifyOnChange) notifyTabChanged();
    }

    public void setDSIOnTabChangeListener(TabChangeListener listener) {

            this.tabListener = listener;
    }

    @Override
    public void setDescendantFocusability(int focusability) {
            super.setDescendantFocusability(focusability);

    }

	public interface TabChangeListener{
		public void onTabChanged(Object tag, String tabId);
	}


}
