/*
 * Compound input control: a horizontal LinearLayout inflated from dsi_edit_text that holds a
 * DSIEditText_TextInput and a barcode button. Most text, focus, listener, tag and enabled calls
 * are forwarded to the inner input, so callers can treat the whole control as one field. The
 * button stays hidden until setScannable(true), and scan-only mode disables typing. When bordered,
 * the layout strokes its own rounded border in onDraw, on top of the input drawable chosen by
 * showBorder.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.FormScreen;
import com.brinetia.mobileclient.ui.DpUtils;

public class DSIEditText extends LinearLayout {

    DSIEditText_TextInput textInput;
    Button barCodeButton;

    /**
     * Public flag that nothing in this class reads.
     */
    public boolean editable = false;
    private boolean scanOnly = false;
    /**
     * Holds either "default" or "scannable", and only setScannable changes it.
     */
    private String inputSource = "default";

    private boolean bordered = false;
    private int borderColor = 0,
                borderThickness = 1;
    private final Path borderPath = new Path();
    private Paint borderPaint = new Paint();
    Rect visibleRect = new Rect();

    public DSIEditText(Context context) {
        super(context, null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this layout, which is why the
        // findViewById calls below find them.
        inflater.inflate(R.layout.dsi_edit_text, this, true);

        barCodeButton = (Button)findViewById(R.id.buttonBarCodeLaunchZXing);
        textInput = (DSIEditText_TextInput)findViewById(R.id.editTextBarCodeTextInput);

        // Starts the input at 12sp; callers can override it through setTextSize.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Gives the inner input a link back to this control.
        textInput.setParentControl(this);

        barCodeButton.setVisibility(View.GONE);
        // Tagging the button with this control lets a shared click listener find the field whose
        // scan button was pressed.
        barCodeButton.setTag(this);

        this.setOrientation(LinearLayout.HORIZONTAL);

    }

    public void wrapContentHeight() {
        // The cast throws ClassCastException if the input's parent gives it layout params other
        // than LinearLayout ones.
        android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams)textInput.getLayoutParams();
        params.height = LayoutParams.WRAP_CONTENT;
        textInput.setLayoutParams(params);
    }

    public String getInputSource() {
        return inputSource;
    }

    public boolean isScanOnly() {
        return scanOnly;
    }

    public boolean isScannable() {
        // True in scan-only mode, or after setScannable(true).
        return ((scanOnly || (inputSource == "scannable")) ? true : false);
    }

    public void setDigitsKeyListener() {
        // Only digits, comma, period and minus are accepted from key input.
        textInput.setKeyListener(DigitsKeyListener.getInstance("0123456789,.-"));
    }

    public void requestInputFocus() {
        textInput.requestFocus();
    }

    public void showBorder() {
        textInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.statelist_edittext_text_input_border));
        bordered = true;
        // Giving the layout a background also makes Android run this ViewGroup's onDraw, which
        // draws the rounded stroke.
        this.setBackgroundResource(R.drawable.border);
    }

    public Drawable getBackground() {
        // Returns the inner input's background, not the layout's.
        return textInput.getBackground();
    }

    public int getInputType() {
        return textInput.getInputType();
    }

    public String getText() {
        return textInput.getText().toString();
    }

    public float getTextSize() {
        return textInput.getTextSize();
    }

    public Typeface getTypeface() {
        return textInput.getTypeface();
    }

    public int getVerticalPadding() {
        // Example: input padding of 4 top and 4 bottom plus layout padding of 1 and 1 gives 10.
        return textInput.getPaddingTop() + textInput.getPaddingBottom() + this.getPaddingTop() + this.getPaddingBottom();
    }

    public boolean isEnabled() {
        // The enabled state lives on the inner input, and this override and setEnabled use only
        // that.
        return textInput.isEnabled();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Do some drawing
        if(bordered && borderThickness >= 1) {
            borderPaint.setColor(borderColor);
            int thickness = this.borderThickness;
            // Padding equals borderThickness in raw pixels, while the stroke width below is
            // converted from dp.
            this.setPadding(thickness, thickness, thickness, thickness);

            borderPaint.setStrokeWidth(DpUtils.dpToPx(borderThickness));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setDither(true);    // set the dither to true
            borderPaint.setAntiAlias(true);

            getLocalVisibleRect(visibleRect);
            borderPath.reset();
            borderPath.addRoundRect(new RectF(visibleRect), (float) 10, (float) 10, Path.Direction.CW);
            canvas.drawPath(borderPath, borderPaint);
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        // Colours the inner input, not this layout.
        textInput.setBackgroundColor(backgroundColor);
    }

    public void setBarCodeOnClickListener(OnClickListener onClickListener) {
        // Sets the listener on the same button as setLaunchScannerOnClickListener, so whichever is
        // called last replaces the other.
        barCodeButton.setOnClickListener(onClickListener);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setBorderThickness(int thickness) {
        borderThickness = thickness;
        invalidate();
    }

    public void setCurrentFormSession(FormScreen formSession) {
        textInput.currentFormSession = formSession;
    }

    public void setDataWedgeListener(OnFocusChangeListener onFocusChangeListener) {
        // Goes through the setOnFocusChangeListener override below, so the listener ends up on the
        // inner input, not on this layout.
        this.setOnFocusChangeListener(onFocusChangeListener);
    }

    public void setEnabled(boolean enabled) {
        textInput.setEnabled(enabled);
    }

    public void setGravity(int gravity) {
        textInput.setGravity(gravity);
    }

    public void setInputType(int inputType) {
        textInput.setInputType(inputType);
    }

    public void setKeyPressHandledFlag(boolean val) {
        // Writes the input's public keyPressHandled flag, which DSIEditText_TextInput does not
        // read itself.
        textInput.keyPressHandled = val;
    }

    public void setLaunchScannerOnClickListener(OnClickListener onClickListener) {
        barCodeButton.setOnClickListener(onClickListener);
    }

    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        textInput.setOnFocusChangeListener(onFocusChangeListener);
    }

    public void setOnKeyPressListener(DSIEditText_TextInput.OnKeyPressListener onKeyPressListener) {
        textInput.setOnKeyPressListener(onKeyPressListener);
    }

    public void setOnTextChangedListener(DSIEditText_TextInput.OnTextChangedListener onTextChangedListener) {
        textInput.setOnTextChangedListener(onTextChangedListener);
    }

    public void setPasswordModeOn(boolean on) {
        // Passing false changes nothing, so a masking method set earlier stays in place.
        if(on) {
            // For password mode, use dots (*), not visible characters
            textInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void setScanOnly(boolean val) {
        scanOnly = val;
        // Scan-only disables the input so its text comes only from code; clearing it re-enables
        // typing.
        textInput.setEnabled(!val);
    }

    public void setTag(Object tag) {
        super.setTag(tag);
        // Both views carry the tag, so a handler that receives either one can read it.
        textInput.setTag(tag);
    }

    /**
     * A call with a plain String argument resolves to setText(String) further down, which does not
     * move the cursor.
     */
    public final void setText(final CharSequence text) {
        textInput.setText(text);

        // The cursor move is posted to the input's queue, so it runs after this call returns and
        // places the cursor after the new text. text must not be null, or the posted run throws.
        textInput.post(new Runnable() {
            @Override
            public void run() {
                int pos = text.length();
                textInput.setSelection(pos);
            }
        });
    }

    public void setTextColor(int color) {
        textInput.setTextColor(color);
    }

    public void setTextSize(int unit, float size) {
        textInput.setTextSize(unit, size);
    }

    public void setTypeface(Typeface tf) {
        textInput.setTypeface(tf);
    }

    public static EditText findEditText(ViewGroup panelHolder)
    {
        EditText viewActual =null;
        View view = panelHolder.getChildAt(0);
        // Returns null for an empty panel, and throws ClassCastException if the first child is not
        // an EditText.
        viewActual = (EditText)view;
        return viewActual;
    }

    public void setKeyPressEnabled(boolean suppressValue)
    {
        // The value goes straight into suppressKeyEvents. Passing true silences the key and
        // text-change listeners; false lets them fire.
        textInput.suppressKeyEvents = suppressValue;
    }

    public void setScannable(boolean val) {
        // inputSource and the button visibility both follow val.
        inputSource = val ? "scannable" : "default";
        // VISIBLE and GONE are View constants reached through the button instance.
        int visibility = barCodeButton.VISIBLE;
        if(!val) {
            visibility = barCodeButton.GONE;
        }

        barCodeButton.setVisibility(visibility);
    }

    public void setText(String text) {
        textInput.setText(text);
    }

    public void hideBorder() {
        textInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.statelist_edittext_text_input_no_border));
        // With bordered false, onDraw skips the stroke.
        bordered = false;
        setBackgroundDrawable(null);
    }
}
