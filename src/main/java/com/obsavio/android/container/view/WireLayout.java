package com.obsavio.android.container.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Lays its children out at absolute positions: each child's LayoutParams x and y (pixels from
 * this view's top left corner) with its own width and height. Relative rules still apply.
 */
public class WireLayout extends RelativeLayout {

	public WireLayout(Context context) {
		super(context);
	}

	public WireLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				lp.leftMargin = lp.x;
				lp.topMargin = lp.y;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return p instanceof RelativeLayout.LayoutParams;
	}

	public static class LayoutParams extends RelativeLayout.LayoutParams {
		public int x;
		public int y;

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
