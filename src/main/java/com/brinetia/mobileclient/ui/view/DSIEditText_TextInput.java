/*
 * EditText used inside DSIEditText that passes key-down and text-change events to optional
 * listeners. Both callbacks fire only while suppressKeyEvents is false. It starts true, so a host
 * must clear it first, for example through DSIEditText.setKeyPressEnabled(false).
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.brinetia.mobileclient.screens.FormScreen;

public class DSIEditText_TextInput extends AppCompatEditText {

    private DSIEditText parentControl = null;

    public FormScreen currentFormSession;
    /**
     * Starts true, so both listeners stay silent until this is cleared.
     */
    public boolean suppressKeyEvents = true;

    private OnTextChangedListener textChangedListener = null;
    private OnKeyPressListener keyPressListener = null;

    /**
     * Set by DSIEditText.setKeyPressHandledFlag; this class does not read it.
     */
    public boolean keyPressHandled;

    public DSIEditText_TextInput(Context context) {
        super(context, null);
    }

    public DSIEditText_TextInput(Context context, AttributeSet attrs) {
        // Layout inflation uses this two-argument constructor. Passing editTextStyle as the
        // default style gives an XML-inflated input the standard EditText look.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public DSIEditText_TextInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DSIEditText getParentControl() {
        return parentControl;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        if(keyPressListener != null && !suppressKeyEvents) {
            keyPressListener.onKeyPress(this, keyEvent);
        }

        // The listener is told first, but super still handles the key, so normal editing goes on
        // whatever the listener does.
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Only the view is passed on to the listener, not the changed range.
        if(textChangedListener != null && !suppressKeyEvents) {
            textChangedListener.onTextChanged(this);
        }
    }

    public void setOnKeyPressListener(OnKeyPressListener onKeyPressListener) {
        keyPressListener = onKeyPressListener;
    }

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        textChangedListener = onTextChangedListener;
    }

    public void setParentControl(DSIEditText parentControl) {
        this.parentControl = parentControl;
    }

    public interface OnKeyPressListener {
        void onKeyPress(TextView textView, KeyEvent keyEvent);
    }

    public interface OnTextChangedListener {
        void onTextChanged(TextView textView);
    }
}
