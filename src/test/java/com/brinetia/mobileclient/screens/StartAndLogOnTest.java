package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.brinetia.mobileclient.honeywell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import app.device.RememberMeStore;
import stubs.host.HostServer;

/** Job 1 (routing after the start, which AppStartTest follows to the log-on screen) and the log-on screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndLogOnTest {
    private HostServer host;

    @Before
    public void setUp() throws Exception {
        host = ScreensTestSupport.startHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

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
        ScreensTestSupport.idleUntil(() -> password.getText().length() == 0);
        assertEquals("", password.getText().toString());
        assertNull(ScreensTestSupport.nextStarted(login, 500));
        // The host refused the log-on itself: no profile was asked for.
        assertTrue(host.received.stream().anyMatch(r -> r.type.equals("UserLogOn")));
        assertTrue(host.received.stream().noneMatch(r -> r.type.equals("GetSecurityProfile")));
    }

    @Test
    public void deepLinkNamesTheAppToStartWithItsDataAndParameters() {
        ScreensTestSupport.start();
        String data = android.util.Base64.encodeToString("ORDER=42".getBytes(), android.util.Base64.NO_WRAP);
        String params = android.util.Base64.encodeToString("CUST=7;MODE=edit".getBytes(), android.util.Base64.NO_WRAP);
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("mobileclient://launch?appId=SCRORD;promotion=PROD;environment=EAST;data="
                + data + ";parameterdata=" + params));
        Robolectric.buildActivity(EntryActivity.class, link).setup();

        app.engine.AppInfo target = app.login.ClientSession.urlLaunchApp;
        assertEquals("SCRORD", target.getId());
        assertEquals("PROD", target.getRegion());
        assertEquals("EAST", target.getProduct());
        assertEquals("ORDER=42", target.getSubtitle());
        assertEquals("edit", target.getSettings().get("MODE"));
        app.login.ClientSession.urlLaunchApp = null;
    }

    @Test
    public void storedPasscodeIsAskedForBeforeLogOn() {
        ScreensTestSupport.start();
        ScreensTestSupport.rememberUserWithPasscode("jdoe", "secret", "1234");
        Intent next = ScreensTestSupport.start();
        assertEquals(PasscodeEntry.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("CHECKPIN", false));
    }
}
