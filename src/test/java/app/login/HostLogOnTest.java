/*
 * Drives log-on and other host exchanges through ClientSession and the shared Services.client
 * against a HostServer started per test. Each test then checks results, session state and the
 * request types the host recorded. start creates the host and a session on the socket transport,
 * or on message exchange when newComms is true. types lists the recorded request types in arrival
 * order. HostSession.userAgrees and newPassword are static answers to log-on prompts, so the
 * @After method resets them and stops the host. The last test feeds StreamUtils.readToBytes a
 * scripted stream instead of a host.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.list.RepositoryFile;
import app.comm.status.ProtocolUtil;
import app.comm.status.ServerStatus;
import app.comm.status.ServerVersion;
import app.login.LogonResult;
import app.marker.Messages;
import app.util.Services;
import app.util.StringHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.host.HostServer;

/**
 * Log-on and the host link, each through ClientSession and LoginHelper as the log-on screens call
 * them, against the stand-in host.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLogOnTest {
    private HostServer host;

    @After
    public void stop() {
        // These statics outlive the test instance, so a value left set would answer the next
        // test's prompts.
        HostSession.userAgrees = false;
        HostSession.newPassword = null;
        // host stays null in a test that never calls start, such as the stream test.
        if (host != null) {
            host.stop();
        }
    }

    private ClientSession start(boolean newComms) throws Exception {
        host = HostSession.startHost();
        return HostSession.start(host, newComms);
    }

    private List<String> types() {
        List<String> t = new ArrayList<>();
        for (HostServer.Request r : host.received) {
            t.add(r.type);
        }
        return t;
    }

    @Test
    public void logOnDownloadsTheProfilesAndLanguage() throws Exception {
        ClientSession session = start(false);
        StringBuilder msg = new StringBuilder();

        // msg is the assertion message, so a refused log-on shows its reason.
        assertEquals(msg.toString(), LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, msg));

        assertTrue(types().toString(), types().containsAll(java.util.Arrays.asList("PingUTC", "UserLogOn", "GetRolesFile",
                "GetUserFile", "GetSecurityProfile", "GetDeviceFile", "GetOrgUnitFile", "GetConfigFile", "GetLangMainFile")));
        assertEquals("jdoe", session.getCurrentUser().getUserId());
        assertTrue(session.isDeviceRegistered());
        assertEquals("User ID required", Messages.get("UserIDRequired"));
        // the downloaded profile can't pass the signature check: the cached one stays in force
        assertEquals(AuthMode.Standard, session.securityProfile.securityMode);
        assertTrue(session.loginComplete);
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
        ClientSession session = start(false);
        StringBuilder msg = new StringBuilder();

        assertEquals(LogonResult.LOGON_FAILED, session.logOnWithCredentials("jdoe", "wrong", null, msg));
        assertFalse(session.loginComplete);
        // A refusal leaves the session usable: the right password succeeds straight afterwards.
        assertEquals(LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, msg));

        // with the host's language tables on the device, its refusal reads as their text
        assertEquals(LogonResult.LOGON_FAILED, session.logOnWithCredentials("jdoe", "wrong", null, msg));
        assertEquals(Messages.get("LoginInvalid"), msg.toString());
        assertEquals(LogonResult.LOGON_FAILED, session.logOnWithCredentials("nobody", "secret", null, msg));
        assertFalse(msg.toString().isEmpty());
    }

    @Test
    public void acknowledgementIsSentBackWhenTheUserAgrees() throws Exception {
        ClientSession session = start(false);
        StringBuilder msg = new StringBuilder();

        // The first attempt fails because userAgrees is false and the prompt is declined. With it
        // true, the same credentials succeed.
        assertEquals(LogonResult.LOGON_FAILED, session.logOnWithCredentials("ack", "ackpass", null, msg));
        HostSession.userAgrees = true;
        assertEquals(msg.toString(), LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("ack", "ackpass", null, msg));
        HostServer.Request last = null;
        for (HostServer.Request r : host.received) {
            if (r.type.equals("UserLogOn")) {
                last = r;
            }
        }
        // value(1) of the last UserLogOn request must be "y", the acknowledgement sent back.
        assertEquals("y", last.value(1));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        ClientSession session = start(false);
        StringBuilder msg = new StringBuilder();
        assertEquals(LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, msg));

        // The change to "abc" is refused while "newsecret" is accepted, and msg carries the reason
        // into the assertion if it is not.
        assertFalse(session.changePassword("jdoe", "secret", "abc", false, msg));
        assertTrue(msg.toString(), session.changePassword("jdoe", "secret", "newsecret", false, msg));

        // After the change, only the new password logs on.
        assertEquals(LogonResult.LOGON_FAILED, session.logOnWithCredentials("jdoe", "secret", null, msg));
        assertEquals(LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "newsecret", null, msg));
    }

    @Test
    public void expiredPasswordIsChangedBeforeLogOn() throws Exception {
        ClientSession session = start(false);
        StringBuilder msg = new StringBuilder();

        assertEquals(LogonResult.LOGON_FAILED, session.logOnWithCredentials("expired", "oldpass", null, msg));
        HostSession.newPassword = "fresh1";
        // newPassword answers the session's request for a replacement of the expired password. The
        // log-on then succeeds, and the replacement works on its own afterwards.
        assertEquals(msg.toString(), LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("expired", "oldpass", null, msg));
        assertEquals(LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("expired", "fresh1", null, msg));
    }

    @Test
    public void withoutTheHostTheCachedUsersLogOnOffline() throws Exception {
        ClientSession session = start(false);
        StringBuilder msg = new StringBuilder();
        assertEquals(LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, msg));
        host.stop();
        // Both the server and the client side of the link are closed before the offline log-on.
        Services.client.disconnect();
        // The request count taken here shows that the offline log-on sends nothing to the host.
        int requests = host.received.size();

        // offline the typed id (upper case, as the log-on screen sends it) is matched with the cached log-on ids
        assertEquals(msg.toString(), LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("JDOE", "secret", null, msg));
        assertEquals(requests, host.received.size());
        assertTrue(session.offline);
        // The offline check still compares the password, so a wrong one fails.
        assertEquals(LogonResult.LOGON_FAILED, session.logOnWithCredentials("JDOE", "wrong", null, msg));
    }

    @Test
    public void aRepositoryFileDownloadEndsWhenTheHostIsGone() throws Exception {
        final ClientSession session = start(false);
        assertEquals(LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, new StringBuilder()));
        host.stop();
        Services.client.disconnect();
        final HashMap<String, RepositoryFile> files = new HashMap<>();
        files.put("logo", new RepositoryFile("logo", 1, "png"));
        final ServerStatus[] result = new ServerStatus[1];

        // The download runs on a daemon thread joined for at most 30 seconds. A hang therefore
        // leaves result[0] null and fails the assertion instead of stalling the run.
        Thread download = new Thread(() -> result[0] = session.getRepositoryList().downloadList(files, session, false, new ArrayList<String>(), false, null));
        download.setDaemon(true);
        download.start();
        download.join(30000);

        assertEquals(ServerStatus.CannotConnect, result[0]);
    }

    @Test
    public void versionPingPlatformsAndLogOff() throws Exception {
        ClientSession session = start(false);
        StringBuilder msg = new StringBuilder();
        assertEquals(LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, msg));

        assertEquals(ServerStatus.OK, session.pingCurrentUser(false, false, msg));
        session.fetchAllForUser("jdoe", msg);
        StringHolder platform = new StringHolder();
        assertEquals(ServerStatus.OK, session.obtainPlatform("jdoe", "Android", platform, msg));
        assertEquals("Android", platform.value);
        assertEquals(ServerStatus.PlatformNotExist, session.obtainPlatform("jdoe", "Amiga", platform, msg));
        StringHolder environments = new StringHolder();
        assertEquals(ServerStatus.OK, Services.client.getEnvironmentList(environments, new ArrayList<String>()));
        // The host returns its environments joined by '|'.
        assertEquals("PROD|TEST", environments.value);
        assertEquals(ServerStatus.OK, Services.client.logOffUser());

        assertTrue(types().toString(), types().containsAll(java.util.Arrays.asList("ServerVersion", "GetPlatforms",
                "GetEnvironmentList", "LogOffUser")));
    }

    @Test
    public void hostVersionIsAtLeastTheOlderOnes() throws Exception {
        ClientSession session = start(false);
        StringBuilder msg = new StringBuilder();
        assertEquals(LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, msg));

        session.fetchAllForUser("jdoe", msg);
        // the stand-in says 9.0.11
        assertTrue(ProtocolUtil.serverVersion.isAtLeast(ServerVersion.MEPServerVersion8_5));
        // Versions compare in order: 7.7 is below 7.8, so isAtLeast is false.
        assertFalse(ServerVersion.MEPServerVersion7_7.isAtLeast(ServerVersion.MEPServerVersion7_8));
    }

    @Test
    public void messageExchangeTransportLogsOnToo() throws Exception {
        ClientSession session = start(true);
        StringBuilder msg = new StringBuilder();

        assertEquals(msg.toString(), LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, msg));
        assertEquals(LogonResult.LOGON_FAILED, session.logOnWithCredentials("jdoe", "wrong", null, msg));
        // every exchange went through MessageExchange: CommClient's own socket was never opened
        assertFalse(Services.client.isSocketConnected());
    }

    @Test
    public void fileIsSentOnBothTransports() throws Exception {
        // The same upload runs on the socket transport and then on message exchange. Each round
        // starts its own host and stops it at the end of the round.
        for (boolean newComms : new boolean[] {false, true}) {
            ClientSession session = start(newComms);
            assertEquals(LogonResult.LOGON_SUCCEEDED, session.logOnWithCredentials("jdoe", "secret", null, new StringBuilder()));
            java.io.File local = new java.io.File(app.scanner.FileStorage.getFullPath(session, "report.txt", app.cache.list.StorageLocation.LOCAL));
            local.getParentFile().mkdirs();
            // The file is written under the LOCAL storage path first, because sendFile takes a
            // name and a storage location rather than a path.
            java.nio.file.Files.write(local.toPath(), "counted 12".getBytes("UTF-8"));

            assertEquals(ServerStatus.OK, Services.client.sendFile("report.txt", "", false, new ArrayList<String>(),
                    app.cache.list.StorageLocation.LOCAL));
            // The host keeps uploads by file name, and the stored bytes must equal what was
            // written.
            assertEquals("counted 12", new String(host.uploads.get("report.txt"), "UTF-8"));
            host.stop();
        }
    }

    /** A reply that arrives in pieces, as over a network: "~E" inside the text, then the end marker split over two reads. */
    @Test
    public void replyArrivingInPiecesIsReadUpToItsEndMarker() throws Exception {
        final String[] pieces = {"EmptyingDS~Emptying DS", "|ab~", "E"};
        java.io.InputStream in = new java.io.InputStream() {
            // piece indexes the current string, pos counts the bytes already read from it, and
            // polls counts the calls to available().
            int piece, pos, polls;
            public int available() throws java.io.IOException {
                // More than 1000 calls to available() throw an exception, so a reader that keeps
                // polling without reading fails instead of spinning forever.
                if (++polls > 1000) throw new java.io.IOException("asked again and again without reading");
                // available() reports 0 at the start of every piece, even though read() would
                // return it, as if the data had not yet arrived. Only the rest of a partly read
                // piece counts as available.
                return piece < pieces.length && pos > 0 ? pieces[piece].length() - pos : 0;   // the next piece is still on its way
            }
            public int read() {
                // Only the bulk read is supported, so the reader under test must call read(byte[],
                // int, int).
                throw new UnsupportedOperationException();
            }
            public int read(byte[] b, int off, int len) {
                // Once every piece has been consumed, -1 signals the end of the stream.
                if (piece == pieces.length) return -1;
                // Each call returns at most the rest of the current piece, so one read never spans
                // two pieces. With a large len, the first call returns all 22 bytes of
                // "EmptyingDS~Emptying DS".
                int n = Math.min(len, pieces[piece].length() - pos);
                System.arraycopy(pieces[piece].getBytes(), pos, b, off, n);
                pos += n;
                if (pos == pieces[piece].length()) { piece++; pos = 0; }
                return n;
            }
        };
        // The result must be all three pieces joined, 22 + 4 + 1 = 27 bytes, showing that reading
        // went past the inner "~E" and across the split marker.
        assertEquals("EmptyingDS~Emptying DS|ab~E", new String(c.b.a.io.StreamUtils.readToBytes(in), "US-ASCII"));
    }
}
