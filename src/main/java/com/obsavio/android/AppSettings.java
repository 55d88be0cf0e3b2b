/*
 * Static switches that keep their defaults until initialize copies values from the
 * ApplicationContext properties. The getters only return the stored fields, so reads before
 * initialize see the defaults.
 */
package com.obsavio.android;

import android.content.Context;
import android.util.Log;

import com.obsavio.android.runtime.ApplicationContext;

import java.util.Properties;

/**
 * Engine-wide switches, read from the running wire's properties by initialize().
 */
public class AppSettings {
	private static boolean enabled = true;
	private static int logLevel = Log.INFO;
	private static boolean debug = false;
	private static boolean httpLogging = false;
	private static boolean rhino = true;
	private static boolean update = false;
	private static String developerKey = null;

	public static void initialize() {
		Properties props = ApplicationContext.getInstance().getProperties();
		// Logging stays on unless the property is "no", case ignored; a missing property counts as
		// "yes".
		enabled = !"no".equalsIgnoreCase(props.getProperty("logging", "yes"));
		String level = props.getProperty("loglevel");
		// Without a loglevel property the previous level is kept, INFO by default.
		if (level != null)
			logLevel = com.obsavio.android.util.LogLevel.toPriority(level);
		// This switch, like httplogging and updates, needs the text "yes", case ignored; any other
		// text or no property turns it off.
		debug = "yes".equalsIgnoreCase(props.getProperty("debug"));
		httpLogging = "yes".equalsIgnoreCase(props.getProperty("httplogging"));
		// Rhino runs the wire's JavaScript unless the wire asks for the WebView evaluator.
		rhino = !"webview".equalsIgnoreCase(props.getProperty("javascript"));
		update = "yes".equalsIgnoreCase(props.getProperty("updates"));
		// Null when the property is absent.
		developerKey = props.getProperty("developerkey");
	}

	public static String getVersion() {
		Context context = ApplicationContext.getAppContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getEngineVersion() {
		return getVersion();
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static boolean isDebugLogging() {
		// True only when debug is on and the level is DEBUG or more verbose, such as VERBOSE.
		return debug && logLevel <= Log.DEBUG;
	}

	public static boolean isHttpLoggingEnabled() {
		return httpLogging;
	}

	public static boolean isRhinoEnabled() {
		return rhino;
	}

	public static boolean isJavaScriptEnabled() {
		// Reads the same flag as isRhinoEnabled.
		return rhino;
	}

	public static boolean isUpdateEnabled() {
		return update;
	}

	public static String getDeveloperKey() {
		return developerKey;
	}
}
