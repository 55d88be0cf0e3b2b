/*
 * Each test gets a new EngineFixture session. run(key) reads stubs/host-data/apps/KEY.device,
 * relative to the working directory, as lines. It wraps them in an AppInfoWrapper, makes that the
 * session's current app and appRef, and calls runApplication. errorLog joins the lines of the last
 * log name returned, and tests use it as the assertion message. openTable and records read tables
 * back by opening their files again.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.flow.step.CellPosition;
import app.flow.step.ColumnSet;
import app.flow.step.MenuCommand;
import app.flow.step.RecordSet;
import app.cache.list.StorageLocation;
import app.scanner.FileStorage;
import app.login.ClientSession;
import app.util.FileMode;
import app.util.IntHolder;
import app.util.LongHolder;
import app.util.ObjectHolder;
import app.util.StringHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App definitions from stubs/host-data/apps, loaded, validated and run as ClientAppScreenImpl's
 * worker does (AppDefinition.runApplication on the session's current app).
 */
@RunWith(RobolectricTestRunner.class)
public class AppDefinitionTest {
    private ClientSession session;

    @Before
    public void setUp() throws Exception {
        session = EngineFixture.session();
    }

    private boolean run(String key) throws Exception {
        return run(key, Files.readAllLines(new File("stubs/host-data/apps/" + key + ".device").toPath(), StandardCharsets.UTF_8));
    }

    private boolean run(String key, List<String> lines) throws Exception {
        AppInfoWrapper app = new AppInfoWrapper(new AppInfo(key, "R", "P", ""));
        // A mutable copy, since Arrays.asList and readAllLines lists are passed in.
        app.list = new ArrayList<>(lines);
        session.currentApp = app;
        session.appRef = key;
        return AppDefinition.runApplication(session, app);
    }

    private String errorLog() {
        String[] names = session.errorLogCache.getLogNames();
        // An empty string when there are no logs.
        return names.length == 0 ? "" : String.join("\n", session.errorLogCache.readLog(names[names.length - 1]));
    }

    @Test
    public void invalidDefinitionIsReportedAndNotRun() throws Exception {
        // The ENGBAD run must fail, and its log must hold each listed message.
        assertFalse(run("ENGBAD"));
        String log = errorLog();
        assertTrue(log, log.contains("item NOWHERE does not exist"));
        assertTrue(log, log.contains("Valid error: variable type invalid"));
        assertTrue(log, log.contains("mismatched parenthesis"));
        assertTrue(log, log.contains("Validating app"));
    }

    /** A menu checks each item's own connector, and keeps a line in its item's place when one fails to show. */
    @Test
    public void menuChecksItemConnectorsAndKeepsLinesInPlace() throws Exception {
        AppDefinition def = new AppDefinition();
        MenuCommand menu = new MenuCommand("M1", "");
        def.items.add(menu);
        menu.load(session, new ArrayList<>(Arrays.asList("escnext:e~M1")));
        StringPair nowhere = new StringPair();
        nowhere.label = "NOWHERE";
        // All three items point to the NOWHERE label, so render reports that the item does not
        // exist.
        menu.addMenuItem("\"A\"", "", nowhere);
        menu.addMenuItem("Text(Val(GenerateGUID()))", "", nowhere);
        menu.addMenuItem("\"C\"", "", nowhere);
        assertTrue(menu.render(def, "", "", 0).contains("item NOWHERE does not exist"));

        session.pushClientState();
        menu.execute(session, def);
        // Index 2 is the third item. It stays "C" only if the second item's line still takes index
        // 1.
        assertEquals("C", session.menuLines.get(2));
    }

    @Test
    public void runWritesRecordsCallsSubroutineAndQueuesOutput() throws Exception {
        boolean ran = run("ENGRUN");
        assertTrue(errorLog(), ran);

        // A layout separates fields with ';' and a field's settings with '~'.
        RecordSet table = openTable("ENGRUN", "n=NAME~t=s~l=8;n=QTY~t=s~l=4");
        assertEquals(1, table.recordCount);

        IntHolder queued = new IntHolder();
        // The call succeeds and counts 2 queued output records.
        assertTrue(session.countTransRecords(0, '*', queued));
        assertEquals(2, queued.value);
    }

    /** recseek finds the record its criteria picks, recnext moves on to the next one of the status asked for. */
    @Test
    public void recordStepsSeekAndMoveThroughATable() throws Exception {
        assertTrue(errorLog(), run("ENGREC"));

        assertEquals("SNut;NWasher;", records("ENGREC2", "n=NAME~t=s~l=8"));
    }

    private RecordSet openTable(String fileName, String layout) throws Exception {
        RecordSet table = new RecordSet(ColumnSet.parseLayout(session, layout));
        table.fileName = fileName;
        table.fileExtension = "tab";
        // OpenOrCreate lets a table the run never wrote still open.
        table.openMode = FileMode.OpenOrCreate;
        assertTrue(table.open(session, RecordSet.StorageMode.file));
        return table;
    }

    private String records(String fileName, String layout) throws Exception {
        RecordSet table = openTable(fileName, layout);
        StringBuilder records = new StringBuilder();
        StringHolder text = new StringHolder();
        // Seeks by index from 0 to recordCount-1 and appends each trimmed text with ';', so an
        // empty table gives "".
        for (long i = 0; i < table.recordCount; i++) {
            table.seekRecord(session, i);
            // Each text is one leading character followed by fixed-width fields. "ABolt    5" is
            // A, then "Bolt" padded to 8, then QTY 5 with its trailing padding cut by trim.
            table.readRecord(session, text);
            records.append(text.value.trim()).append(';');
        }
        return records.toString();
    }

    /** recmark, tabsrt, tabbld, reccnt, tabclr on local tables; mvfile in local files; dataobj to JSON by objtostr. */
    @Test
    public void tableFileAndObjectStepsTakeEffect() throws Exception {
        // in.txt is written before the run so the move step has a file. Afterwards, in.txt must be
        // gone and out.txt must exist.
        File in = new File(FileStorage.getFullPath(session, "in.txt", StorageLocation.LOCAL));
        Files.write(in.toPath(), "x".getBytes(StandardCharsets.UTF_8));

        assertTrue(errorLog(), run("ENGSTEP"));

        assertEquals("ABolt    5;MNut     3;AWasher  9;", records("ENGSTEP1", "n=NAME~t=s~l=8;n=QTY~t=s~l=4"));
        // ENGSTEP2 ends up with no records.
        assertEquals("", records("ENGSTEP2", "n=NAME~t=s~l=8"));
        // Read through a 40-character TEXT field, ENGSTEP3 holds "R2" and a JSON object whose NAME
        // and QTY are empty.
        assertEquals("R2;J{\"NAME\":\"\",\"QTY\":\"\"};", records("ENGSTEP3", "n=TEXT~t=s~l=40"));
        assertFalse(in.exists());
        assertTrue(new File(FileStorage.getFullPath(session, "out.txt", StorageLocation.LOCAL)).exists());
    }

    /** recmark with no current record stops the run with its error. */
    @Test
    public void recordMarkOnEmptyTableStopsTheRun() throws Exception {
        // The run returns false.
        assertFalse(run("ENGSTEPX"));
        assertTrue(errorLog(), errorLog().contains("No current record to update T1"));
    }

    /** An e-mail step may leave its subject out: it is queued with an empty subject. */
    @Test
    public void emailWithoutASubjectIsQueued() throws Exception {
        // The app lines are given inline, with escaped quotes inside mto and mbody and no subject
        // setting. The run must queue exactly one record.
        assertTrue(errorLog(), run("ENGMAIL", Arrays.asList("app,key:ENGMAIL,start:S1", "start,:S1,next:e~E1",
                "email,:E1,mto:\"\\\"ops@example.com\\\"\",mbody:\"\\\"One order\\\"\",msi:n,next:e~X1,errnext:e~X1", "exss,:X1")));
        IntHolder queued = new IntHolder();
        assertTrue(session.countTransRecords(0, '*', queued));
        assertEquals(1, queued.value);
    }

    /** The rows of a table's text field, kept in a file of their own, are there when the table opens again. */
    @Test
    public void textFieldRowsSurviveReopeningTheTable() throws Exception {
        RecordSet table = openTable("ENGKID", "n=ID~t=s~l=4;n=LINES~t=t;n=ITEM~t=s~l=6;t=e");
        session.pushClientState();
        // The table is registered as "K" so that "K.LINES" finds its text field's rows.
        session.recordSets.put("K", table);
        RecordSet lines = RecordSet.lookupRecordSet(session, "K.LINES", new ObjectHolder(), new StringHolder());
        assertTrue(lines.addRecord(session, "ANut"));
        // The same RecordSet objects are closed and reopened, so the count of 1 on lines shows the
        // rows were reloaded.
        assertTrue(table.close(session));

        assertTrue(table.open(session, RecordSet.StorageMode.file));
        assertEquals(1, lines.recordCount);
    }

    /** A sorted table finds a key with an accented letter. */
    @Test
    public void sortedTableFindsAnAccentedKey() throws Exception {
        RecordSet table = openTable("ENGSORT", "n=NAME~t=s~l=8");
        assertTrue(table.setKeyFields(session, new String[] {"NAME"}));
        assertTrue(table.addRecord(session, "A\u00c9mile"));
        assertTrue(table.addRecord(session, "AZed"));
        assertTrue(table.addRecord(session, "AAdam"));
        // The sort must report complete, and the search for the name padded to 8 characters must
        // report found.
        assertEquals(RecordSet.ResultCode.complete, table.sort(session));

        ArrayList<CellPosition> byName = new ArrayList<>();
        byName.add(new CellPosition(1, 8, 6));
        assertEquals(RecordSet.ResultCode.found, table.search(session, "A\u00c9mile   ", byName, new LongHolder()));
    }
}
