package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.honeywell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import app.login.HostSession;
import app.login.LogonResult;
import stubs.host.HostServer;
import stubs.okta.OktaServer;

/**
 * Okta log-on from the log-on screen's Okta button, through the user id screen (the host's
 * Okta settings) and the Okta sign-in page (the stand-in on 127.0.0.1), whose redirect hands
 * MCOktaLogin a code that the host checks with the Okta stand-in, to the app list.
 */
@RunWith(RobolectricTestRunner.class)
public class OktaLogOnTest {
    private HostServer host;
    private OktaServer okta;

    @Before
    public void setUp() throws Exception {
        host = ScreensTestSupport.startHost();
        okta = new OktaServer();
        okta.start(0);
        host.oktaCodes = okta.codes;
        host.oktaPort = okta.getPort();
    }

    @After
    public void tearDown() {
        okta.stop();
        host.stop();
    }

    @Test
    public void oktaButtonSignsInThroughToTheAppList() throws Exception {
        Intent start = ScreensTestSupport.start();
        ScreensTestSupport.useHost(host);
        MCLogin login = Robolectric.buildActivity(MCLogin.class, start).setup().get();
        // after the log-on screen's first-start reset: the device holds a profile from an earlier log-on
        HostSession.cacheSecurityProfile(AppMain.appRepository, "1,20261201000000", "SecurityMode,STANDARD");
        View oktaButton = login.findViewById(R.id.buttonTCLoginOKTA);
        assertEquals(View.VISIBLE, oktaButton.getVisibility());
        oktaButton.performClick();

        MCOktaEmailID userIdScreen = Robolectric.buildActivity(MCOktaEmailID.class, ScreensTestSupport.nextStarted(login)).setup().get();
        ((EditText) userIdScreen.findViewById(R.id.editTextTCLoginUserId)).setText("jdoe");
        userIdScreen.findViewById(R.id.buttonTCLoginOK).performClick();

        MCOktaLogin screen = Robolectric.buildActivity(MCOktaLogin.class, ScreensTestSupport.nextStarted(userIdScreen)).setup().get();
        WebView web = screen.findViewById(R.id.webView);
        // The web view would follow the sign-in page's redirect; the shadow loads nothing, so
        // the test fetches the page and hands the redirect target back as the loaded page.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String back = c.getHeaderField("Location");
        web.loadUrl(back);
        shadowOf(web).getWebViewClient().onPageFinished(web, back);

        Intent next = ScreensTestSupport.nextStarted(screen);
        assertEquals(AppMainScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("jdoe", AppMain.appRepository.getCurrentUser().getUserId());
    }

    @Test
    public void aCodeTheOktaStandInDidNotGiveIsRefused() {
        ScreensTestSupport.start();
        ScreensTestSupport.useHost(host);
        String code = "0123456789abcdef";
        // what MCOktaLogin does with the code it read from the redirect
        assertEquals(LogonResult.LOGON_FAILED, AppMain.appRepository.logOnWithCredentials("JDOE", code, code, new StringBuilder()));
        assertTrue(host.received.stream().anyMatch(r -> r.type.equals("UserLogOn") && code.equals(r.header.get("DEV"))));
        // the host refused the log-on itself: no profile was asked for
        assertTrue(host.received.stream().noneMatch(r -> r.type.equals("GetRolesFile")));
    }
}
