/*
 * A view that holds one colour as hue, saturation and value in hsv. onDraw paints from that array,
 * and onTouchEvent changes it, redraws and tells the listener. The top fifth of the height is the
 * hue bar, and the rest is the saturation/value field for the current hue.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Color chooser of the app config color screen: a hue bar on top and, below it, the
 * saturation/value field of the chosen hue. A touch picks a color and reports it to the listener.
 */
public class DSIColorPicker extends View {
	public interface OnColorChangedListener {
		void onColorChanged(int newColor);
	}

	/**
	 * Hue 0 at full saturation and value, so the picker starts at pure red.
	 */
	private final float[] hsv = { 0f, 1f, 1f };
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorChangedListener listener;

	public DSIColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public int getColor() {
		return Color.HSVToColor(hsv);
	}

	public void setColor(int color) {
		Color.colorToHSV(color, hsv);
		// This only redraws; the listener is not told of a colour set this way.
		invalidate();
	}

	private float hueBarHeight() {
		return getHeight() / 5f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), top = hueBarHeight(), h = getHeight();
		int[] hues = new int[7];
		// i * 60 % 360 gives hues 0, 60, ... 300 and then 0 again, so the bar ends in red as it
		// starts.
		for (int i = 0; i < hues.length; i++)
			hues[i] = Color.HSVToColor(new float[] { i * 60f % 360f, 1f, 1f });
		paint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, top, paint);
		Shader sat = new LinearGradient(0, top, w, top, Color.WHITE, Color.HSVToColor(new float[] { hsv[0], 1f, 1f }), Shader.TileMode.CLAMP);
		Shader val = new LinearGradient(0, top, 0, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		// Multiplying the vertical white-to-black gradient by the horizontal white-to-hue one
		// gives white top left, the pure hue top right and black along the bottom.
		paint.setShader(new ComposeShader(val, sat, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(0, top, w, h, paint);
		paint.setShader(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Clamping lets a drag that leaves the view still pick an edge colour.
		float x = Math.max(0, Math.min(event.getX(), getWidth()));
		float y = Math.max(0, Math.min(event.getY(), getHeight()));
		if (y < hueBarHeight()) {
			// A touch at x 150 on a 300 px wide view gives hue 180; Math.max(1, ...) avoids
			// dividing by zero before the view has a size.
			hsv[0] = 360f * x / Math.max(1, getWidth());
		} else {
			hsv[1] = x / Math.max(1, getWidth());
			// Value falls from 1 at the hue bar's lower edge to 0 at the bottom of the view.
			hsv[2] = 1f - (y - hueBarHeight()) / Math.max(1f, getHeight() - hueBarHeight());
		}
		invalidate();
		if (listener != null)
			listener.onColorChanged(getColor());
		// Returning true keeps the gesture's move events coming, so a drag updates the colour and
		// notifies the listener on each event.
		return true;
	}
}
