/*
 * Full-screen translucent dialog that shows a fixed spinner layout and satisfies
 * ProgressDialogBase, so callers can use it wherever a progress dialog is expected.
 */
package com.brinetia.mobileclient.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;

import com.brinetia.mobileclient.honeywell.R;

public class DiscreteSpinnerDialog extends Dialog implements ProgressDialogBase {

    public DiscreteSpinnerDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.setContentView(R.layout.discretespinner);
        // Passing the same flag as value and mask sets only FLAG_ALT_FOCUSABLE_IM and leaves every
        // other window flag as it was.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        );
    }

    /**
     * This setter and the four that follow are empty, so the icon, indeterminate mode, message,
     * progress value and style have no effect on this dialog.
     */
    @Override
    public void setIcon(Drawable icon) {

    }

    @Override
    public void setIndeterminate(boolean indeterminate) {

    }

    @Override
    public void setMessage(CharSequence message) {

    }

    @Override
    public void setProgress(int value) {

    }

    @Override
    public void setProgressStyle(int style) {

    }
}
