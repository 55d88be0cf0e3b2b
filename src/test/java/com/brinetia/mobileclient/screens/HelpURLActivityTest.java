package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import app.login.ClientSession;
import app.scanner.DeviceTestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The help page of a help-URL item: without an answer from the host it closes with result 2. */
@RunWith(RobolectricTestRunner.class)
public class HelpURLActivityTest {
    @Test
    public void pageTheHostDoesNotGiveClosesWithItsStatus() {
        ClientSession session = DeviceTestSession.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpURLActivity.class)
                .putExtra("APPLICATION_TITLE", "Inventory").putExtra("HELP_URL", "help/inventory");
        HelpURLActivity screen = Robolectric.buildActivity(HelpURLActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            SystemClock.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(screen.isFinishing());
        assertEquals(2, shadowOf(screen).getResultCode());
        assertTrue(session.clientState.statusCode != 0);
    }
}
