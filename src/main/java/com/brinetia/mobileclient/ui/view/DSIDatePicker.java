/*
 * Button styled as a box with or without a border. showBorder and hideBorder choose the
 * background: while no background colour is set, the border drawable or no background; otherwise a
 * state-list drawable tinted with that colour. When bordered, onDraw also strokes a rounded
 * rectangle over the visible area in the border colour and thickness. The constructor turns the
 * border on and sets the padding by screen density.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatButton;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.DpUtils;

public class DSIDatePicker extends AppCompatButton {

    private int densityDpi = 160;
    /**
     * -1 is opaque white as an ARGB int. The thickness is in dp and is converted when the border
     * is drawn.
     */
    private int borderColor = -1,
            borderThickness = 1;
    Paint borderPaint = new Paint();
    Rect visibleRect = new Rect();
    private boolean bordered = false;
    /**
     * Stays 0 until setBackgroundColor is called, and 0 selects the untinted branches of
     * showBorder and hideBorder.
     */
    private int backgroundColor;
    private final Path borderPath = new Path();

    public DSIDatePicker(Context context) {
        super (context);
        showBorder();
        setScaleMetrics(context);
    }

    private void applyBackgroundTint() {
        // MULTIPLY scales each channel of the drawable by the colour, so white areas take on the
        // colour. mutate gives this button its own drawable state, so the filter does not reach
        // other views that use the same resource.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
        getBackground().mutate().setColorFilter(filter);
    }

    private void setScaleMetrics(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;

        // The padding values are raw pixels. Any density other than low and default, such as high,
        // gets the largest set.
        if (densityDpi == DisplayMetrics.DENSITY_LOW) {
            setPadding(4, 2, 4, 6);
        } else if (densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
            setPadding(5, 3, 5, 7);
        } else {
            setPadding(9, 5, 9, 12);
        }
    }

    public void hideBorder() {
        bordered = false;

        if (backgroundColor == 0) {
            // With no colour set, hiding the border removes the background entirely.
            setBackgroundDrawable(null);
        } else {
            updateBackground();
            applyBackgroundTint();
        }
    }

    public void updateBackground() {
        if(bordered) {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.statelist_button_border));
        } else {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.statelist_button_no_border));
        }
    }

    public void showBorder() {
        bordered = true;

        if (backgroundColor == 0) {
            setBackgroundResource(R.drawable.border);
        } else {
            updateBackground();
            applyBackgroundTint();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Do some drawing
        if(bordered && borderThickness >= 1) {
            borderPaint.setColor(borderColor);
            // The stroke is centred on the rectangle's edge, so part of its width falls outside
            // the visible area.
            borderPaint.setStrokeWidth(DpUtils.dpToPx(borderThickness));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setDither(true);    // set the dither to true
            borderPaint.setAntiAlias(true);

            getLocalVisibleRect(visibleRect);
            borderPath.reset();
            // Corner radius is 10 pixels on each axis, whatever the density.
            borderPath.addRoundRect(new RectF(visibleRect), (float) 10, (float) 10, Path.Direction.CW);
            canvas.drawPath(borderPath, borderPaint);
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Only stores the colour, with no redraw. It takes effect at the next showBorder or
        // hideBorder call.
        this.backgroundColor = backgroundColor;
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setBorderThickness(int thickness) {
        borderThickness = thickness;
        invalidate();
    }

}
