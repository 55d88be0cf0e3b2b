package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * Date picker whose selectable range can be limited; a null bound leaves that side open.
 */
public class DatePicker extends android.widget.DatePicker {

	public DatePicker(Context context) {
		super(context);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDateRange(Calendar start, Calendar end) {
		if (start != null) setMinDate(start.getTimeInMillis());
		if (end != null) setMaxDate(end.getTimeInMillis());
	}
}
