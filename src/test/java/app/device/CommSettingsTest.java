/*
 * Starts a stub host and a session, feeds launch URI strings to CommConfigUriHandler, and checks
 * its answers, the pending config, the settings a fresh ConfigStore rereads, and one metrics
 * report reaching the host. The @After step clears the static pendingCommConfig and stops the
 * host, so no state leaks into other tests.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.list.ConfigStore;
import app.comm.PlatformMetricsReporter;
import app.login.ClientSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.HostServer;

/**
 * Comm settings from the launch URI, kept in TCconfig, and the HTTP endpoint they point at.
 */
@RunWith(RobolectricTestRunner.class)
public class CommSettingsTest {
    private HostServer host;

    @After
    public void stop() {
        ClientSession.pendingCommConfig = null;
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void launchUriSetsAndSavesTheHost() throws Exception {
        host = app.login.HostSession.startHost();
        ClientSession session = app.login.HostSession.start(host, false);

        // A URI with httpport=0 is expected to be refused with false.
        assertFalse(new CommConfigUriHandler().handleUri("host=127.0.0.1;tcpport=4100;httpport=0;timeout=20;shorttimeout=4"));
        assertTrue(new CommConfigUriHandler().handleUri(
                "host=127.0.0.1;tcpport=" + host.getPort() + ";httpport=" + host.getHttpPort() + ";timeout=20;shorttimeout=4"));

        // another host port waits for the user's confirmation
        assertTrue(new CommConfigUriHandler().handleUri(
                "host=127.0.0.1;tcpport=4100;httpport=" + host.getHttpPort() + ";timeout=20;shorttimeout=4"));
        // The pending config's getVersionMajor reports the new tcp port, 4100.
        assertEquals(4100, ClientSession.pendingCommConfig.getVersionMajor());

        // A new ConfigStore rereads what was saved. Its values come from the accepted second URI,
        // not from the pending third one.
        ConfigStore reread = new ConfigStore(session);
        assertEquals("127.0.0.1", reread.getHostIp());
        assertEquals(host.getPort(), reread.getHostPort());
        assertEquals(host.getHttpPort(), reread.getHostHttpPort());
        assertEquals(20, reread.getCommTimeOut());
        assertEquals(4, reread.getCommTimeOutShort());

        // The report is expected to return 200 and leave exactly one metrics entry on the host.
        assertEquals(200, new PlatformMetricsReporter().reportMetrics("metrics"));
        assertEquals(1, host.metrics.size());
    }
}
