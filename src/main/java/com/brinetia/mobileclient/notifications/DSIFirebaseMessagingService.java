package com.brinetia.mobileclient.notifications;

import android.app.Activity;

import app.login.ClientSession;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DSIFirebaseMessagingService  extends  FirebaseMessagingService {

	private NotificationHelper notificationHelper = null;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Counted before parsing, so even a message that fails below raises the pending count.
		AppMain.setPendingCount(AppMain.getPendingCount()+1);

		try {
			// Only data messages carry badge, title and text. A message without data only raises
			// the count.
			if (remoteMessage.getData().size() > 0) {
				Map<String, String> data = remoteMessage.getData();
				// A missing or non-numeric "badge" throws before show(), so no notification is
				// posted for that message.
				ClientSession.unreadCount = Integer.parseInt(data.get("badge"));
				refreshBadge();
				notificationHelper = new NotificationHelper(this,data.get("notifId"));
				notificationHelper.show(data.get("title"), data.get("text"));
			}
		} catch (Exception e) {
			Services.fileOptions.logError(1, "Unable to update Notification Icon badge", e);
		}
	}

	private void refreshBadge() {
		Activity activity = AppMain.currentActivity;
		if (activity instanceof AppMainScreen) {
			// onMessageReceived runs off the main thread, so the badge view is updated on the UI
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((AppMainScreen)AppMain.currentActivity).updateMessageBadge();
				}
			});

		}
	}
}
