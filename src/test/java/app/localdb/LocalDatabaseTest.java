/*
 * Replicates the PROD environment from a local HostServer into a SQLite database on the device,
 * then runs the ENGSQL app, whose sql steps change that database. setUp starts the host and logs
 * on. replicate calls prepareDatabase, which returns an empty string on success and otherwise the
 * error text. rows opens the database file directly through Android's SQLiteDatabase and flattens
 * a query's result into one string. One test checks that an environment the host lacks is refused
 * and leaves no file; the other replicates twice, runs the app and compares table contents.
 */
package app.localdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cache.list.StorageLocation;
import app.engine.AppDefinition;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.login.ClientSession;
import app.login.HostSession;
import app.login.LogonResult;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.LongHolder;
import app.util.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.host.HostServer;

/**
 * Job 4: the host's PROD tables (stubs/host-data/tables) replicated into the local database as
 * the replication task does it (LocalDbManager.prepareDatabase), then written by an app's sql steps.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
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

    private String replicate() {
        // The LongHolder is created fresh for each call and its value is never read.
        return Services.localDbManager.prepareDatabase(false, "PROD", new LongHolder());
    }

    @Test
    public void anEnvironmentTheHostLacksIsRefusedWithTheHostsError() {
        String error = Services.localDbManager.prepareDatabase(false, "TEST", new LongHolder());
        assertTrue(error, error.contains("TEST.db not found"));
        // The file name comes from buildDbName, so the check follows whatever naming that method
        // applies.
        assertFalse(new File(FileStorage.getFullPath(session, Services.localDbManager.buildDbName("TEST"), StorageLocation.DATABASE)).exists());
    }

    private String rows(String sql) {
        File db = new File(FileStorage.getFullPath(session, Services.localDbManager.buildDbName("PROD"), StorageLocation.DATABASE));
        StringBuilder b = new StringBuilder();
        // The database is opened read-only, and try-with-resources closes the cursor and the
        // database after each query.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are joined by commas and each row ends with ';', so two rows of
                    // NAME, QTY read "Bolt,7;Nut,3;".
                    b.append(i == 0 ? "" : ",").append(c.getString(i));
                }
                b.append(';');
            }
        }
        return b.toString();
    }

    @Test
    public void replicatedTablesAreWrittenBySqlSteps() throws Exception {
        // the full pull downloads the file, then stops where encryptDatabase's blank temp-file prefix throws
        assertEquals(Messages.get("LocalDB_CantRepFullDB"), replicate());
        // the file is there now: the sync adds Orders, the table updates bring the rows
        assertEquals("", replicate());
        assertEquals("Bolt,7;Nut,3;", rows("SELECT NAME, QTY FROM Items ORDER BY NAME"));

        AppInfoWrapper app = new AppInfoWrapper(new AppInfo("ENGSQL", "R", "PROD", ""));
        app.list = new ArrayList<>(Files.readAllLines(new File("stubs/host-data/apps/ENGSQL.device").toPath(), StandardCharsets.UTF_8));
        session.currentApp = app;
        session.appRef = "ENGSQL";
        boolean ran = AppDefinition.runApplication(session, app);
        String[] names = session.errorLogCache.getLogNames();
        // As in run of the queue test, a failed run puts the newest error log's lines into the
        // assertion message.
        assertTrue(names.length == 0 ? "" : String.join("\n", session.errorLogCache.readLog(names[names.length - 1])), ran);

        // The app's steps raised Bolt from 7 to 17 and left Nut at 3.
        assertEquals("Bolt,17;Nut,3;", rows("SELECT NAME, QTY FROM Items ORDER BY NAME"));
        // Q3 fails on a missing table and goes on at its error target Q4
        assertEquals("A1,Bolt,2;A2,Nut,1;ERR,Q3,0;", rows("SELECT ID, ITEM, QTY FROM Orders ORDER BY ID"));
    }
}
