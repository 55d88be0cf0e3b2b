/*
 * Feeds pushed messages straight into the Firebase messaging service and checks the counter and
 * the notification it posts. message builds a RemoteMessage that carries only data fields: id,
 * badge, title and text. The pending count lives in a static on AppMain and is reset at the start
 * of each test. The notification is read back from the shadow NotificationManager, and its content
 * PendingIntent is unwrapped to the intent that a tap would start.
 */
package com.brinetia.mobileclient.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.EntryActivity;
import com.brinetia.mobileclient.screens.ScreensTestSupport;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Job 7: a pushed message counted, shown as a notification whose tap opens EntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private static RemoteMessage message(String notifId, String badge) {
        Map<String, String> data = new HashMap<>();
        data.put("notifId", notifId);
        data.put("badge", badge);
        data.put("title", "Welcome");
        data.put("text", "Welcome to the stand-in host.");
        // Only a data map is set, so anything the service shows has to come from these fields.
        return new RemoteMessage(data);
    }

    @Test
    public void receivedMessageIsShownAndItsTapOpensEntryActivity() {
        ScreensTestSupport.start();
        // The pending count is static, so it is zeroed first for the count of 1 below to mean
        // exactly one message.
        AppMain.setPendingCount(0);
        DSIFirebaseMessagingService service = Robolectric.setupService(DSIFirebaseMessagingService.class);
        // onMessageReceived is called directly on the service built by Robolectric; no messaging
        // backend is involved.
        service.onMessageReceived(message("1001", "1"));

        assertEquals(1, AppMain.getPendingCount());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Welcome", shadowOf(shown).getContentTitle().toString());
        // The saved intent of the content PendingIntent is the one a tap would start, with the
        // message id and launch flag as extras.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(EntryActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1001", tap.getStringExtra("NOTIF_ID"));
        assertEquals(true, tap.getBooleanExtra("LAUNCH_FROM_NOTIFICATION", false));
    }

    @Test
    public void secondPendingMessageShowsTheCountAsTitle() {
        AppMain.setPendingCount(0);
        DSIFirebaseMessagingService service = Robolectric.setupService(DSIFirebaseMessagingService.class);
        service.onMessageReceived(message("1001", "1"));
        // Two messages arrive without any being read, so the pending count reaches 2 and the
        // service posts a summary.
        service.onMessageReceived(message("1002", "2"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The summary is read back under notification id 111.
        Notification shown = shadowOf(nm).getNotification(111);
        assertNotNull(shown);
        // The expected title matches exactly, including the space at the end.
        assertEquals("2 New Messages ", shadowOf(shown).getContentTitle().toString());
    }
}
