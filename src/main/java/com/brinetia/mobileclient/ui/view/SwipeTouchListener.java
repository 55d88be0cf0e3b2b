/*
 * Passes a view's touch events to a gesture detector and reports horizontal flings to a
 * size-change listener. A rightward fling calls onOffsetChanged and a leftward one onSizeChanged,
 * both with the fling's starting coordinates. Other gestures are ignored.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.cache.list.SessionTracer;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;

public class SwipeTouchListener implements View.OnTouchListener {
	private final GestureDetector gestureDetector;
	private SizeChangeListener swipeHandler;
	
	public SwipeTouchListener(Context ctx, SizeChangeListener swipeHandler){
		this.gestureDetector = new GestureDetector(ctx, new SwipeGestureListener());
		this.swipeHandler = swipeHandler;
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return gestureDetector.onTouchEvent(event);
	}
	
	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener{
		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;
		
		/**
		 * Not consuming the press makes onTouch return false for it, leaving the down event to the
		 * view's own handling.
		 */
		@Override
		public boolean onDown(MotionEvent event) { return false; }
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
			Services.fileOptions.logError(2, "Fling Called -------------------------",null);
			try
			{
				float distanceX = e2.getX() - e1.getX();
				float distanceY = e2.getY() - e1.getY();
				
				// A fling counts only when it moves more horizontally than vertically, by over 100
				// px, at over 100 px per second; e.g. 150 px to the right at 400 px/s qualifies.
				if (	Math.abs(distanceX) > Math.abs(distanceY)
						&& Math.abs(distanceX) > SWIPE_THRESHOLD
						&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD )
				{
					if(distanceX > 0){
						swipeHandler.onOffsetChanged((int)e1.getX(), (int)e1.getY());
					}else{
						swipeHandler.onSizeChanged((int)e1.getX(), (int)e1.getY());
					}
					return true;
				}
			}catch(Exception ex){
				// Failures are traced and logged, and the fling is then reported as unhandled.
				String message = String.format("Exception in DSIListViewOnSwipeListener::onFling ==> %s", ex.getMessage());
				AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Application, message);
				Services.fileOptions.logError(1, message, ex);
			}
			
			return false;
		}
	}
}
