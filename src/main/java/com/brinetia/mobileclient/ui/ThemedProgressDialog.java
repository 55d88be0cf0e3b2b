/*
 * Standard progress dialog shown with the platform light Material dialog theme, by wrapping the
 * caller's context, and usable wherever ProgressDialogBase is expected.
 */
package com.brinetia.mobileclient.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

public class ThemedProgressDialog extends ProgressDialog implements ProgressDialogBase {

        public ThemedProgressDialog(Context context) {
        super(new ContextThemeWrapper(context, android.R.style.Theme_Material_Light_Dialog));
    }

}
