/*
 * Application subclass that keeps process-wide state in public static fields, which other classes
 * read and write directly. onCreate registers the foreground tracker and runs the debug-mode
 * check, and only then publishes this object through getInstance and context, so both are null
 * until the framework has created the application.
 */
package com.brinetia.mobileclient.appmain;

import android.content.ContextWrapper;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDexApplication;

import app.device.DeviceInfo;
import app.device.InactivityMonitor;
import app.device.ServerUrl;
import app.login.ClientSession;
import app.setup.CustomAppResourceHandler;

import com.brinetia.mobileclient.ui.DebugHelper;

public class AppMain extends MultiDexApplication {
	private static AppMain instance = null;

	public static ServerUrl cacheStore = null;
	public static DeviceInfo deviceInfo = null;
	public static InactivityMonitor inactivityMonitor = null;
	public static ClientSession appRepository = null;
	public static PowerManager.WakeLock wakeLock = null;
	public static PowerManager powerManager = null;
	public static CustomAppResourceHandler environment = null;
	public static boolean needsInitialization = true;
	public static MCActivity currentActivity = null;
	public static ContextWrapper context = null;	
	/**
	 * Reads metrics from currentActivity, so it throws a NullPointerException while no activity
	 * has been set.
	 */
	public static DisplayMetrics getDisplayMetrics() { return currentActivity.getResources().getDisplayMetrics(); }
	public static boolean sessionTimedOut = false;
	public static boolean appUpdateAvailable = true;

	public static String buildYear = "2021";

	public static AppMain getInstance(){
		return instance;
	}

	/**
	 * A plain static counter with no synchronization; callers set and read it directly.
	 */
	private static int pendingCount = 0;
	public static int getPendingCount(){
		return pendingCount;
	}

	public static void setPendingCount(int i){
		pendingCount = i;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		ForegroundTracker.getInstance(this);	
		DebugHelper.checkDebugMode(this);
		instance = this;
		context = this;
	}


}
