package app.util;

import app.comm.ThreadSafeClient;
import app.device.FileOpener;
import app.device.ServerUrl;
import app.localdb.AppFileLoader;
import app.localdb.LocalDbManager;
import app.session.NumberSymbols;
import app.session.DateFormatter;
import app.session.Session;
import app.session.Settings;

/**
 * Process-wide static references, null until set. DateUtils.formatDate and nowTimestamp call
 * through dateFormatter, so it must be set first.
 */
public class Services {
	public static Settings fileOptions;
	public static ServerUrl serverUrl;
	public static DateFormatter dateFormatter;
	public static FileOpener config;
	public static NumberSymbols numberSymbols;
	public static ThreadSafeClient client;
	public static AppFileLoader logger;
	public static Session handler;
	public static LocalDbManager localDbManager;
}
