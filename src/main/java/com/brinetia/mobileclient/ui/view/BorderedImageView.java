/*
 * Image view that can draw a rounded outline over its image after the normal draw. Each setter
 * stores colour, thickness or visibility and calls invalidate, so the next onDraw uses the new
 * value.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.appcompat.widget.AppCompatImageView;

import com.brinetia.mobileclient.ui.DpUtils;

public class BorderedImageView extends AppCompatImageView{
	
	Paint paint = new Paint();
	Rect visibleRect = new Rect();
	
	private boolean borderVisible = false;
	private int borderColor = Color.WHITE;
	private int borderThickness = 1;
	
	private final Path borderPath = new Path();
	
	
	public BorderedImageView(Context context) {
		super(context);	
	}
	
	public void setBorderVisible(boolean visible){
		borderVisible = visible;
		invalidate(); 
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// No border is drawn while hidden or when thickness is zero or negative; thickness is in
		// dp and goes through DpUtils.dpToPx.
		if(borderVisible && borderThickness >= 1){
			paint.setColor(borderColor);
			paint.setStrokeWidth(DpUtils.dpToPx(borderThickness));
			paint.setStyle(Paint.Style.STROKE);
			// The outline follows the visible part of the view in local coordinates, so a partly
			// clipped view is outlined around what is on screen.
			getLocalVisibleRect(visibleRect);
			paint.setDither(true);
			paint.setAntiAlias(true);

			borderPath.reset();
			RectF squareRectF = new RectF(visibleRect);
			// The corner radii of 10 are passed to the path without dp conversion, so they are
			// pixels.
			borderPath.addRoundRect(squareRectF,10,10, Path.Direction.CW);
			canvas.drawPath(borderPath,paint);
		}

	}
	
	public void setBorderColor(int color){
		borderColor = color;
		invalidate(); 
	}
	
	public void setBorderThickness(int thickness){
		borderThickness = thickness;
		invalidate(); 
	}
}
