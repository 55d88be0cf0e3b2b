/*
 * Text view whose background is a GradientDrawable from R.drawable.border_square, holding a fill
 * colour and an optional stroke. Every setter, and the overridden setBackgroundColor, stores one
 * value and calls applyBorder, which rebuilds the drawable from all stored values. This lets a
 * later colour or thickness change keep the other settings.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.DpUtils;

public class BorderedTextView extends AppCompatTextView {

    GradientDrawable borderDrawable;
    int fillColor = 0;
    boolean bordered = false;
    private int borderColor = Color.WHITE;
    private int borderThickness = 2;

    public BorderedTextView(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTextColor(Color.WHITE);
    }

    /**
     * Reuses the drawable after the first load, so each call only updates fill, stroke and padding
     * on the same object.
     */
    private void applyBorder(){

        if(borderDrawable == null){
            // mutate() gives this view its own drawable state, so changing colour or stroke does
            // not alter other users of the same resource.
            borderDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.border_square).mutate();
        }

        borderDrawable.setColor(fillColor);

        if(bordered){
            // A thickness of 3 gives a stroke of dpToPx(3) and a left padding of 3 px. A thickness
            // of 0 or less still draws a 1 px stroke and pads by 2.
            borderDrawable.setStroke(borderThickness > 0 ? DpUtils.dpToPx(borderThickness) : 1, borderColor);
            setPadding(borderThickness <= 0 ? 2 : borderThickness, 0, 0, 0);
        }
        else borderDrawable.setStroke(0, borderColor);

        setBackgroundDrawable(borderDrawable);
    }

    public void setBordered(boolean bordered){
        if(bordered) enableBorder();
        else disableBorder();
    }

    public void disableBorder(){
        bordered = false;
        applyBorder();
    }

    public void enableBorder(){
        bordered = true;
        applyBorder();
    }

    @Override
    public void setBackgroundColor(int color){
        fillColor = color;
        applyBorder();
    }

    public void setBorderColor(int color){
        borderColor = color;
        applyBorder();
    }

    public void setBorderThickness(int thickness){
       borderThickness = thickness;
       applyBorder();
    }
}
