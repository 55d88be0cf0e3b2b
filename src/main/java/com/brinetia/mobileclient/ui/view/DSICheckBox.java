/*
 * A check box that, while showBorder is on, draws a rectangular outline over its normal content.
 * Each border setter stores its value and invalidates, so the next onDraw uses it.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.brinetia.mobileclient.ui.DpUtils;

/**
 * Check box of a form, with the optional border that the form's Borders properties draw.
 */
public class DSICheckBox extends AppCompatCheckBox {
	private boolean borderVisible = false;
	private int borderColor = Color.WHITE;
	private int borderThickness = 1;
	private final Paint borderPaint = new Paint();
	private final Rect bounds = new Rect();

	public DSICheckBox(Context context) {
		super(context);
	}

	public void showBorder() {
		borderVisible = true;
		invalidate();
	}

	public void hideBorder() {
		borderVisible = false;
		invalidate();
	}

	public void setBorderColor(int color) {
		borderColor = color;
		invalidate();
	}

	public void setBorderThickness(int thickness) {
		borderThickness = thickness;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A thickness below 1 draws nothing even while the border is shown. The thickness is
		// passed through DpUtils.dpToPx before it becomes the stroke width.
		if (borderVisible && borderThickness >= 1) {
			// The part of the view that is visible, in the view's own coordinates.
			getLocalVisibleRect(bounds);
			borderPaint.setColor(borderColor);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(DpUtils.dpToPx(borderThickness));
			canvas.drawRect(bounds, borderPaint);
		}
	}
}
