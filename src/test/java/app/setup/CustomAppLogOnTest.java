/*
 * Checks that a custom app's resource handler logs on by itself. It first logs on as *ANONYMOUS,
 * then as the user saved in RememberMeStore. The test reads the user from the last UserLogOn
 * request the HostServer recorded.
 */
package app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.RememberMeStore;
import app.login.HostSession;
import app.login.LoginSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostServer;

/**
 * A custom app logs on by itself: as the remembered user, else anonymously.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomAppLogOnTest {
    private HostServer host;

    @After
    public void stop() {
        // The remembered user is stored outside the test's objects, so it is forgotten here to
        // keep it from reaching other tests.
        RememberMeStore.forgetRememberUser();
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Returns the user of the last UserLogOn request the host received, or null if there was none.
     */
    private String lastLogOnUser() {
        String user = null;
        for (HostServer.Request r : host.received) {
            if (r.type.equals("UserLogOn")) {
                user = r.user();
            }
        }
        return user;
    }

    @Test
    public void logsOnAnonymouslyThenAsTheRememberedUser() throws Exception {
        // HostSession.start writes the host's ports into the config that the handler logs on with.
        host = HostSession.startHost();
        HostSession.start(host, false);
        CustomAppResourceHandler handler = new CustomAppResourceHandler(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());

        assertTrue(handler.logon());
        assertEquals("*ANONYMOUS", lastLogOnUser());

        RememberMeStore.saveRememberUser(new LoginSession("jdoe", "secret"));
        assertTrue(handler.logon());
        assertEquals("jdoe", lastLogOnUser());
    }
}
