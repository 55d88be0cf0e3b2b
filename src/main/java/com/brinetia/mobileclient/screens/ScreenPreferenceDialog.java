/*
 * Dialog preference that edits one integer setting, chosen by its preference key: screen rows,
 * screen columns or text size. On binding, it loads the current value from the config store, sets
 * the picker's bounds and focuses the text field with the soft keyboard. On OK it reopens the
 * dialog for empty or below-minimum input. When the dialog closes positively, the parsed integer
 * is committed under the key to this preference's SharedPreferences.
 */
package com.brinetia.mobileclient.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.NumberPicker;

/**
 * Dialog preference handler for Screen size preference settings
 * 
 */
public class ScreenPreferenceDialog extends DialogPreference {

	private NumberPicker numberPicker;
	private EditText inputField;
	private String key;
	/**
	 * Kept so the focus listener can fetch the input method service.
	 */
	private Context context;

	public ScreenPreferenceDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.DialogPreference#onBindDialogView(android.view.View)
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		numberPicker = view.findViewById(R.id.month);
		// The editable text field is looked up inside the picker; all reads and writes of the
		// value go through it.
		inputField = numberPicker.findViewById(R.id.timepicker_input);
		// show the soft keyboard when the input field gets focus
		inputField.setFocusableInTouchMode(true);
		inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
			public void onFocusChange(final View v, final boolean hasFocus) {
		        if (hasFocus) {
		            final InputMethodManager mgr = 
		                   (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		                mgr.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
		        }
		    }
		});
		// force focus on the input field
		inputField.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Posted with a 100 ms delay instead of requested at once; when focus arrives, the
				// listener above opens the soft keyboard.
				inputField.requestFocus();
			}
		}, 100);
		// Load the last known value based on the key.
	     key = getKey();
		// These bounds also apply to any other key, and value stays null there, so the field is
		// cleared.
		int minValue = 4, maxValue = 80;
		String value = null;
		if(key.equals("screen_rows_preference")) {
			minValue = 4;
			maxValue = 80;
			value=Integer.toString(AppMain.appRepository.configStore.getScreenRows());
		} else if (key.equals("screen_cols_preference")) {
			// Columns range from 10 to 580, e.g. a stored value of 80 shows "80" with minimum 10.
			minValue = 10; 
			maxValue = 580;
			value=Integer.toString(AppMain.appRepository.configStore.getScreenCols());
		} else if(key.equals("text_size_preference")) {
			minValue = 8;
			maxValue = 30;
			value=Integer.toString(AppMain.appRepository.configStore.getAppFontHeight());
		}
		numberPicker.setMin(minValue);
		numberPicker.setMax(maxValue);
		inputField.setText(value);
		// Places the cursor after the loaded text so typing appends to it.
		int length = inputField.length();
        inputField.setSelection(length);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.DialogPreference#onClick(android.content.DialogInterface
	 * , int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			String val = inputField.getText().toString();
			// Only the lower bound is checked here. For columns, "5" is below 10, so the dialog is
			// shown again instead of the click being passed to DialogPreference. Text that is not
			// a number makes Integer.valueOf throw.
			if (StringUtils.isEmpty(val) || Integer.valueOf(val).intValue() < numberPicker.getMin())
				showDialog(null);
			else
				super.onClick(dialog, which);
		} else {
			super.onClick(dialog, which);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.DialogPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			String value = inputField.getText().toString();
			if(StringUtils.isEmpty(value)) {
				return;
			}
			// The value was already checked non-empty just above.
			int intValue = Integer.parseInt(value);
			SharedPreferences.Editor editor = getEditor();
			editor.putInt(key, intValue);
			// commit writes synchronously, so listeners registered on these preferences see the
			// new integer before the superclass handles the close.
			editor.commit();
		}
		super.onDialogClosed(positiveResult);
	}
}
