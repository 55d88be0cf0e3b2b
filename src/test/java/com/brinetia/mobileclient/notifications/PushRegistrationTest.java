/*
 * Checks two host exchanges made after log-on. The app list sends a NotificationRegistration
 * request carrying the push token it saved, and the message center fetches the notification list
 * and then each listed message. request scans the requests the HostServer recorded and returns the
 * first of a given type, or null. listShown tells when the app list has loaded, so the waits can
 * end on either condition.
 */
package com.brinetia.mobileclient.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.NotificationMessageCenterScreen;
import com.brinetia.mobileclient.screens.ScreensTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostServer;

/** Job 7: the push token registered with the host after log-on; the message center's download. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private static HostServer.Request registration(HostServer host) {
        return request(host, "NotificationRegistration");
    }

    /**
     * Returns the first request of the type and no later one; null means that none was received
     * yet.
     */
    private static HostServer.Request request(HostServer host, String type) {
        for (HostServer.Request r : host.received)
            if (r.type.equals(type))
                return r;
        return null;
    }

    private static boolean listShown(AppMainScreen list) {
        android.widget.ListView apps = list.findViewById(R.id.apps);
        // The null check lets listShown be polled before the layout holds the list.
        return apps != null && apps.getAdapter().getCount() > 0;
    }

    @Test
    public void appListRegistersThePushTokenWithTheHost() throws Exception {
        HostServer host = ScreensTestSupport.startHost();
        try {
            ScreensTestSupport.logOn(host, "jdoe", "secret");
            AppMainScreen list = Robolectric.buildActivity(AppMainScreen.class).setup().get();
            // Both conditions are awaited because registration and list loading can finish in
            // either order.
            ScreensTestSupport.idleUntil(() -> registration(host) != null && listShown(list));

            HostServer.Request sent = registration(host);
            assertNotNull(sent);
            // The token is read from the preferences file named after AppMainScreen's simple name;
            // it must equal the ANID field the host received.
            String saved = RuntimeEnvironment.getApplication()
                    .getSharedPreferences(AppMainScreen.class.getSimpleName(), Context.MODE_PRIVATE)
                    .getString("registration_id", null);
            assertEquals(saved, sent.named.get("ANID"));
            // A successful registration also leaves the static messaging flag on.
            assertTrue(PushRegistrar.isMessagingEnabled);
        } finally {
            host.stop();
        }
    }

    /** The message center asks the host for the user's messages and downloads each one listed. */
    @Test
    public void messageCenterDownloadsTheHostsMessages() throws Exception {
        HostServer host = ScreensTestSupport.startHost();
        try {
            ScreensTestSupport.logOn(host, "jdoe", "secret");
            AppMainScreen list = Robolectric.buildActivity(AppMainScreen.class).setup().get();
            ScreensTestSupport.idleUntil(() -> listShown(list));
            // The activity center handler is called with a null view, and the start it records is
            // taken as the message center intent.
            list.onClickActivityCenterIcon(null);
            Intent center = ScreensTestSupport.nextStarted(list);
            assertEquals(NotificationMessageCenterScreen.class.getName(), center.getComponent().getClassName());

            NotificationMessageCenterScreen screen = Robolectric.buildActivity(NotificationMessageCenterScreen.class, center).setup().get();
            View progress = screen.findViewById(R.id.messagelist_progress);
            // The progress view going to GONE marks the end of the download, after which both
            // requests must have reached the host.
            ScreensTestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
            assertNotNull(request(host, "GetNotificationList"));
            // value(0) of the GetNotification request is the id of the message that was fetched,
            // 1001 here.
            assertEquals("1001", request(host, "GetNotification").value(0));
        } finally {
            host.stop();
        }
    }
}
