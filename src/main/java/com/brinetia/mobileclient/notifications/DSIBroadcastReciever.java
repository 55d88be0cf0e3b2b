/*
 * Handles a push broadcast. It adds one to the pending message count, retargets the same intent to
 * DSIIntentService and queues it as background work, and reports success when the broadcast is
 * ordered. It then reads the "badge" extra into the session's unread count and, if the main screen
 * is showing, refreshes its message badge.
 */
package com.brinetia.mobileclient.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.login.ClientSession;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.MCActivity;

public class DSIBroadcastReciever extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		AppMain.setPendingCount(AppMain.getPendingCount()+1);

		// setComponent rewrites this intent in place so it names the service, then the same object
		// is queued as the job's work.
		DSIIntentService.enqueue(context,
				intent.setComponent(new ComponentName(
						context.getPackageName(),
						DSIIntentService.class.getName())));

		if (isOrderedBroadcast()) {
			setResultCode(Activity.RESULT_OK);
		}

		try {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// A missing or non-numeric "badge" extra makes parseInt throw. The catch below
				// logs it, and the unread count and badge stay unchanged.
				ClientSession.unreadCount = Integer.parseInt(extras.getString("badge"));
				refreshBadge();
			}
		} catch (Exception e) {
			Services.fileOptions.logError(1, "Unable to update Notification Icon badge", e);
		}
	}

	private void refreshBadge(){
		// Only AppMainScreen shows a badge; a null or any other current activity fails the
		// instanceof check and nothing is refreshed.
		MCActivity activity = AppMain.currentActivity;
		if (activity instanceof AppMainScreen) {
			((AppMainScreen) activity).updateMessageBadge();
		}
	}
}
