/*
 * Unchecked exception ChartBuilder throws when chart data is missing or has duplicate categories.
 */
package com.brinetia.mobileclient.ui.chart;

public class ChartException extends RuntimeException {
	public ChartException(String message) {
		super(message);
	}

	@Override
	public String getLocalizedMessage() {
		return super.getLocalizedMessage();
	}
}
