package com.obsavio.android.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * In-memory log of the running wire, read back by the debug data source. Keeps the latest entries only.
 */
public class Logger {
	private static final int MAX_ENTRIES = 500;
	private static final LinkedList<LogEntry> entries = new LinkedList<LogEntry>();

	public static void log(int priority, String tag, String message, Throwable t) {
		if (t != null)
			message = message + "\n" + Log.getStackTraceString(t);
		synchronized (entries) {
			entries.add(new LogEntry(priority, tag, message));
			if (entries.size() > MAX_ENTRIES)
				entries.removeFirst();
		}
	}

	public static List<LogEntry> getEntries() {
		synchronized (entries) {
			return new ArrayList<LogEntry>(entries);
		}
	}
}
