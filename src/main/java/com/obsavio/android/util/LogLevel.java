package com.obsavio.android.util;

import android.util.Log;

/**
 * Maps a log level name ("V", "D", "I", "W", "E" or the spelled-out word) to an android.util.Log priority.
 */
public class LogLevel {
	public static int toPriority(String level) {
		if (level == null || level.isEmpty())
			return Log.VERBOSE;
		switch (Character.toUpperCase(level.charAt(0))) {
			case 'V': return Log.VERBOSE;
			case 'D': return Log.DEBUG;
			case 'I': return Log.INFO;
			case 'W': return Log.WARN;
			case 'E': return Log.ERROR;
			case 'A': return Log.ASSERT;
			default: return Log.VERBOSE;
		}
	}

	static char toLetter(int priority) {
		return "??VDIWEA".charAt(Math.max(0, Math.min(priority, Log.ASSERT)));
	}
}
