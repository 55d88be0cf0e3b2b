/*
 * A row of a minus button, a numeric text field and a plus button, where each click goes through
 * step: it reads the field's text, moves it by one and writes the clamped result back. The bounds
 * are plain fields read on every step, so a change to min or max takes effect at the next click.
 */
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
 * A number field between a "-" and a "+" button that step its value within min and
 * max. The field (id timepicker_input) takes typed numbers too.
 */
public class NumberPicker extends LinearLayout {
	private int min = 0;
	private int max = 100;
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

	/**
	 * Text that is not an int, such as an empty field, counts as min, so plus on an empty field
	 * with min 0 shows 1. A typed 150 with max 100 followed by minus gives 100.
	 */
	private void step(int delta) {
		int value;
		try {
			value = Integer.parseInt(input.getText().toString());
		} catch (NumberFormatException e) {
			value = min;
		}
		value = Math.max(min, Math.min(max, value + delta));
		input.setText(String.valueOf(value));
		// Puts the cursor after the new text.
		input.setSelection(input.length());
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setMax(int max) {
		this.max = max;
	}
}
