/*
 * Drives the program's start and log-on screens under Robolectric, against a HostServer that is
 * started on ephemeral ports before each test and stopped after it. Tests reach MCLogin through
 * ScreensTestSupport.start, which is SplashScreen's routing. They then type credentials and press
 * OK, or they go through the comm settings, a deep link, a launch extra or the passcode path.
 * Results come from three places: the intent of the next started activity, the requests the host
 * recorded in host.received (by type, and by header), and the session state in
 * AppMain.appRepository. Log-on work posts back to the main thread, so every wait idles the main
 * looper in a polling loop.
 */
package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.honeywell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


import app.device.RememberMeStore;
import stubs.host.HostServer;

/** Job 1 (routing after the start, which AppStartTest follows to the log-on screen) and the log-on screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndLogOnTest {
    /**
     * A new host for each test; its TCP and HTTP listeners bind to port 0, so useHost has to copy
     * the real ports into the config.
     */
    private HostServer host;

    @Before
    public void setUp() throws Exception {
        host = ScreensTestSupport.startHost();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the ports are freed before the next test.
        host.stop();
    }

    /**
     * Checks that the splash routed to MCLogin for a new-user log-on. A null intent fails the
     * first assertion with its message rather than with a NullPointerException. useHost saves the
     * host's address and ports before the activity is built, so the screen starts with them
     * already stored.
     */
    private MCLogin logOnScreen(Intent intent) {
        assertNotNull("the splash screen routes on", intent);
        assertEquals(MCLogin.class.getName(), intent.getComponent().getClassName());
        assertEquals(MCLogin.LoginPurpose.logintypeUserNew, intent.getSerializableExtra("loginPurpose"));
        ScreensTestSupport.useHost(host);
        return Robolectric.buildActivity(MCLogin.class, intent).setup().get();
    }

    private Intent logOn(MCLogin login, String user, String password) {
        ((EditText) login.findViewById(R.id.editTextTCLoginUserId)).setText(user);
        ((EditText) login.findViewById(R.id.editTextTCLoginPassword)).setText(password);
        login.findViewById(R.id.buttonTCLoginOK).performClick();
        return ScreensTestSupport.nextStarted(login);
    }

    @Test
    public void wrongPasswordStaysOnLogOnAndClearsThePassword() {
        MCLogin login = logOnScreen(ScreensTestSupport.start());
        EditText password = login.findViewById(R.id.editTextTCLoginPassword);
        ((EditText) login.findViewById(R.id.editTextTCLoginUserId)).setText("jdoe");
        password.setText("wrong");
        login.findViewById(R.id.buttonTCLoginOK).performClick();
        // The cleared password field is the sign that the refusal has come back to the main
        // thread, so the test waits on it instead of sleeping for a fixed time.
        ScreensTestSupport.idleUntil(() -> password.getText().length() == 0);
        assertEquals("", password.getText().toString());
        // The refusal has already been handled here, so a 500 ms wait is enough to confirm that no
        // further screen gets started.
        assertNull(ScreensTestSupport.nextStarted(login, 500));
        // The host refused the log-on itself: no profile was asked for.
        assertTrue(host.received.stream().anyMatch(r -> r.type.equals("UserLogOn")));
        assertTrue(host.received.stream().noneMatch(r -> r.type.equals("GetSecurityProfile")));
    }

    @Test
    public void logOnWithUserAndPasswordLandsOnTheAppList() {
        // ScreensTestSupport.logOn also caches a security profile after the screen's first-start
        // reset; the test without a cached profile shows that the same log-on stops without it.
        Intent next = ScreensTestSupport.logOn(host, "jdoe", "secret");
        assertNotNull("MCLogin opened no screen", next);
        assertEquals(AppMainScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("jdoe", AppMain.appRepository.getCurrentUser().getUserId());
        // A request for the language main file shows that the download after log-on ran.
        assertTrue(host.received.stream().anyMatch(r -> r.type.equals("GetLangMainFile")));
        // the log-on thread's log-on stands: the platform step does not log on again
        assertEquals(1, host.received.stream().filter(r -> r.type.equals("UserLogOn")).count());
    }

    @Test
    public void withoutACachedProfileTheDownloadedOneIsRefusedAndLogOnStops() {
        // Same steps as the successful log-on, but no security profile is cached beforehand. The
        // host still answers GetSecurityProfile, yet log-on stops before any GetDeviceFile request
        // and loginComplete stays false.
        MCLogin login = logOnScreen(ScreensTestSupport.start());
        EditText password = login.findViewById(R.id.editTextTCLoginPassword);
        ((EditText) login.findViewById(R.id.editTextTCLoginUserId)).setText("jdoe");
        password.setText("secret");
        login.findViewById(R.id.buttonTCLoginOK).performClick();
        ScreensTestSupport.idleUntil(() -> password.getText().length() == 0);
        assertNull(ScreensTestSupport.nextStarted(login, 500));
        assertTrue(host.received.stream().anyMatch(r -> r.type.equals("GetSecurityProfile")));
        assertTrue(host.received.stream().noneMatch(r -> r.type.equals("GetDeviceFile")));
        assertFalse(AppMain.appRepository.loginComplete);
    }

    @Test
    public void logOffFromTheAppListMenuReturnsToTheLogOnScreen() {
        // Builds the app list from the intent that log-on produced, then waits until the apps
        // ListView exists and its adapter has at least one row, which means the app list has
        // arrived from the host.
        AppMainScreen screen = Robolectric.buildActivity(AppMainScreen.class, ScreensTestSupport.logOn(host, "jdoe", "secret")).setup().get();
        ScreensTestSupport.idleUntil(() -> screen.findViewById(R.id.apps) != null
                && ((ListView) screen.findViewById(R.id.apps)).getAdapter().getCount() > 0);
        // Opens the drawer, then clicks by position the entry whose id is menu_logoff. If no entry
        // has that id, nothing is clicked, nextStarted returns null after 20 s, and assertNotNull
        // fails.
        screen.menuIconClicked(null);
        ListView drawer = screen.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((MenuItem) drawer.getAdapter().getItem(i)).getItemId() == R.id.menu_logoff)
                drawer.performItemClick(null, i, 0);

        Intent next = ScreensTestSupport.nextStarted(screen);
        assertNotNull("the app list opened no screen", next);
        assertEquals(MCLogin.class.getName(), next.getComponent().getClassName());
        // Log-off clears loggedOn, and the screen that starts next is the log-on screen.
        assertFalse(AppMain.appRepository.loggedOn);
        // the platform chosen at log-on does not replace the language the app list is asked in
        assertEquals("EN", host.received.stream().filter(r -> r.type.equals("GetAppList")).reduce((a, b) -> b).get().header.get("LANG"));
    }

    @Test
    public void commSettingsEditedOnTheirScreenAreSavedInTcConfig() {
        // No useHost call here: the ports are typed into CommConfigScreen instead, and are read
        // back through a ConfigStore newly built on the session.
        MCLogin login = Robolectric.buildActivity(MCLogin.class, ScreensTestSupport.start()).setup().get();
        login.findViewById(R.id.communications).performClick();
        // The communications button starts CommConfigScreen, and its intent is taken straight from
        // the shadow without a looper wait.
        Intent settings = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        CommConfigScreen screen = Robolectric.buildActivity(CommConfigScreen.class, settings).setup().get();
        ((EditText) screen.findViewById(R.id.editTextCommConfigDeviceName)).setText("dev02");
        ((EditText) screen.findViewById(R.id.editTextCommConfigHostTCPIP)).setText("127.0.0.1");
        ((EditText) screen.findViewById(R.id.editTextCommConfigPort)).setText(String.valueOf(host.getPort()));
        ((EditText) screen.findViewById(R.id.editTextCommConfigHttpPort)).setText(String.valueOf(host.getHttpPort()));
        ((EditText) screen.findViewById(R.id.editTextCommConfigCommTimeOut)).setText("20");
        ((EditText) screen.findViewById(R.id.editTextCommConfigCommTimeOutShort)).setText("4");
        screen.findViewById(R.id.buttonCommConfigOK).performClick();

        assertTrue(screen.isFinishing());
        app.cache.list.ConfigStore saved = new app.cache.list.ConfigStore(AppMain.appRepository);
        // The typed "dev02" comes back as "DEV02", so the saved device name is upper-cased.
        assertEquals("DEV02", saved.getDeviceName());
        assertEquals("127.0.0.1", saved.getHostIp());
        assertEquals(host.getPort(), saved.getHostPort());
        assertEquals(host.getHttpPort(), saved.getHostHttpPort());
        assertEquals(20, saved.getCommTimeOut());
        assertEquals(4, saved.getCommTimeOutShort());
    }

    @Test
    public void commSettingsWithAShortTimeoutAboveTheLongOneAreNotSaved() {
        MCLogin login = Robolectric.buildActivity(MCLogin.class, ScreensTestSupport.start()).setup().get();
        login.findViewById(R.id.communications).performClick();
        CommConfigScreen screen = Robolectric.buildActivity(CommConfigScreen.class,
                org.robolectric.Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.editTextCommConfigDeviceName)).setText("dev02");
        ((EditText) screen.findViewById(R.id.editTextCommConfigHostTCPIP)).setText("127.0.0.1");
        ((EditText) screen.findViewById(R.id.editTextCommConfigCommTimeOut)).setText("5");
        ((EditText) screen.findViewById(R.id.editTextCommConfigCommTimeOutShort)).setText("9");
        screen.findViewById(R.id.buttonCommConfigOK).performClick();

        assertFalse(screen.isFinishing());
        assertEquals("0.0.0.0", new app.cache.list.ConfigStore(AppMain.appRepository).getHostIp());
    }

    @Test
    public void deepLinkNamesTheAppToStartWithItsDataAndParameters() {
        ScreensTestSupport.start();
        // The data and parameter parts are Base64 encoded with NO_WRAP so no line breaks end up in
        // the URI; in the query, pairs are separated by ';' rather than '&'.
        String data = android.util.Base64.encodeToString("ORDER=42".getBytes(), android.util.Base64.NO_WRAP);
        String params = android.util.Base64.encodeToString("CUST=7;MODE=edit".getBytes(), android.util.Base64.NO_WRAP);
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("mobileclient://launch?appId=SCRORD;promotion=PROD;environment=EAST;data="
                + data + ";parameterdata=" + params));
        Robolectric.buildActivity(EntryActivity.class, link).setup();

        // EntryActivity leaves the parsed target in the static ClientSession.urlLaunchApp.
        // Promotion lands in region, environment in product, the decoded data in subtitle, and the
        // decoded parameterdata is split into settings such as MODE=edit.
        app.engine.AppInfo target = app.login.ClientSession.urlLaunchApp;
        assertEquals("SCRORD", target.getId());
        assertEquals("PROD", target.getRegion());
        assertEquals("EAST", target.getProduct());
        assertEquals("ORDER=42", target.getSubtitle());
        assertEquals("edit", target.getSettings().get("MODE"));
        // The field is static, so it is reset here to keep the target out of later tests.
        app.login.ClientSession.urlLaunchApp = null;
    }

    @Test
    public void aLinkWithoutAQueryStillStartsTheProgram() {
        ScreensTestSupport.start();
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("mobileclient://launch"))).setup().get();

        // A link with no query sets no launch target, yet EntryActivity still starts the next
        // screen.
        assertNull(app.login.ClientSession.urlLaunchApp);
        assertNotNull(ScreensTestSupport.nextStarted(entry));
    }

    @Test
    public void invalidCommLinkInTheLaunchStillReachesTheLogOnScreen() {
        // Repeats start() by hand because the splash needs a LAUNCH_DATA extra. That extra carries
        // tcpport=0, and routing to the new-user log-on must still happen, with a toast telling
        // the user about the invalid link.
        AppMain.needsInitialization = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ScreensTestSupport.PERMISSIONS);
        Intent launch = new Intent().putExtra("LAUNCH_DATA", "host=127.0.0.1;tcpport=0");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        logOnScreen(ScreensTestSupport.nextStarted(splash));
        assertNotNull("the invalid comm link is told", ShadowToast.getLatestToast());
    }

    @Test
    public void storedPasscodeIsAskedForBeforeLogOn() {
        // The first start sets up the session so that the remembered user and passcode can be
        // stored. The second start finds them and routes to PasscodeEntry with CHECKPIN true
        // instead of to MCLogin.
        ScreensTestSupport.start();
        ScreensTestSupport.rememberUserWithPasscode("jdoe", "secret", "1234");
        Intent next = ScreensTestSupport.start();
        assertEquals(PasscodeEntry.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("CHECKPIN", false));
    }
}
