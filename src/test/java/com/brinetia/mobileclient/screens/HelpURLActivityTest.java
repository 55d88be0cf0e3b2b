/*
 * Opens HelpURLActivity with an application title and a help topic and checks both ways it can
 * end. With a session logged on to a local host, the screen sends a GetHelpUrl request carrying
 * the topic, loads the page the host names and closes with RESULT_OK. With no host started, it
 * gets no page and finishes with result code 2, leaving a nonzero status code in the client state.
 */
package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import app.login.ClientSession;
import app.login.HostSession;
import app.login.LogonResult;
import app.scanner.DeviceTestSession;

import com.brinetia.mobileclient.honeywell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostServer;

/** The help page of a help-URL item: the host names the page, or without its answer the screen closes with result 2. */
@RunWith(RobolectricTestRunner.class)
public class HelpURLActivityTest {
    /**
     * Builds the launch intent; HELP_URL carries the topic, which reaches the host as the
     * request's URL field.
     */
    private static Intent help(String topic) {
        return new Intent(RuntimeEnvironment.getApplication(), HelpURLActivity.class)
                .putExtra("APPLICATION_TITLE", "Inventory").putExtra("HELP_URL", topic);
    }

    @Test
    public void theHostsPageOpensAndCloseGivesOk() throws Exception {
        HostServer host = HostSession.startHost();
        try {
            ClientSession session = HostSession.start(host, false);
            assertEquals(LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, new StringBuilder()));
            HelpURLActivity screen = Robolectric.buildActivity(HelpURLActivity.class, help("inventory")).setup().get();
            final WebView page = (WebView) screen.findViewById(R.id.helpurl_webview);
            // Waits for either a loaded page or the screen finishing, so a failed lookup ends the
            // wait instead of running until the timeout.
            ScreensTestSupport.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null || screen.isFinishing());

            assertEquals("https://help.example.com/mobile/inventory.html", shadowOf(page).getLastLoadedUrl());
            assertTrue(host.received.stream().anyMatch(r -> r.type.equals("GetHelpUrl") && "inventory".equals(r.named.get("URL"))));
            screen.findViewById(R.id.helpurl_close_imageview).performClick();
            // The close button finishes the screen with RESULT_OK.
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        } finally {
            host.stop();
        }
    }

    @Test
    public void pageTheHostDoesNotGiveClosesWithItsStatus() {
        // No host is started in this test, so the screen gets no page for the topic.
        ClientSession session = DeviceTestSession.start();
        HelpURLActivity screen = Robolectric.buildActivity(HelpURLActivity.class, help("help/inventory")).setup().get();
        ScreensTestSupport.idleUntil(screen::isFinishing);

        assertTrue(screen.isFinishing());
        assertEquals(2, shadowOf(screen).getResultCode());
        // The failed lookup leaves a nonzero status code in the session's client state.
        assertTrue(session.clientState.statusCode != 0);
    }
}
