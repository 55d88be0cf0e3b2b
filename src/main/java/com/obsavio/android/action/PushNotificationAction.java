/*
 * Builds and posts a local Android notification each time the action runs. The message, sound and
 * payload attributes are resolved against the target container, and a NotificationCompat is
 * assembled from them. Its title is the app subtitle, and it gets an optional sound file, a large
 * icon and a content intent that opens EntryActivity with a deep-link URI. Each run takes a fresh
 * number from a static counter. That number is both the notification id and the PendingIntent
 * request code, so earlier notifications are not replaced. complete(container) runs in a finally
 * block, so the action chain moves on even when building or posting throws.
 */
package com.obsavio.android.action;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.EntryActivity;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.PropertyManager;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.PathResolver;

import app.cache.list.RepositoryFile;
import app.engine.AppInfo;
import app.util.StringUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PushNotificationAction extends Action {
	/**
	 * Seeded from uptime with the sign bit masked off, so the first code is non-negative. It is
	 * shared by every instance and incremented atomically.
	 */
	private static final AtomicInteger requestCodes = new AtomicInteger((int) (SystemClock.uptimeMillis() & Integer.MAX_VALUE));

	public PushNotificationAction(ActionManager manager, Action parent, Map<String, String> attrs) {
		super(manager, parent, attrs);
	}
	/**
	 * Set at the start of run2 and read by every property lookup in that run.
	 */
	private Container targetContainer;

	@Override
	public void run2(Container container) {

		try {
			this.setTargetContainer(container);
			applyAttributes();

			// The raw attribute is resolved a second time through PropertyManager. The log line
			// below prints the unresolved text, not the final message.
			final String resolveMessage = properties.getString("message", getTargetContainer());
			final String message = new PropertyManager().resolve(resolveMessage, getTargetContainer());
			final String sound = properties.getString("sound", getTargetContainer());
			final String payload = properties.getString("payload", getTargetContainer());

			Logger2.info("Notification", "Notification called: " + resolveMessage);
			AppInfo appInfo = AppMain.appRepository.currentApp.getInfo();
			// One code per run, used for notify() and for PendingIntent.getActivity(), so the two
			// stay paired.
			final int requestCode = requestCodes.getAndIncrement();
			
			show(buildNotification(appInfo, message, sound, payload, requestCode), requestCode);
		}
		finally {
			// Runs even when an exception escapes above, so the caller's chain is not left
			// waiting.
			complete(container);
		}
	}
	private static void show(final Notification n, final int requestCode) {
		NotificationManager notificationManager = (NotificationManager) WireFragment.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already on screen would replace that notification; the distinct codes
		// keep each one separate.
		notificationManager.notify(requestCode, n);
	}

	public void setTargetContainer(Container targetContainer) {
		this.targetContainer = targetContainer;
	}

	Container getTargetContainer() {
		return targetContainer;
	}
	
	private Notification buildNotification(AppInfo appInfo, String message, String sound, String payload, final int requestCode) {
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(WireFragment.currentActivity);
	    // The notification is dismissed when the user taps it.
	    builder.setAutoCancel(true);
	    builder.setSmallIcon(R.drawable.dsilogo_transparent);
	    builder.setContentTitle(appInfo.getSubtitle());    
	    builder.setContentText((CharSequence)message);
	    PathResolver resolver = new PathResolver();
	    RootView container = getRootContainer();
	    builder = setSound(builder, resolver, container, sound);
	    builder = setLargeIcon(builder, resolver, container, appInfo);
	    builder = setContentIntent(builder, appInfo, payload, requestCode);
	    return builder.build();
	}
		private static NotificationCompat.Builder setContentIntent(NotificationCompat.Builder builder, AppInfo appInfo, String payload, final int requestCode) {
		    String deepLink = buildDeepLink(appInfo, payload);
		    Bundle options = new Bundle();
		    Intent intent = new Intent(WireFragment.getCurrentActivity(), EntryActivity.class);
		    intent.setData(Uri.parse(deepLink));
		    // A distinct request code gives each notification its own PendingIntent even when two
		    // deep links are identical; FLAG_UPDATE_CURRENT refreshes the extras if a match
		    // exists.
		    PendingIntent pendingIntent = PendingIntent.getActivity(WireFragment.currentActivity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT, options);
		    if(pendingIntent != null) {
		    	builder.setContentIntent(pendingIntent);
		    }
		    return builder;
		}
		private static NotificationCompat.Builder setLargeIcon(NotificationCompat.Builder builder, PathResolver pathResolver, RootView container, AppInfo appInfo) {
			String path;
			RepositoryFile config = appInfo.config;
			// When the config file exists, its resolved path is used as the icon only if that file
			// is on disk; otherwise no large icon is set. The app logo is used only when there is
			// no config.
			if(config != null && config.exists()) {
			    path = pathResolver.resolve(appInfo.config.getFileName(), container);		    
			    File file = new File(path);
			    if(file.exists()) {
			    	builder.setLargeIcon(BitmapFactory.decodeFile(file.getAbsolutePath()));
			    }
		    } else {
		        builder.setLargeIcon(BitmapFactory.decodeResource(WireFragment.getCurrentActivity().getResources(), R.drawable.dsilogo_transparent));
		    }
			return builder;
		}
		private static NotificationCompat.Builder setSound(NotificationCompat.Builder builder, PathResolver resolver, RootView container, String sound) {
			String path;
			// A sound is set only for a non-empty name whose resolved path exists as a file;
			// otherwise the builder keeps its default.
			if(!StringUtils.isEmpty(sound)) {
	            path = resolver.resolve(sound, container);
	            if(new File(path).exists()) {
	            	builder.setSound(Uri.parse(path));
	            }
	        }
			return builder;
		}
		private static String buildDeepLink(AppInfo appInfo, String payload) {
		    // For example, id "A", region "R", product "P" and subtitle "S" give
		    // "/open?appId=A;promotion=R;environment=P;data=S". A non-empty payload adds
		    // ";parameterdata=" followed by the Base64 of "payload=<payload>".
		    StringBuilder builder = new StringBuilder(String.format("/open?appId=%s;promotion=%s;environment=%s;data=%s", appInfo.getId(), appInfo.getRegion(), appInfo.getProduct(), appInfo.getSubtitle()));
		    if(!StringUtils.isEmpty(payload)) {
		    	builder.append(String.format(";parameterdata=%s", Base64.encodeToString(String.format("payload=%s", payload).getBytes(), Base64.DEFAULT)));
		    }
		    return builder.toString();
		}
	}
