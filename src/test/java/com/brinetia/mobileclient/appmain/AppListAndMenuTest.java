/*
 * Drives the app list screen after a log-on against a HostServer. appList logs on, opens
 * AppMainScreen and idles until the host's apps fill the list, then keeps the screen in a field.
 * Tests tap apps and run ClientAppScreenImpl to its end, use the drawer menu, or launch an app by
 * URL. They check the started intents, the records queued on AppMain.appRepository, and what the
 * host received. tearDown waits for the screen's worker thread before it stops the host.
 */
package com.brinetia.mobileclient.appmain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.list.StorageLocation;
import app.scanner.FileStorage;
import app.util.IntHolder;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.screens.CommConfigScreen;
import com.brinetia.mobileclient.screens.EntryActivity;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.ScreensTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.host.HostServer;

/** Jobs 2 and 3: the app list loaded from the host after log-on, and the drawer menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppListAndMenuTest {
    private HostServer host;
    /**
     * Held in a field so tearDown can wait on its worker; it stays null in tests that never open
     * the list.
     */
    private AppMainScreen screen;

    @Before
    public void setUp() throws Exception {
        host = ScreensTestSupport.startHost();
    }

    @After
    public void tearDown() {
        // the list's work with the host (sending the queued records) ends before the host goes
        ScreensTestSupport.idleUntil(() -> screen == null || screen.worker == null || !screen.worker.isAlive());
        host.stop();
    }

    /** Logs on from the log-on screen and opens the app list that MCLogin.completeLogin starts. */
    private AppMainScreen appList() {
        // Logs on with these credentials and returns the intent for the app list.
        Intent list = ScreensTestSupport.logOn(host, "jdoe", "secret");
        screen = Robolectric.buildActivity(AppMainScreen.class, list).setup().get();
        // The list fills asynchronously from the host, so tests idle until it has at least one
        // row.
        ScreensTestSupport.idleUntil(() -> screen.findViewById(R.id.apps) != null
                && ((ListView) screen.findViewById(R.id.apps)).getAdapter().getCount() > 0);
        return screen;
    }

    /**
     * Reports whether the drawer adapter holds a menu item with this id.
     */
    private static boolean hasItem(ListView drawer, int id) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((MenuItem) drawer.getAdapter().getItem(i)).getItemId() == id)
                return true;
        return false;
    }

    @Test
    public void appListShowsTheHostsAppsAndTappingOneStartsIt() throws Exception {
        AppMainScreen screen = appList();
        ListView apps = screen.findViewById(R.id.apps);
        assertTrue(apps.getAdapter().getCount() > 0);
        // Saves a screenshot of the list, which the native graphics mode makes possible; a
        // non-empty file shows the screen rendered.
        assertTrue(ScreensTestSupport.screenshot(screen, "applist").length() > 0);

        // Clicks row 0 with the view the adapter builds for it, as a tap on the first app would.
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        Intent started = ScreensTestSupport.nextStarted(screen);
        assertNotNull(started);
        assertEquals(ClientAppScreenImpl.class.getName(), started.getComponent().getClassName());

        // The app screen fetches the app's definition from the host, shows its name and runs it to its end.
        ClientAppScreenImpl app = Robolectric.buildActivity(ClientAppScreenImpl.class, started).setup().get();
        assertEquals("Inventory", ((TextView) app.findViewById(R.id.client_app_title)).getText().toString());
        // The app runs until it finishes itself; a result of RESULT_OK means it reached its end.
        ScreensTestSupport.idleUntil(app::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
        IntHolder queued = new IntHolder();
        assertTrue(AppMain.appRepository.countTransRecords(0, '*', queued));
        // Running the app once queued exactly one record.
        assertEquals(1, queued.value);
        // The app's own files came with it: the wire where showWire has WireFragment read it, the image in the repository.
        assertSameFile("inventory+SCRINV+PROD+EAST.wire", StorageLocation.OTHER);
        assertSameFile("box.png", StorageLocation.REPOSITORY);
    }

    private static void assertSameFile(String name, StorageLocation location) throws Exception {
        // Compares byte for byte with the host's copy under the app's asset folder.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/host-data/assets/SCRINV", name)),
                Files.readAllBytes(Paths.get(FileStorage.getLocationPath(AppMain.appRepository, location), name)));
    }

    @Test
    public void twoAppsTappedOneAfterTheOtherInOneLogOnBothRun() {
        AppMainScreen screen = appList();
        ListView apps = screen.findViewById(R.id.apps);
        // The same list screen starts two apps in turn, rows 0 and 1, in one log-on.
        for (int i = 0; i < 2; i++) {
            apps.performItemClick(apps.getAdapter().getView(i, null, apps), i, 0);
            Intent started = ScreensTestSupport.nextStarted(screen);
            ClientAppScreenImpl app = Robolectric.buildActivity(ClientAppScreenImpl.class, started).setup().get();
            ScreensTestSupport.idleUntil(app::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
            app.onKeyDown(KeyEvent.KEYCODE_BACK, null); // a Back that stops the engine does not stop the next app
            // Hands the app's result back to the list screen, as the system would on return.
            shadowOf(screen).receiveResult(started, Activity.RESULT_OK, shadowOf(app).getResultIntent());
        }
        // The drawer's transmit sends both apps' output to the host.
        screen.menuIconClicked(null);
        ListView drawer = screen.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((MenuItem) drawer.getAdapter().getItem(i)).getItemId() == R.id.menu_queuetransmit)
                drawer.performItemClick(null, i, 0);
        // The transmit runs in the background, so the test waits until the host holds two Output
        // records, one from each app.
        ScreensTestSupport.idleUntil(() -> host.data().transactions.containsKey("Output")
                && host.data().transactions.get("Output").size() == 2);
        String outputs = String.join("\n", host.data().transactions.get("Output"));
        assertTrue(outputs, outputs.contains("Inventory") && outputs.contains("Orders"));
    }

    @Test
    public void aUrlLaunchWhileTheListIsOpenStartsTheAppItNames() {
        AppMainScreen screen = appList();
        // The URL names the app by its appId; EntryActivity passes it on to the list screen.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("x://launch?appId=SCRINV"))).setup().get();
        assertEquals(AppMainScreen.class.getName(), ScreensTestSupport.nextStarted(entry).getComponent().getClassName());
        screen.onResume(); // the list screen brought back to the top
        Intent started = ScreensTestSupport.nextStarted(screen);
        assertEquals(ClientAppScreenImpl.class.getName(), started.getComponent().getClassName());
        // The URL's appId became the session's current app.
        assertEquals("SCRINV", AppMain.appRepository.currentApp.getIdentifier());
    }

    @Test
    public void drawerMenuOpensCommSettings() {
        AppMainScreen screen = appList();
        screen.menuIconClicked(null);
        ListView drawer = screen.findViewById(R.id.drawer);
        assertTrue(hasItem(drawer, R.id.menu_file_manager));
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((MenuItem) drawer.getAdapter().getItem(i)).getItemId() == R.id.menu_setcomm)
                drawer.performItemClick(null, i, 0);
        Intent started = ScreensTestSupport.nextStarted(screen);
        assertEquals(CommConfigScreen.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void commSettingsTurnedOffInAppSettingsHideTheLogOnCommIcon() {
        Intent logOn = ScreensTestSupport.start();
        // Turns the comm-settings menu off; the preference key is the menu id written as a string.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean(String.valueOf(R.id.menu_setcomm), false).commit();
        // Built after the preference is written, so the screen hides the comm icon as it is
        // created.
        MCLogin login = Robolectric.buildActivity(MCLogin.class, logOn).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.communications).getVisibility());
    }
}
