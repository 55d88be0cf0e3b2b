/*
 * Drives the app list's navigation drawer and checks what each item starts. All tests share one
 * setup: start a HostServer, log on, build the list screen, wait for apps, and open the drawer.
 * click finds a drawer row by menu item id and performs an item click on it. pick also waits for
 * the next started activity. The host's record of received requests shows whether an action caused
 * a fresh GetAppList request. The teardown waits for the screen's worker thread before stopping
 * the host.
 */
package com.brinetia.mobileclient.appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.FileManager;
import com.brinetia.mobileclient.screens.PlatformConfig;
import com.brinetia.mobileclient.screens.PromoLevelConfig;
import com.brinetia.mobileclient.screens.ScreenPreferences;
import com.brinetia.mobileclient.screens.ScreensTestSupport;
import com.brinetia.mobileclient.screens.TracePreferences;
import com.brinetia.mobileclient.ui.appconfig.activity.AppConfigActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.HostServer;

/** Job 3: the drawer's items open their screens and dialogs; sync apps fetches the list again. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuActionsTest {
    private HostServer host;
    private AppMainScreen screen;

    @Before
    public void setUp() throws Exception {
        host = ScreensTestSupport.startHost();
        ScreensTestSupport.logOn(host, "jdoe", "secret");
        screen = Robolectric.buildActivity(AppMainScreen.class).setup().get();
        // The list must hold at least one app before the drawer is opened, so every test starts
        // from a loaded list.
        ScreensTestSupport.idleUntil(() -> screen.findViewById(R.id.apps) != null
                && ((ListView) screen.findViewById(R.id.apps)).getAdapter().getCount() > 0);
        // The drawer is opened once here; tests that need it again reopen it themselves.
        screen.menuIconClicked(null);
    }

    @After
    public void tearDown() {
        // the screen's work with the host (the list it reloads, the sync) ends before the host goes
        ScreensTestSupport.idleUntil(() -> screen.worker == null || !screen.worker.isAlive());
        host.stop();
    }

    /**
     * Every row whose item id matches is clicked, because the loop does not stop at the first
     * match. If no row matches, nothing happens and the later assertion fails instead.
     */
    private void click(int id) {
        ListView drawer = screen.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((MenuItem) drawer.getAdapter().getItem(i)).getItemId() == id)
                drawer.performItemClick(null, i, 0);
    }

    private Intent pick(int id) {
        click(id);
        // The 5000 limit is passed to ScreensTestSupport.nextStarted, whose result may be null
        // when nothing was started; target checks for that.
        return ScreensTestSupport.nextStarted(screen, 5000);
    }

    private static String target(Intent started) {
        // Failing here gives an assertion message rather than a NullPointerException on
        // getComponent.
        assertNotNull(started);
        return started.getComponent().getClassName();
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        // Only part of the class name is checked for the log files screen, while the others below
        // must match a class name exactly.
        assertTrue(target(pick(R.id.menu_log_files)).contains("Logfiles"));
        assertEquals(FileManager.class.getName(), target(pick(R.id.menu_file_manager)));
        assertEquals(ScreenPreferences.class.getName(), target(pick(R.id.menu_settings_screen)));
        assertEquals(TracePreferences.class.getName(), target(pick(R.id.menu_settings_trace)));
        Intent platforms = pick(R.id.menu_device_platform);
        assertEquals(PlatformConfig.class.getName(), target(platforms));
        // The platform intent is kept because its result is fed back further down.
        assertEquals("Android", platforms.getStringExtra("PLATFORMS"));
        assertEquals(AppConfigActivity.class.getName(), target(pick(R.id.menu_appconfig)));
        // The promo selection is not reached through a drawer row here; its handler is called
        // directly with a null view.
        screen.launchPromoEnvSelection(null);
        assertEquals(PromoLevelConfig.class.getName(), target(ScreensTestSupport.nextStarted(screen, 5000)));
        // The item with id Menu.FIRST + 12 is expected to show a fragment tagged AboutDialog. The
        // looper is idled first so that the fragment transaction has been committed before the
        // lookup.
        click(Menu.FIRST + 12);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("AboutDialog"));
        // the platform picked reloads the app list; it does not replace the language the list is asked in
        int lists = appListRequests();
        shadowOf(screen).receiveResult(platforms, android.app.Activity.RESULT_OK, new Intent().putExtra("SELECTED", "Other"));
        ScreensTestSupport.idleUntil(() -> appListRequests() > lists);
        // reduce((a, b) -> b) keeps the last GetAppList request, so the LANG header checked is the
        // one sent after the platform change.
        assertEquals("EN", host.received.stream().filter(r -> r.type.equals("GetAppList")).reduce((a, b) -> b).get().header.get("LANG"));
    }

    /**
     * Counts every GetAppList request the host has received so far. Callers compare counts taken
     * before and after an action.
     */
    private int appListRequests() {
        int n = 0;
        for (HostServer.Request r : host.received)
            if (r.type.equals("GetAppList"))
                n++;
        return n;
    }

    @Test
    public void platformTickedOnItsScreenIsTheOneReturned() {
        // The platform screen is built from the very intent the drawer started, including the
        // PLATFORMS extra the list screen put in it.
        PlatformConfig platforms = Robolectric.buildActivity(PlatformConfig.class, pick(R.id.menu_device_platform)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the only platform the host offers in this setup.
        CheckBox box = platforms.getExpandableListView().getChildAt(0).findViewById(R.id.check1);
        assertTrue("the current platform shows ticked", box.isChecked());
        box.performClick(); // the host offers only the current platform: untick it and tick it again
        box.performClick();
        // Pressing back is what sets the result read below.
        platforms.onBackPressed();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(platforms).getResultCode());
        assertEquals("Android", shadowOf(platforms).getResultIntent().getStringExtra("SELECTED"));
    }

    @Test
    public void platformTickedStaysTickedWhenTheListIsDrawnAgain() {
        PlatformConfig platforms = Robolectric.buildActivity(PlatformConfig.class,
                pick(R.id.menu_device_platform).putExtra("PLATFORMS", "Android!Dev!Prod")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        platforms.getExpandableListView().getChildAt(2).findViewById(R.id.check1).performClick();
        ((android.widget.BaseExpandableListAdapter) platforms.getExpandableListAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        platforms.onBackPressed();
        assertEquals("Prod", shadowOf(platforms).getResultIntent().getStringExtra("SELECTED"));
    }

    @Test
    public void syncAppsFetchesTheAppListAgainAndKeepsItShown() {
        int before = appListRequests();
        click(R.id.menu_appsync);
        // The wait ends once the sync has sent a new GetAppList request. The second wait then
        // checks that the list is filled again and not left empty.
        ScreensTestSupport.idleUntil(() -> appListRequests() > before);
        assertTrue(appListRequests() > before);
        ListView apps = screen.findViewById(R.id.apps);
        ScreensTestSupport.idleUntil(() -> apps.getAdapter().getCount() > 0);
        assertTrue(apps.getAdapter().getCount() > 0);
    }
}
