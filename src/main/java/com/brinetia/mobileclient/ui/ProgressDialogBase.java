package com.brinetia.mobileclient.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * What ProgressDialogHelper needs of its progress dialogs (a themed ProgressDialog or the discrete
 * spinner).
 */
public interface ProgressDialogBase {
	void dismiss();
	boolean isShowing();
	void setCancelable(boolean cancelable);
	void setIcon(Drawable icon);
	void setIndeterminate(boolean indeterminate);
	void setMessage(CharSequence message);
	void setOwnerActivity(Activity activity);
	void setProgress(int value);
	void setProgressStyle(int style);
	void setTitle(CharSequence title);
	void show();
}
