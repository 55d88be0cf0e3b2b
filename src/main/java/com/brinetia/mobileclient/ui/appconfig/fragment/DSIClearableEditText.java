/*
 * A compound view that pairs an EditText with a clear button, inflated from a layout into this
 * RelativeLayout. Every constructor calls initView, which finds both children, hides the button,
 * and wires up the click handler and the text watcher. Text changes toggle the button's visibility
 * and pass the new text to the one registered ValueChangeListener, if there is one.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brinetia.mobileclient.honeywell.R;

public class DSIClearableEditText extends RelativeLayout {
		EditText editText;
		Button clearButton;
		ValueChangeListener valueChangeWatcher;
		LayoutInflater inflater = null;

		public DSIClearableEditText(Context context, AttributeSet attrs, int defStyle) {
				super(context, attrs, defStyle);
				initView();
		}

		private void bindClearButton() {
				clearButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// Clearing the text also runs the text watcher, which hides the
								// button and reports the empty string to the listener, in addition
								// to the report just below.
								editText.setText("");
								if (valueChangeWatcher != null) {
										valueChangeWatcher.onValueChanged(editText.getText().toString());
								}
						}
				});
		}

		private void initView() {
				inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(R.layout.appconfig_clearable_edit_text, this, true);
				editText = (EditText)findViewById(R.id.clearable_edit);
				clearButton = (Button)findViewById(R.id.clearable_button_clear);
				// INVISIBLE keeps the button's space in the layout while the field starts out
				// empty.
				clearButton.setVisibility(View.INVISIBLE);
				bindClearButton();
				addTextWatcher();
		}

		private void addTextWatcher() {
				editText.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
								// The button is visible only while there is text to clear.
								if (s.length() > 0) {
										clearButton.setVisibility(VISIBLE);
								} else {
										clearButton.setVisibility(INVISIBLE);
								}
						}

						@Override
						public void afterTextChanged(Editable s) {
								if (s != null && valueChangeWatcher != null) {
										valueChangeWatcher.onValueChanged(s.toString());
								}
						}
				});
		}

		public DSIClearableEditText(Context context, AttributeSet attrs) {
				super(context, attrs);
				initView();
		}

		public DSIClearableEditText(Context context) {
				super(context);
				initView();
		}

		public Editable getText() {
				return editText.getText();
		}

		public void setText(String value) {
				editText.setText(value);
				// Puts the cursor after the last character; value must not be null, because its
				// length is read.
				editText.setSelection(value.length());
		}

		/**
		 * Only one listener is kept: a later call replaces the earlier one, and null stops
		 * notifications.
		 */
		public void setValueChangeWatcher(ValueChangeListener watcher) {
				this.valueChangeWatcher = watcher;
		}

		public interface ValueChangeListener {
				public void onValueChanged(String newValue);
		}
}
