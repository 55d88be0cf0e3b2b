/*
 * A radio button that routes each checked change through one internal listener to two slots: first
 * the widget listener set for its group, then the listener set through setOnCheckedChangeListener.
 * It also draws an outline over its content while showBorder is on, as the check box does.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.brinetia.mobileclient.ui.DpUtils;

/**
 * Radio button of a form. Besides its own listener it reports changes to the listener of its
 * RadioButtonGroup, and draws a border between showBorder and hideBorder.
 */
public class DSIRadioButton extends AppCompatRadioButton {
	private boolean borderVisible = false;
	private int borderColor = Color.WHITE;
	private int borderThickness = 1;
	private final Paint borderPaint = new Paint();
	private final Rect bounds = new Rect();
	private CompoundButton.OnCheckedChangeListener listener;
	private CompoundButton.OnCheckedChangeListener widgetListener;

	public DSIRadioButton(Context context) {
		super(context);
		// The dispatcher is installed on the superclass directly, because the overridden setter
		// below only stores the caller's listener and never replaces the dispatcher.
		super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (widgetListener != null) widgetListener.onCheckedChanged(button, checked);
				if (listener != null) listener.onCheckedChanged(button, checked);
			}
		});
	}

	@Override
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
		// Replacing or clearing this listener leaves the widget listener in place.
		listener = l;
	}

	public void setOnCheckedChangeDSIWidgetListener(CompoundButton.OnCheckedChangeListener l) {
		widgetListener = l;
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
		// As in the check box, a thickness below 1 draws no outline, and the thickness goes
		// through DpUtils.dpToPx before drawing.
		if (borderVisible && borderThickness >= 1) {
			getLocalVisibleRect(bounds);
			borderPaint.setColor(borderColor);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(DpUtils.dpToPx(borderThickness));
			canvas.drawRect(bounds, borderPaint);
		}
	}
}
