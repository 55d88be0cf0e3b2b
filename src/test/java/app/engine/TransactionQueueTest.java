/*
 * Runs the ENGQUE app from its device file against a local HostServer and checks how its
 * transactions are queued and sent. setUp starts the host and logs on. run loads and executes the
 * app and fails with the newest error log's text. queued counts pending records, and arrived
 * counts what the host stored per transaction type. The two tests differ only in whether the host
 * is up while the app runs, which decides whether the notification is sent at once or joins the
 * queue.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.login.ClientSession;
import app.login.HostSession;
import app.login.LogonResult;
import app.util.IntHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.HostServer;

/**
 * Job 5: records an app's steps queue, sent by the session's transmit (the app list's "transmit
 * queue" menu calls ClientSession.sendPendingRecords) to the stand-in host.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionQueueTest {
    private HostServer host;
    private ClientSession session;

    @Before
    public void setUp() throws Exception {
        host = HostSession.startHost();
        session = HostSession.start(host, false);
        assertEquals(LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, new StringBuilder()));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void run(String key) throws Exception {
        AppInfoWrapper app = new AppInfoWrapper(new AppInfo(key, "R", "P", ""));
        // The app's steps come line by line from its .device file, read as UTF-8.
        app.list = new ArrayList<>(Files.readAllLines(new File("stubs/host-data/apps/" + key + ".device").toPath(), StandardCharsets.UTF_8));
        session.currentApp = app;
        session.appRef = key;
        boolean ran = AppDefinition.runApplication(session, app);
        String[] names = session.errorLogCache.getLogNames();
        // The assertion message is the newest log's lines joined, or empty when there is no log,
        // so a failed run shows its error.
        assertTrue(names.length == 0 ? "" : String.join("\n", session.errorLogCache.readLog(names[names.length - 1])), ran);
    }

    private int queued() {
        IntHolder n = new IntHolder();
        assertTrue(session.countTransRecords(0, '0', n));
        return n.value;
    }

    private int arrived(String type) {
        // getOrDefault with a fresh list gives 0 for a type the host never received.
        return host.data().transactions.getOrDefault(type, new ArrayList<>()).size();
    }

    @Test
    public void queuedRecordsReachTheHostAndLeaveTheQueue() throws Exception {
        // off line: the notification can't be sent, so it is queued with the output and the e-mail
        host.stop();
        run("ENGQUE");
        assertEquals(3, queued());

        // The host restarts on the port the session already uses, so the transmit reaches it
        // without reconfiguring.
        host.start(host.getPort());
        assertTrue(session.sendPendingRecords());
        assertEquals(0, queued());
        assertEquals(0, session.pendingCount);
        assertEquals(1, arrived("Output"));
        assertEquals(1, arrived("SendEmail"));
        assertEquals(1, arrived("SendNotification"));
        assertTrue(host.data().transactions.get("Output").get(0).contains("order"));
        // sent in the order they were queued
        List<String> order = new ArrayList<>();
        // host.received also holds log-on and other requests. Only types the host stored as
        // transactions are kept here, which leaves the order of the three sends.
        for (HostServer.Request r : host.received) {
            if (host.data().transactions.containsKey(r.type)) {
                order.add(r.type);
            }
        }
        assertEquals(Arrays.asList("Output", "SendEmail", "SendNotification"), order);
    }

    @Test
    public void failedTransmitKeepsTheRecords() throws Exception {
        // on line the notification goes straight to the host; the output and the e-mail are queued
        run("ENGQUE");
        assertEquals(2, queued());
        assertEquals(1, arrived("SendNotification"));
        host.stop();
        assertFalse(session.sendPendingRecords());
        assertEquals(2, queued());
        assertEquals(2, session.pendingCount);
        assertEquals(0, arrived("Output"));
    }
}
