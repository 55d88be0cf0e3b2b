/*
 * Checks that choosing the small-icon mode in the screen preferences turns the app list into a
 * paged grid that holds the same apps. The test runs Robolectric against a local HostServer. It
 * logs on, waits for the list to fill and counts its entries. It then walks the settings round
 * trip by hand: it builds the preferences activity from the intent the menu started, sets the list
 * preference, presses back, and hands the result back to the list screen before idling the main
 * looper.
 */
package com.brinetia.mobileclient.appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.brinetia.mobileclient.appmain.applist.AppListMode;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.ScreenPreferences;
import com.brinetia.mobileclient.screens.ScreensTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubs.host.HostServer;

/** Job 2: the app list switched to the small-icon grid from screen settings shows the apps in pages. */
@RunWith(RobolectricTestRunner.class)
public class AppListModesTest {

    @Test
    public void smallIconsChosenInScreenSettingsTurnTheListIntoAGrid() throws Exception {
        HostServer host = ScreensTestSupport.startHost();
        try {
            ScreensTestSupport.logOn(host, "jdoe", "secret");
            AppMainScreen screen = Robolectric.buildActivity(AppMainScreen.class).setup().get();
            ScreensTestSupport.idleUntil(() -> screen.findViewById(R.id.apps) != null
                    && ((ListView) screen.findViewById(R.id.apps)).getAdapter().getCount() > 0);
            // The count taken before the switch is the expected size of the grid afterwards, so
            // both views must show the same apps.
            int apps = ((ListView) screen.findViewById(R.id.apps)).getAdapter().getCount();

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings_screen));
            // Selecting the menu item only records the start intent in the shadow. The preferences
            // activity is built from that intent so that the same intent can later serve as the
            // request key when the result is handed back.
            Intent settings = shadowOf(screen).getNextStartedActivity();
            ScreenPreferences prefs = Robolectric.buildActivity(ScreenPreferences.class, settings).setup().get();
            ((ListPreference) prefs.findPreference("app_menu_view_preference")).setValue(AppListMode.SmallIcons.toString());
            // Back is what ends the preferences screen with a result; without it, the result code
            // read below would not be set.
            prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Separately built activities do not pass results to each other here, so the result is
            // copied over by hand. The idle that follows runs whatever the list screen posts in
            // reaction.
            shadowOf(screen).receiveResult(settings, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();

            ViewPager pager = screen.findViewById(R.id.pager);
            assertNotNull(pager);
            assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
            assertEquals(AppListMode.SmallIcons, AppMain.appRepository.configStore.getValue());
            // A single pager page is expected, so every app must fit on the first grid page, whose
            // adapter count must equal the list count taken earlier.
            assertEquals(1, pager.getAdapter().getCount());
            assertEquals(apps, ((android.widget.GridView) pager.getChildAt(0)).getAdapter().getCount());
        } finally {
            // Stopping the host in finally releases it even when an assertion fails.
            host.stop();
        }
    }
}
