package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.brinetia.mobileclient.honeywell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.host.HostServer;
import stubs.okta.OktaServer;

/**
 * Job 5: the Okta sign-in page (the stand-in on 127.0.0.1) redirects the log-on web view back with
 * a code, which MCOktaLogin reads and hands to the host log-on.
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
    }

    @After
    public void tearDown() {
        okta.stop();
        host.stop();
    }

    @Test
    public void codeFromTheRedirectGoesToTheHostLogOn() throws Exception {
        ScreensTestSupport.start();
        ScreensTestSupport.useHost(host);
        Intent intent = new Intent()
                .putExtra("EMAIL_ID", "jdoe@example.com")
                .putExtra("OKTA_URL", okta.authorizeUrl("http://127.0.0.1:" + host.getHttpPort() + "/callback"))
                .putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
        MCOktaLogin screen = Robolectric.buildActivity(MCOktaLogin.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.webView);
        String signIn = shadowOf(web).getLastLoadedUrl();
        assertTrue(signIn, signIn.endsWith("&login_hint=jdoe%40example.com"));

        // The web view would follow the sign-in page's redirect; the shadow loads nothing, so
        // the test fetches the page and hands the redirect target back as the loaded page.
        HttpURLConnection c = (HttpURLConnection) new URL(signIn).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String back = c.getHeaderField("Location");
        web.loadUrl(back);
        shadowOf(web).getWebViewClient().onPageFinished(web, back);

        String code = back.substring(back.indexOf("code=") + 5, back.indexOf("&state"));
        assertEquals("jdoe@example.com", okta.codes.get(code));
        ScreensTestSupport.idleUntil(() -> host.received.stream().anyMatch(r -> r.type.equals("UserLogOn")));
        assertTrue(host.received.stream().anyMatch(r -> r.type.equals("UserLogOn") && r.header.containsValue(code)));
    }
}
