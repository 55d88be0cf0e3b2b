package com.obsavio.android.util;

/**
 * One line kept by Logger for the debug data source's "log" query.
 */
public class LogEntry {
	public final long timestamp;
	public final int priority;
	public final char level;
	public final String date;
	public final String tag;
	public final String message;

	LogEntry(int priority, String tag, String message) {
		this.timestamp = System.currentTimeMillis();
		this.priority = priority;
		this.level = LogLevel.toLetter(priority);
		this.date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US).format(new java.util.Date(timestamp));
		this.tag = tag;
		this.message = message;
	}
}
