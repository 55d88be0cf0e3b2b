/*
 * Custom spinner that draws a rounded border and uses a state-dependent dropdown background. The
 * constructor installs the background, and onDraw paints the border under the normal spinner
 * content. Border visibility, color and thickness each trigger a redraw when changed. The adapter
 * helpers take their data and text options from the ListAxis stored as the view's tag, so that tag
 * must be set before bindAdapter or notifyAdapterChanged is called.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;

import androidx.appcompat.widget.AppCompatSpinner;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.component.ListAxis;

public class BorderedSpinner extends AppCompatSpinner {
    /**
     * Holds the state-to-drawable table built in the constructor and installed as the view
     * background.
     */
    StateListDrawable backgroundDrawable = null;

    private boolean borderVisible = true;
    Paint borderPaint = new Paint();
    Rect visibleRect = new Rect();
    /**
     * Transparent by default, so the border is drawn but invisible until setBorderColor supplies a
     * real color.
     */
    private int borderColor = Color.TRANSPARENT;
    /**
     * Thickness in dp; onDraw converts it to pixels, and values below 1 suppress the border.
     */
    private int borderThickness = 1;
    private final Path borderPath = new Path();

    public BorderedSpinner(Context context) {
        super(context);

        // The first matching state set wins, so order matters. Window-unfocused states come first,
        // then pressed, focused+enabled, enabled, focused, and a default entry last.
        backgroundDrawable = new StateListDrawable();
        backgroundDrawable.addState(new int[]{-android.R.attr.state_window_focused, android.R.attr.state_enabled},
                getResources().getDrawable(R.drawable.btn_dropdown_normal));

        backgroundDrawable.addState(new int[]{-android.R.attr.state_window_focused, -android.R.attr.state_enabled},
                getResources().getDrawable(R.drawable.btn_dropdown_disabled));

        backgroundDrawable.addState(new int[]{android.R.attr.state_pressed},
                getResources().getDrawable(R.drawable.btn_dropdown_pressed));

        backgroundDrawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled},
                getResources().getDrawable(R.drawable.btn_dropdown_selected));

        backgroundDrawable.addState(new int[]{android.R.attr.state_enabled},
                getResources().getDrawable(R.drawable.btn_dropdown_normal));

        backgroundDrawable.addState(new int[]{android.R.attr.state_focused},
                getResources().getDrawable(R.drawable.btn_dropdown_disabled_focused));

        // An empty state set matches any state, so this entry must stay last or it would hide
        // every entry after it.
        backgroundDrawable.addState(new int[]{},
                getResources().getDrawable(R.drawable.btn_dropdown_disabled));

        setBackgroundDrawable(backgroundDrawable);
        this.setClickable(true);
    }

    public void hideBorder() {
        this.borderVisible = false;
        this.invalidate();
    }

    public void bindAdapter() {
        // The tag must be a ListAxis, or the cast throws; the new adapter is stored back on the
        // axis so notifyAdapterChanged can reach it later.
        ListAxis listAxis = (ListAxis) getTag();
        listAxis.itemSource = new FilterableArrayAdapter<>(AppMain.context, R.layout.dsi_spinnerlayout, listAxis.getItems());
        listAxis.itemSource.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);
        listAxis.itemSource.setTextOptions(listAxis.style, listAxis.foregroundColor, listAxis.backgroundColor, listAxis.justification);
        this.setAdapter(listAxis.itemSource);
    }

    public void showBorder() {
        this.borderVisible = true;
        this.invalidate();
    }

    public void notifyAdapterChanged() {
        ListAxis axis = (ListAxis) this.getTag();
        // Needs bindAdapter to have run first, since itemSource is only assigned there.
        axis.itemSource.notifyDataSetChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A thickness of zero or less skips the border entirely while still drawing the spinner
        // itself.
        if (this.borderVisible && this.borderThickness >= 1) {
            // Uses the visible part of the view in its own coordinates, so a partly clipped
            // spinner gets a border around only what is shown.
            this.getLocalVisibleRect(this.visibleRect);
            this.borderPaint.setColor(borderColor);
            // For example, 2 dp on a density-2 screen gives a 4-pixel stroke.
            this.borderPaint.setStrokeWidth(DpUtils.dpToPx(borderThickness));
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.borderPaint.setDither(true);
            this.borderPaint.setAntiAlias(true);
            borderPath.reset();
            // The corner radius is a fixed 10 pixels and is not scaled by screen density the way
            // the stroke width is.
            borderPath.addRoundRect(new RectF(visibleRect), 10, 10, Path.Direction.CW);
            canvas.drawPath(this.borderPath, this.borderPaint);
        }
        // The border is painted before the superclass draws, so the spinner's own content lies on
        // top of the stroke.
        super.onDraw(canvas);
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
        this.invalidate();
    }

    public void setBorderThickness(int thickness) {
        this.borderThickness = thickness;
        this.invalidate();
    }
}
