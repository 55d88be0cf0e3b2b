package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brinetia.mobileclient.honeywell.R;

/**
 * A number field between a "-" and a "+" button that step its value within DEFAULT_MIN and
 * DEFAULT_MAX. The field (id timepicker_input) takes typed numbers too.
 */
public class NumberPicker extends LinearLayout {
	private int DEFAULT_MIN = 0;
	private int DEFAULT_MAX = 100;
	private final EditText input;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		Button minus = new Button(context);
		minus.setText("-");
		input = new EditText(context);
		input.setId(R.id.timepicker_input);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setEms(4);
		input.setGravity(Gravity.CENTER);
		Button plus = new Button(context);
		plus.setText("+");
		addView(minus);
		addView(input);
		addView(plus);
		minus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				step(-1);
			}
		});
		plus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				step(1);
			}
		});
	}

	private void step(int delta) {
		int value;
		try {
			value = Integer.parseInt(input.getText().toString());
		} catch (NumberFormatException e) {
			value = DEFAULT_MIN;
		}
		value = Math.max(DEFAULT_MIN, Math.min(DEFAULT_MAX, value + delta));
		input.setText(String.valueOf(value));
		input.setSelection(input.length());
	}

	public int getDEFAULT_MIN() {
		return DEFAULT_MIN;
	}

	public void setDEFAULT_MIN(int min) {
		DEFAULT_MIN = min;
	}

	public void setDEFAULT_MAX(int max) {
		DEFAULT_MAX = max;
	}
}
