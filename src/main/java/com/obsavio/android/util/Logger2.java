/*
 * Static logging facade that sends each message both to ApplicationContext.log, with its level,
 * tag and optional throwable, and to android.util.Log. The error, warn, info, verbose and debug
 * methods first return silently when AppSettings.isEnabled() is false, and all of them but error
 * also drop the message when AppSettings.getLogLevel() is above that method's level. Overloads
 * taking Object... data build the text with formatMessage, while the fixed-text overloads turn a
 * null message into an empty string. The wtf methods skip both checks and always reach Log.wtf; in
 * dev or adhoc mode they also flag a fatal error on the WireFragment and show it.
 */
package com.obsavio.android.util;

import android.util.Log;

import com.obsavio.android.AppSettings;
import com.obsavio.android.WireFragment;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.runtime.ApplicationContext;

import java.util.IllegalFormatException;

public class Logger2 {

	/**
	 * Fetched once when the class loads and read only by the wtf methods to get the mode property;
	 * the other methods call ApplicationContext.getInstance() on every call.
	 */
	private static final ApplicationContext settings = ApplicationContext.getInstance();

	/**
	 * Returns the formatted text. On a bad pattern, such as "%d" given a String argument, it logs
	 * the failure and returns the raw pattern wrapped as "INVALID FORMAT: <pattern>.", so the
	 * caller still logs something.
	 */
	private static String formatMessage(String message, Object... data) {
		try {
			return String.format(message, data);
		} catch (IllegalFormatException e) {
			// This warning goes straight to Log.w, bypassing the enabled flag, the level filter
			// and ApplicationContext.log.
			Log.w("RWLog", "Invalid format!  " + e.getMessage(), e);
			return "INVALID FORMAT: " + message + ".";
		}
	}
	/**
	 * Error messages are filtered only by the enabled flag; no log-level check applies to any
	 * error overload.
	 */
	public static void error(String tag, String message) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (null == message) {
			message = "";
		}
		ApplicationContext.getInstance().log(Log.ERROR, tag, message, null);
		Log.e(tag, message);
	}

	public static void error(String tag, String message, Object... data) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		message = formatMessage(message, data);
		ApplicationContext.getInstance().log(Log.ERROR, tag, message, null);
		Log.e(tag, message);
	}

	public static void error(String tag, Throwable tr, String message, Object... data) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		message = formatMessage(message, data);
		ApplicationContext.getInstance().log(Log.ERROR, tag, message, tr);
		Log.e(tag, message, tr);
	}

	public static void error(String tag, Throwable tr, String message) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (null == message) {
			message = "";
		}
		ApplicationContext.getInstance().log(Log.ERROR, tag, message, tr);
		Log.e(tag, message, tr);
	}

	public static void wtf(String tag, String message) {
		if (null == message) {
			message = "";
		}
		Log.wtf(tag, message);
		// Only these two mode values turn a wtf call into a visible fatal error; in any other
		// mode, including an unset property, the message is recorded only through Log.wtf.
		if ("dev".equals(settings.getProperty("mode")) || "adhoc".equals(settings.getProperty("mode"))) {
			WireFragment wf = (WireFragment) WireFragment.getInstance();
			wf.setFatalError(true);
			wf.showWireError(new WireParseException(message));
		}
	}

	public static void wtf(String tag, String message, Object... data) {
		// With two arguments this call resolves to the fixed-arity wtf(String, String), not back
		// to this method, so it does not recurse.
		wtf(tag, formatMessage(message, data));
	}

	public static void wtf(String tag, Throwable tr, String message, Object... data) {
		// Likewise, this call resolves to the private fixed-arity overload that takes the
		// throwable.
		wtf(tag, tr, formatMessage(message, data));
	}

	private static void wtf(String tag, Throwable tr, String message) {
		if (null == message) {
			message = "";
		}
		Log.wtf(tag, message, tr);
		if ("dev".equals(settings.getProperty("mode")) || "adhoc".equals(settings.getProperty("mode"))) {
			WireFragment wf = (WireFragment) WireFragment.getInstance();
			wf.setFatalError(true);
			wf.showWireError(new WireParseException(message, tr));
		}
	}

	public static void warn(String tag, String message) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		// Levels follow Android's Log constants. With a configured level of Log.INFO (4), warn
		// passes because 4 > 5 is false, while debug returns early because 4 > 3.
		if (AppSettings.getLogLevel() > Log.WARN) {
			return;
		}
		if (null == message) {
			message = "";
		}
		ApplicationContext.getInstance().log(Log.WARN, tag, message, null);
		Log.w(tag, message);
	}

	public static void warn(String tag, Throwable tr, String message) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (AppSettings.getLogLevel() > Log.WARN) {
			return;
		}
		ApplicationContext.getInstance().log(Log.WARN, tag, message, tr);
		Log.w(tag, message, tr);
	}

	public static void warn(String tag, String message, Object... data) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (AppSettings.getLogLevel() > Log.WARN) {
			return;
		}
		message = formatMessage(message, data);
		ApplicationContext.getInstance().log(Log.WARN, tag, message, null);
		Log.w(tag, message);
	}

	public static void warn(String tag, Throwable tr, String message, Object... data) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (AppSettings.getLogLevel() > Log.WARN) {
			return;
		}
		message = formatMessage(message, data);
		ApplicationContext.getInstance().log(Log.WARN, tag, message, tr);
		Log.w(tag, message, tr);
	}

	public static void info(String tag, String message) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (AppSettings.getLogLevel() > Log.INFO) {
			return;
		}
		if (null == message) {
			message = "";
		}
		ApplicationContext.getInstance().log(Log.INFO, tag, message, null);
		Log.i(tag, message);
	}

	public static void info(String tag, String message, Object... data) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (AppSettings.getLogLevel() > Log.INFO) {
			return;
		}
		message = formatMessage(message, data);
		ApplicationContext.getInstance().log(Log.INFO, tag, message, null);
		Log.i(tag, message);
	}

	public static void verbose(String tag, String message) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (AppSettings.getLogLevel() > Log.VERBOSE) {
			return;
		}
		if (null == message) {
			message = "";
		}
		ApplicationContext.getInstance().log(Log.VERBOSE, tag, message, null);
		Log.v(tag, message);
	}

	public static void verbose(String tag, String message, Object... data) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (AppSettings.getLogLevel() > Log.VERBOSE) {
			return;
		}
		message = formatMessage(message, data);
		ApplicationContext.getInstance().log(Log.VERBOSE, tag, message, null);
		Log.v(tag, message);
	}

	public static void debug(String tag, String message) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (AppSettings.getLogLevel() > Log.DEBUG) {
			return;
		}
		if (null == message) {
			message = "";
		}
		ApplicationContext.getInstance().log(Log.DEBUG, tag, message, null);
		Log.d(tag, message);
	}

	public static void debug(String tag, String message, Object... data) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (AppSettings.getLogLevel() > Log.DEBUG) {
			return;
		}
		message = formatMessage(message, data);
		ApplicationContext.getInstance().log(Log.DEBUG, tag, message, null);
		Log.d(tag, message);
	}

	public static void debug(String tag, Throwable tr, String message, Object... data) {
		if (!AppSettings.isEnabled()) {
			return;
		}
		if (AppSettings.getLogLevel() > Log.DEBUG) {
			return;
		}
		message = formatMessage(message, data);
		ApplicationContext.getInstance().log(Log.DEBUG, tag, message, tr);
		Log.d(tag, message, tr);
	}
}
