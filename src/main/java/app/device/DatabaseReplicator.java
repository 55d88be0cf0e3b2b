/*
 * Brings a local SQLCipher database for one environment up to date with a server, and runs single
 * SQL statements against it. prepareDatabase does one of two things. It either hands off to a full
 * pull, or it asks the server for schema instructions, applies them through requestFile and
 * rewrites the stored table-version list. It then requests each table's rows and inserts them,
 * falling back to an UPDATE by primary-key columns when an insert fails. Row data come either
 * inside the reply string or, when useUpdateLines is set, from a local file read through
 * readUpdateValue and readUpdateLine; those share updateLinesStream and signal end of file through
 * updateLinesEof. Each requestFile call that opens the database closes it again through
 * isConnected, so updateLinesDatabase is shared state that normally lives for one statement.
 */
package app.device;

import app.cache.list.SessionTracer;
import app.cache.list.StorageLocation;
import app.comm.status.ProtocolUtil;
import app.comm.status.ServerStatus;
import app.localdb.LocalDbManager;
import app.login.ClientSession;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.session.ColumnReader;
import app.util.DateUtils;
import app.util.LongHolder;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Extends LocalDbManager, replacing its connection, query, statement and preparation methods with
 * versions backed by an encrypted SQLCipher database file per environment.
 */
public class DatabaseReplicator extends LocalDbManager {

    /**
     * Set true by readUpdateLine when the update-lines stream hits end of file; prepareDatabase
     * clears it before each table's file is opened and leaves its row loop once it is set.
     */
    public static boolean updateLinesEof;
    /**
     * Chooses where prepareDatabase reads table rows from: when true, the updatelines.txt file;
     * otherwise, the reply string filled by requestTableUpdate. Being static, it applies to every
     * instance at once.
     */
    public static boolean useUpdateLines;

    /**
     * Stream over updatelines.txt, opened by prepareDatabase once per table and consumed by
     * readUpdateValue and readUpdateLine; many paths close it and ignore any error from closing.
     */
    private DataInputStream updateLinesStream;
    /**
     * Handle of the most recently opened database; reassigned by each requestFile and
     * requestFileList call and closed by isConnected.
     */
    SQLiteDatabase updateLinesDatabase = null;

    public DatabaseReplicator() {
        super();

        // The SQLCipher native libraries must be loaded before any openDatabase call in this class
        // can work.
        SQLiteDatabase.loadLibs(AppMain.context);
    }

    @Override
    public boolean isConnected() {
        if (updateLinesDatabase != null && updateLinesDatabase.isOpen()) {
            updateLinesDatabase.close();
        }

        return true;
    }

    /**
     * Reads bytes up to the next 0x1 byte and decodes them as UTF-8; if that text splits on
     * character 30 into more than one piece, the second piece is returned, so "X<30>FULL" yields
     * "FULL". At end of file with nothing buffered it returns "EMPTY". At end of file with
     * leftover text, or on any other error, it returns null, closing the stream. prepareDatabase
     * uses it to read the table action.
     */
    public String readUpdateValue () {

        byte b;
        String value;
        byte[] buffer = new byte[32000];
        int count = 0;

        try {
            try {
                while (true) {
                    b = updateLinesStream.readByte();

                    // The 0x1 byte ends the value and is not stored in the buffer.
                    if ((char) b == (char) 0x1) {
                        value = new String(buffer, 0, count, "UTF-8");

                        String[] parts = StringUtils.splitByChar(value, (char) 30);

                        if (parts.length > 1 && parts[1] != null) {
                            value = parts[1];
                        }

                        return value;
                    }

                    buffer[count] = b;
                    count++;
                }

            } catch (EOFException ex) {

                // At end of file the stream is closed here; a failure to close is ignored since
                // the result does not depend on it.
                try {
                    updateLinesStream.close();
                } catch (Exception e) {
                }

                value = new String(buffer, 0, count, "UTF-8");

                // Only an empty remainder counts as an empty table; any leftover text falls
                // through to the null return below.
                if (StringUtils.isEmpty(value)) {
                    return "EMPTY";
                }
            }

            return null;

        } catch (Exception ex) {

            try {
                updateLinesStream.close();
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Returns the UTF-8 text up to the next 0x1 byte, without the delimiter. At end of file it
     * closes the stream, removes a trailing "~E" from what was buffered and returns the rest, so
     * leftover "abc~E" gives "abc". It also sets updateLinesEof so the caller applies this last
     * line and then stops. On any other error it logs and returns null.
     */
    public String readUpdateLine () {

        byte b;
        String value = null;
        byte[] buffer = new byte[32000];
        int count = 0;

        try {
            try {
                while (true) {
                    b = updateLinesStream.readByte();

                    if ((char) b == (char) 0x1) {
                        value = new String(buffer, 0, count, "UTF-8");

                        return value;
                    }

                    buffer[count] = b;
                    count++;
                }

            } catch (EOFException ex) {

                try {
                    updateLinesStream.close();
                } catch (Exception e) {
                }

                value = new String(buffer, 0, count, "UTF-8");

                // The two characters are removed only when they end the final chunk read before
                // end of file.
                if (value.endsWith("~E")) {
                    value = value.substring(0, value.length() - 2);
                }

                // The flag is set after the value is built, so the last line is still returned to
                // the caller before its loop breaks.
                updateLinesEof = true;
            }

            return value;

        } catch (Exception ex) {

            Services.fileOptions.logError(3, "UpdateLines getUpdateLine() file exception" + ex.getMessage(), null);

            try {
                updateLinesStream.close();
            } catch (Exception e) {

            }

            return null;
        }
    }

    /**
     * Closes the update-lines stream and swallows any exception; used on the early returns of
     * prepareDatabase's file-reading branch.
     */
    private void closeUpdateLinesStream() {
        try {
            updateLinesStream.close();
        } catch (Exception e) {
        }
    }

    @Override
    public ColumnReader[] requestFileList (String environmentKey, String select, String[] where, StringHolder status, String dataVersionString) {

        ClientSession appRepo = Services.fileOptions.getAppState();

        String path;
        CursorWrapper cursorWrapper;
        String sqlStatement = "";

        Cursor cursor = null;
        Cursor cursorDataVer = null;

        CursorWrapper[] cursorWrappers = new CursorWrapper[2];

        // Callers write parameters as '@'; SQLite expects '?', so "a=@" becomes "a=?".
        sqlStatement = select.replace('@', '?');

        try {

            // get database path
            path = StringUtils.joinPath(FileStorage.getLocationDir(StorageLocation.DATABASE, appRepo), buildDbName(environmentKey));

            // make sure database exists
            File databaseFile = new File(path);

            // Checked first so a database that was never replicated gets a clear message instead
            // of SQLite creating an empty file.
            if (!databaseFile.exists()) {
                status.value = "Local DataBase Does not exist. Please replicate DB";

                return null;
            }

            // get key
            String password = CryptoHelper.decryptString(appRepo.localDbInfo.getPassword(environmentKey), CryptoHelper.getSecretKey());

            // open database
            try {
                // If opening with the key raises an SQLite error, encryptDatabase is called for
                // the environment and the open is tried once more; a second failure reaches the
                // outer catch. Any other exception is reported as a missing database.
                updateLinesDatabase = SQLiteDatabase.openDatabase(path, password, null, 0);
            } catch (SQLiteException ex) {

                encryptDatabase(environmentKey);

                updateLinesDatabase = SQLiteDatabase.openDatabase(path, password, null, 0);
            } catch (Exception ex) {
                status.value = "Local DataBase Does not exist. Please replicate DB";
                return null;
            }

            // run sequel
            cursor = updateLinesDatabase.rawQuery(sqlStatement, where);

            // get getDataVerString
            cursorDataVer = updateLinesDatabase.rawQuery("select sql from sqlite_master where name = ?;", new String[]{String.valueOf(dataVersionString)});

            // put cursor in cursorWrapper
            cursorWrapper = new CursorWrapper(cursor);
            cursorWrappers[0] = cursorWrapper;

            cursorWrapper = new CursorWrapper(cursorDataVer);
            cursorWrappers[1] = cursorWrapper;

        } catch (Exception e) {
            status.value = e.getMessage();
            cursorWrappers = null;
        }

        return cursorWrappers;

    }

    @Override
    public int requestFile (String environmentKey, String select, String[] where, StringHolder status) {

        ClientSession appRepo = Services.fileOptions.getAppState();
        String path;

        SQLiteStatement stmt;

        String sql = select;
        String sqlStatement = "";
        String[] parts;
        int recordsAffected = -1;

        // get path
        try {
            // get database path
            path = StringUtils.joinPath(FileStorage.getLocationDir(StorageLocation.DATABASE, appRepo), buildDbName(environmentKey));

            // make sure database exists
            File databaseFile = new File(path);

            if (!databaseFile.exists()) {
                status.value = "Local DataBase Does not exist. Please replicate DB";

                return -1;
            }

            // get key
            String password = CryptoHelper.decryptString(appRepo.localDbInfo.getPassword(environmentKey), CryptoHelper.getSecretKey());

            // open database
            try {
                updateLinesDatabase = SQLiteDatabase.openDatabase(path, password, null, 0);
            } catch (SQLiteException ex) {

                encryptDatabase(environmentKey);

                updateLinesDatabase = SQLiteDatabase.openDatabase(path, password, null, 0);
            } catch (Exception ex) {
                status.value = "Local DataBase Does not exist. Please replicate DB";

                return -1;
            }

        } catch (Exception e) {

            status.value = e.getMessage();

            return -1;
        }

        // replace characters
        sql = sql.replace('@', '?');
        // Runs after the '@' replacement, so a marker written as '@' inside quotes is also bound
        // as a parameter instead of being kept as literal text.
        sql = sql.replace("'?'", "?");
        sql = sql.trim();

        // count the parameter markers of the where clause
        int paramCount = 0;

        // Every '?' counts, including any inside string literals; where must hold at least this
        // many values, and a null where is only usable when the count is zero.
        for (int i = 0; i < sql.length(); i++) {
            if (sql.charAt(i) == '?') {
                paramCount++;
            }
        }

        sqlStatement = sql;

        // prepare and execute the statement
        try {

            stmt = updateLinesDatabase.compileStatement(sqlStatement);

            // bind the parameter values as text
            for (int i = 0; i < paramCount; i++) {
                stmt.bindString(i + 1, where[i]);
            }

            // The INSERT test looks at the original, untrimmed text in upper case, not at the
            // rewritten sql.
            if (select.toUpperCase().startsWith("INSERT")) {

                recordsAffected = 1;

                long result = stmt.executeInsert();

                // for compatibility with previous return value if it's not a success set to affect zero records
                if (result == -1) {
                    recordsAffected = 0;
                }

            } else {
                recordsAffected = stmt.executeUpdateDelete();
            }

        } catch (Exception e) {
            //error running statement
            recordsAffected = -1;
            status.value = e.getMessage();

        } finally {

            // Runs on success and on failure, so the database opened above is always released
            // before returning.
            isConnected(); //close the database

        }

        return recordsAffected;
    }

    @Override
    public String prepareDatabase (boolean integrityCheckNeeded, String env, LongHolder rtn) {

        int num_chars = 0;
        String tempUtilStr = new String();
        String result = "";
        Hashtable tables = new Hashtable();

        rtn.value = 0;

        ClientSession appRepo = AppMain.appRepository;

        Date startTime = new Date();
        Date currentTime;

        // One timestamp taken at the start is both sent as the upper bound of every table request
        // and stored afterwards as each table's new sync value.
        String dataPullDateTime = Services.dateFormatter.formatUtcWith(startTime, "yyyyMMddHHmmss");

        //get device info
        String[] strArray = new String[5];
        strArray[0] = appRepo.getCurrentUser().getUserField1();
        strArray[1] = appRepo.getCurrentUser().getUserField2();
        strArray[2] = appRepo.getCurrentUser().getUserField3();
        strArray[3] = appRepo.getCurrentUser().getUserField4();
        strArray[4] = appRepo.getCurrentUser().getUserField5();

        // If user has a full database pull requested perform a full replication
        if (integrityCheckNeeded) {

            appRepo.tracer.traceFormatted(SessionTracer.TraceCategory.SQL, "Performing full database replication for user %s in environment %s.", appRepo.getCurrentUser().getUserId(), env);

            return pullFullDB(dataPullDateTime, strArray, env, rtn);
        }

        // check to see if the local database already exists
        File file = new File(FileStorage.getFullPath(appRepo, buildDbName(env), StorageLocation.DATABASE));

        // if local database does not exist perform full pull
        if (!file.exists()) {

            appRepo.tracer.traceFormatted(SessionTracer.TraceCategory.SQL, "Performing full database replication for user %s in environment %s.", appRepo.getCurrentUser().getUserId(), env);

            Services.logger.endProgress();
            Services.logger.deleteFile(Messages.getString("PerformFullRep"));

            return pullFullDB(dataPullDateTime, strArray, env, rtn);
        }

        // get existing table list
        String request_table = appRepo.localDbInfo.formatTableVersions(env);

        //try to get database update instructions
        StringHolder statement = new StringHolder();
        ArrayList<String> serverStatus = new ArrayList();
        StringHolder error = new StringHolder();

        List updatedFullTextTables = new ArrayList();

        appRepo.tracer.traceFormatted(SessionTracer.TraceCategory.SQL, "Performing database update for user %s in environment %s.", appRepo.getCurrentUser().getUserId(), env);

        ServerStatus response_status = appRepo.client.requestDatabaseSync(request_table, env, strArray, statement, serverStatus);

        // DeviceDbNotLicensed returns only the status description; any other non-OK status returns
        // the instructions-failure text with the status description in parentheses.
        if (response_status == ServerStatus.DeviceDbNotLicensed) {
            result = describeStatus(response_status.ordinal());
            Services.fileOptions.logError(3, "Duplicate user", null);
            Services.logger.endProgress();
            return result;
        } else if (response_status != ServerStatus.OK) {
            result = Messages.getString("LocalDB_CantGetDBUpdateIns");
            result = StringUtils.format("{0} ({1})", new String[]{result, describeStatus(response_status.ordinal())});
            Services.logger.endProgress();
            return result;
        }

        int i;
        int stParts;
        String tempSt;
        // The reply length is counted toward the downloaded total in rtn.
        rtn.value = rtn.value + statement.value.length();

        //handle the response
        String[] parts = StringUtils.splitByChar(statement.value, (char) 0x1);

        // ------------------
        // full pull required
        // ------------------
        if (parts[0].equals("FU")) {

            appRepo.tracer.traceIf(SessionTracer.TraceCategory.SQL, "-- Server directed change to full database replication.");

            return pullFullDB(dataPullDateTime, strArray, env, rtn);
        }

        // expand requested tables
        String[] arTables = StringUtils.splitByChar(request_table, ',');

        for (i = 0; i < arTables.length; i++) {
            tempSt = arTables[i];

            stParts = tempSt.indexOf(' ');

            if (stParts == -1) {
                tables.put(tempSt, 0);
            } else {
                tables.put(tempSt.substring(0, stParts), Integer.valueOf(tempSt.substring(stParts + 1)));
            }
        }

        // ----------------------
        // schema update commands
        // ----------------------
        if (parts[0].equals("DB")) {

            try {
                Services.logger.setProgressStep(Services.logger.getProgress(), 40);

                tempUtilStr = "";
                int tempUtilInt;
                num_chars = parts.length;
                // Instructions start at part 1 because part 0 is the command; progress is the
                // share of parts reached, so part 5 of 20 shows 25.
                for (i = 1; i < num_chars; i++) {

                    //update progress
                    tempUtilInt = (int)(((double)(i) / (double)(num_chars)) * 100);
                    Services.logger.setProgress(tempUtilInt);

                    // Each instruction splits on 0x1D: the first field is a command or a "name
                    // version" header, and the rest are SQL statements for that object.
                    String[] sa = StringUtils.splitByChar(parts[i], (char) 0x1D);

                    // DROP TABLE: drop it and remove it from the table list
                    if (sa[0].startsWith("DROP TABLE")) {
                        // IF EXISTS keeps the drop from failing when the table is already gone; a
                        // failure still ends the whole update with the error text.
                        if (requestFile(env, sa[0].replace("DROP TABLE", "DROP TABLE IF EXISTS"),null, error)== -1) {
                            appRepo.tracer.traceFormatted(SessionTracer.TraceCategory.SQL, "-- Update command [%s] failed. Reason: %s", sa[0], error.value);
                            Services.logger.endProgress();
                            return error.value;

                        } else {

                            // Offset 11 is the length of "DROP TABLE ", so "DROP TABLE ORDERS;"
                            // yields "ORDERS;" and the trailing ';' is trimmed; the table's sync
                            // rules are removed too.
                            int x = sa[0].indexOf(' ', 11);

                            if (x == -1) {

                                tempUtilStr = sa[0].substring(11);

                            } else {

                                tempUtilStr = sa[0].substring(11, x);

                            }

                            String tempst = StringUtils.trimTrailing(tempUtilStr, ';');

                            if (tables.containsKey(tempst)) {

                                tables.remove(tempst);
                            }

                            appRepo.localDbInfo.removeSyncRules(env, tempst);
                        }

                        // DROP VIEW: drop it and remove it from the table list
                    } else if (sa[0].startsWith("DROP VIEW")) {
                        if (requestFile(env, sa[0].replace("DROP VIEW", "DROP VIEW IF EXISTS"),null, error)== -1) {
                            appRepo.tracer.traceFormatted(SessionTracer.TraceCategory.SQL, "-- Update command [%s] failed. Reason: %s", sa[0], error.value);
                            Services.logger.endProgress();
                            return error.value;
                        } else {

                            // Offset 10 is the length of "DROP VIEW "; the name gets the "_"
                            // prefix so it matches how views are keyed in the tables map.
                            int x = sa[0].indexOf(' ', 10);

                            if (x == -1) {

                                tempUtilStr = sa[0].substring(10);

                            } else {

                                tempUtilStr = sa[0].substring(10, x);

                            }

                            String tempst = "_" + StringUtils.trimTrailing(tempUtilStr, ';');

                            if (tables.containsKey(tempst)) {

                                tables.remove(tempst);
                            }

                            appRepo.localDbInfo.removeSyncRules(env, tempst);
                        }

                    } else if (sa[0].startsWith("FT")) {
                        //add table to updated list
                        if (sa[1] != null) {
                            String[] ftTables = sa;

                            if (ftTables != null) {
                                for (int ii = 1; ii < ftTables.length; ii++) {
                                    updatedFullTextTables.add(ftTables[ii]);
                                }
                            }
                        }
                    } else {

                        // A header "NAME 7" gives name NAME and version 7; with no space the
                        // version is 0.
                        tempUtilInt = 0;
                        stParts = sa[0].indexOf(' ');

                        if (stParts == -1) {
                            tempUtilStr = sa[0];
                        } else {
                            tempUtilStr = sa[0].substring(0, stParts);
                            tempUtilInt = Integer.valueOf(sa[0].substring(stParts + 1));
                        }

                        //handle sqlite statements
                        for (int ii = 1; ii < sa.length; ii++) {

                            // An empty statement field only records the version for a table that
                            // is already listed, so a version can change without any SQL.
                            if (StringUtils.isEmpty(sa[ii])) {
                                if (tables.containsKey(tempUtilStr)) {
                                    tables.put(tempUtilStr, tempUtilInt);
                                }
                                continue;
                            }

                            //get the specified statement
                            String sql = sa[ii];

                            //check if this a statement that needs "if not exists" clause added
                            if (sa[ii].startsWith("CREATE TABLE")) {

                                sql = sa[ii].replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS");
                            }
                            if (sa[ii].startsWith("CREATE VIEW")) {

                                sql = sa[ii].replace("CREATE VIEW", "CREATE VIEW IF NOT EXISTS");
                            }

                            //------------------------
                            //execute the statement
                            //------------------------
                            if (requestFile(env, sql, null, error) == -1) {

                                // Line breaks are flattened so the trace entry and the returned
                                // message stay on one line.
                                error.value = error.value.replace("\r", "");
                                error.value = error.value.replace("\n", " - ");
                                appRepo.tracer.traceFormatted(SessionTracer.TraceCategory.SQL, "-- Error executing command [%s] - %s.", sa[ii], error.value);
                                Services.logger.endProgress();
                                return error.value;
                            }

                            // A newly created table is added to the map; for a view the key first
                            // gets the "_" prefix, and since tempUtilStr is changed in place,
                            // later statements in the same instruction use the prefixed name.
                            if (sa[ii].startsWith("CREATE TABLE")) {

                                if (!tables.containsKey(tempUtilStr)) {
                                    tables.put(tempUtilStr, tempUtilInt);
                                }

                            } else if (sa[ii].startsWith("CREATE VIEW")) {

                                tempUtilStr = "_" + tempUtilStr;

                                if (!tables.containsKey(tempUtilStr)) {
                                    tables.put(tempUtilStr, tempUtilInt);
                                }
                            }

                            // update the version of an already listed table
                            if (tables.containsKey(tempUtilStr)) {
                                tables.put(tempUtilStr, tempUtilInt);
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                // An exception ends the update with its message; the finally block below still
                // saves the table list.
                Services.logger.endProgress();
                return ex.getMessage();

            } finally {

                //save the table list
                Enumeration e = tables.keys();
                tempUtilStr = "";

                while (e.hasMoreElements()) {
                    String tempst = (String) e.nextElement();
                    String ver = Integer.toString(((Integer) tables.get(tempst)).intValue());

                    if (tempUtilStr.length() > 0) {
                        tempUtilStr += ",";
                    }
                    tempUtilStr += tempst + " " + ver;
                }

                appRepo.localDbInfo.setTableVersions(env, tempUtilStr);
            }
        }

        //check which tables need to be updated
        String tableName;
        int tempint = 0;
        int rowsFound = 0;

        // The map holds the tables from request_table plus any "DB" changes, so rows are requested
        // even when no schema instructions came back.
        Enumeration keys = tables.keys();

        String lastUpdate = "";

        //update progress
        rowsFound = tables.size();
        int index = 0;
        Services.logger.setProgressStep(Services.logger.getProgress(), 45);

        while (keys.hasMoreElements()) {

            //update progress
            index++;
            tempint = (int)(((double)index / (double)rowsFound) * 100);
            Services.logger.setProgress(tempint);

            tableName = (String) keys.nextElement();

            // Skip tables with an '_' prefix; these are views.
            if (tableName.startsWith("_")) {
                continue;
            }

            //find out what is the last time this table was updated
            lastUpdate = appRepo.localDbInfo.getSyncValue(env, tableName, appRepo.getCurrentUser().getUserId());

            if (StringUtils.isEmpty(lastUpdate)) {

                currentTime = DateUtils.minDate();
                lastUpdate = Services.dateFormatter.formatUtcWith(currentTime, "yyyyMMddHHmmss");
            }

            // Only tables named by an FT instruction ask for their full-text indices to be
            // refreshed.
            boolean refreshFullText = updatedFullTextTables.contains(tableName); //check if table required its full text indices refreshed

            // The reply text lands in statement; in file mode the rows are read from
            // updatelines.txt instead.
            ServerStatus status = appRepo.client.requestTableUpdate(tableName, env, lastUpdate, dataPullDateTime, refreshFullText, strArray, statement, serverStatus);

            if (status == ServerStatus.OK) {

                // Header positions of non-key and key columns; they order the UPDATE arguments as
                // SET values first and key values after, matching the '@' markers in sSet followed
                // by those in sWhere.
                List<Integer> columnList = new ArrayList<Integer>();
                List<Integer> pkColumnList = new ArrayList<Integer>();

                if (useUpdateLines) {

                    try {

                        // The file's size in bytes is added to rtn before the file is opened.
                        File updateLineFile = AppMain.context.getFileStreamPath("updatelines.txt");

                        if (updateLineFile.exists()) {
                            rtn.value += updateLineFile.length();
                        }

                        updateLinesStream = new DataInputStream(AppMain.context.openFileInput("updatelines.txt"));

                        // reset EOF flag
                        updateLinesEof = false;

                    } catch (FileNotFoundException ex) {

                        try {
                            updateLinesStream.close();
                        } catch (Exception exc) {
                        }

                        Services.logger.endProgress();

                        return Messages.getString("LocalDB_ExecFailure");
                    }

                    String tableAction = "";

                    String[] arValues = null;
                    String[] arColumns = null;
                    String[] updateArgs = null;
                    String sWhere = "";
                    String sSet = "";
                    String sColumns = "";
                    String sParmId = "@";

                    // The first value is the table action: "EMPTY" means no rows and leaves the
                    // table untouched, "FULL" deletes all rows first, "PARTIAL" keeps them, and
                    // anything else fails.
                    tableAction = readUpdateValue();

                    if (tableAction == null) {
                        Services.logger.endProgress();
                        return Messages.getString("LocalDB_ExecFailure");
                    }

                    if (!tableAction.equals("EMPTY")) {

                        String s = null;

                        if (tableAction.equals("FULL")) {

                            if (requestFile(env, String.format("DELETE FROM %s", tableName), null, error) == -1) {
                                closeUpdateLinesStream();
                                Services.logger.endProgress();
                                return String.format("Unable to clear records from table '%s'.", tableName);
                            }

                        } else if (!tableAction.equals("PARTIAL")) {

                            closeUpdateLinesStream();
                            Services.logger.endProgress();
                            return String.format("Unrecognized table update command '%s' for table %s.", tableAction, tableName);
                        }

                        // The next line is the column header, split on the protocol delimiter;
                        // names ending in ":PK" lose that suffix and become key columns.
                        if ((s = readUpdateLine()) == null) {
                            Services.logger.endProgress();
                            return Messages.getString("LocalDB_ExecFailure");
                        }

                        arColumns = StringUtils.splitByChar(s, ProtocolUtil.getDelimiter());

                        updateArgs = new String[arColumns.length];

                        sColumns = "";

                        // For columns ID:PK, NAME and QTY this builds sColumns "ID,NAME,QTY",
                        // sParmId "@,@,@", sSet "NAME=@, QTY=@" and sWhere "ID=@", with
                        // pkColumnList [0] and columnList [1, 2].
                        for (int i2 = 0; i2 < arColumns.length; i2++) {

                            if (i2 > 0) {
                                sParmId += ",@";
                                sColumns += ",";
                            }

                            if (arColumns[i2].endsWith(":PK")) {
                                arColumns[i2] = arColumns[i2].substring(0, arColumns[i2].length() - 3);

                                if (sWhere.length() > 0) {
                                    sWhere += " AND ";
                                }

                                sWhere += arColumns[i2] + "=@";

                                pkColumnList.add(i2);

                            } else {

                                if (sSet.length() > 0) {
                                    sSet += ", ";
                                }

                                sSet += arColumns[i2] + "=@";

                                columnList.add(i2);
                            }

                            sColumns += arColumns[i2];
                        }

                        //build the statement
                        String sql = String.format("INSERT INTO %s (%s) VALUES (%s)", tableName, sColumns, sParmId);

                        while (true) {

                            try {

                                // Read the next line
                                if ((s = readUpdateLine()) == null) {
                                    Services.logger.endProgress();
                                    return Messages.getString("LocalDB_ExecFailure");
                                }

                                // A line shorter than two characters marks the end of the rows and
                                // closes the stream.
                                if (s.length() < 2) {
                                    closeUpdateLinesStream();
                                    break;
                                }

                                // The last character of a row is its closing delimiter and is
                                // dropped before the values are split.
                                s = s.substring(0, s.length() - 1);

                                arValues = StringUtils.splitByChar(s, ProtocolUtil.getDelimiter());

                                // if received values cover all fields then parse, otherwise fail
                                if (arValues.length >= arColumns.length) {

                                    // When the insert fails and the table has key columns, the row
                                    // is applied as an UPDATE by its keys; a failed insert on a
                                    // table without key columns is skipped. Only a failed update
                                    // ends the run.
                                    if ((requestFile(env, sql, arValues, error) == -1) && pkColumnList.size() > 0) {

                                        tempint = 0;

                                        for (int i2 = 0; i2 < columnList.size(); i2++) {
                                            updateArgs[tempint++] = arValues[columnList.get(i2)];
                                        }

                                        for (int i2 = 0; i2 < pkColumnList.size(); i2++) {
                                            updateArgs[tempint++] = arValues[pkColumnList.get(i2)];
                                        }

                                        String updateCommand = String.format("UPDATE %s SET %s WHERE %s", tableName, sSet, sWhere);

                                        if (requestFile(env, updateCommand, updateArgs, error) == -1) {

                                            appRepo.tracer.traceFormatted(SessionTracer.TraceCategory.SQL, "-- Update command [%s] failed. Reason: %s", updateCommand, error.value);
                                            Services.logger.endProgress();
                                            return error.value;
                                        }
                                    }
                                } else {

                                    // close the update lines stream
                                    if (updateLinesStream != null) {
                                        try {
                                            updateLinesStream.close();
                                        } catch (Exception e) {
                                        }
                                    }

                                    Services.logger.endProgress();
                                    return StringUtils.formatString(Messages.getString("LocalDB_ExecFailure"), tableName);
                                }
                            } catch (Exception e) {

                                // Any exception while reading or applying a row is logged, closes
                                // the stream and returns its message.
                                Services.fileOptions.logError(3, "UpdateLines try catch() file exception" + e.getMessage(), e);

                                try {
                                    updateLinesStream.close();
                                } catch (Exception excep) {
                                }

                                return e.getMessage();
                            }

                            // readUpdateLine sets this at end of file after handing back the last
                            // line, so that line has already been applied here.
                            if (updateLinesEof) {
                                break;
                            }

                        } // end while

                    }
                } else {

                    String[] arValues;
                    String[] arColumns;
                    String[] updateArgs;
                    String sWhere = "";
                    String sSet = "";
                    String sColumns = "";
                    String sParmId = "@";
                    String s;

                    // Non-file mode: part 0 of the reply is the action, part 1 the column header
                    // and parts 2 onward one row each. A reply with fewer than two parts changes
                    // nothing, but the sync time is still stored.
                    rtn.value = rtn.value + statement.value.length();

                    //handle the response
                    parts = StringUtils.splitByChar(statement.value, (char) 0x1);

                    if (parts.length > 1) {

                        //check for the table update command
                        if (parts[0].equals("FULL")) {

                            //wipe out the table contents
                            if (requestFile(env, String.format("DELETE FROM %s", tableName), null, error) == -1) {

                                Services.logger.endProgress();
                                return String.format("Unable to clear records from table '%s'.", tableName);
                            }

                        } else if (!parts[0].equals("PARTIAL")) {

                            Services.logger.endProgress();
                            return String.format("Unrecognized table update command '%s' for table %s.", parts[0], tableName);
                        }

                        arColumns = StringUtils.splitByChar(parts[1], ProtocolUtil.getDelimiter());

                        updateArgs = new String[arColumns.length];

                        sColumns = "";

                        for (i = 0; i < arColumns.length; i++) {
                            if (i > 0) {
                                sParmId += ",@";
                                sColumns += ",";
                            }

                            if (arColumns[i].endsWith(":PK")) {

                                arColumns[i] = arColumns[i].substring(0, arColumns[i].length() - 3);

                                if (sWhere.length() > 0) {
                                    sWhere += " AND ";
                                }

                                sWhere += arColumns[i] + "=@";
                                pkColumnList.add(i);
                            } else {

                                if (sSet.length() > 0) {
                                    sSet += ", ";
                                }

                                sSet += arColumns[i] + "=@";

                                columnList.add(i);
                            }

                            sColumns += arColumns[i];
                        }

                        //build the statement
                        String sql = String.format("INSERT INTO %s (%s) VALUES (%s)", tableName, sColumns, sParmId);

                        //handle all other parts on individual lines
                        for (i = 2; i < parts.length; i++) {

                            try {
                                s = new String(parts[i]);
                                // Each row ends with a delimiter, dropped here before splitting;
                                // an empty part makes substring throw, which the catch below turns
                                // into the returned message.
                                s = s.substring(0, s.length() - 1); // Exclude last delimiter

                                arValues = StringUtils.splitByChar(s, ProtocolUtil.getDelimiter());

                                if (arValues.length >= arColumns.length) {

                                    if ((requestFile(env, sql, arValues, error) == -1) && (pkColumnList.size() > 0)) {
                                        tempint = 0;
                                        for (int i2 = 0; i2 < columnList.size(); i2++) {
                                            updateArgs[tempint++] = arValues[columnList.get(i2)];
                                        }
                                        for (int i2 = 0; i2
                                                < pkColumnList.size(); i2++) {
                                            updateArgs[tempint++] = arValues[pkColumnList.get(i2)];
                                        }

                                        String updateCommand = String.format("UPDATE %s SET %s WHERE %s", tableName, sSet, sWhere);
                                        if (requestFile(env, updateCommand, updateArgs, error) == -1) {

                                            appRepo.tracer.traceFormatted(SessionTracer.TraceCategory.SQL, "-- Update command [%s] failed. Reason: %s", updateCommand, error.value);
                                            Services.logger.endProgress();
                                            return error.value;
                                        }
                                    }
                                } else {
                                    if (updateLinesStream != null) {
                                        try {
                                            updateLinesStream.close();
                                        } catch (Exception exc) {
                                        }
                                    }
                                    Services.logger.endProgress();
                                    return StringUtils.formatString(Messages.getString("LocalDB_ExecFailure"), tableName);
                                }
                            } catch (Exception e) {
                                try {
                                    updateLinesStream.close();
                                } catch (Exception exc) {
                                }

                                Services.fileOptions.logError(3, e.getMessage() + "...." + parts[i], null);

                                return e.getMessage();
                            }
                        }
                    }
                }

                //update the last download date/time
                appRepo.localDbInfo.putSyncRule(env, tableName, appRepo.getCurrentUser().getUserId(), dataPullDateTime);

            } else if (status == ServerStatus.ErrorReply) {

                // nothing to do for an error reply; continue with the next table
            } else if (status == ServerStatus.OutOfMemory) {

                // Out of memory is the only non-OK table status that stops the run; any other
                // status is skipped, leaving that table's sync time unchanged.
                Services.fileOptions.logError(3, "Bad table update message + Out of memory exception", null);

                result = describeStatus(status.ordinal());

                if (result.equals("")) {
                    result = "Error replicating data";
                }

                return result;
            }

        }

        try {
            // Closes any stream left from the last table; errors, including no stream ever having
            // been opened, are ignored.
            updateLinesStream.close();
        } catch (Exception ex) {

        }

        // refresh the database info before downloading files
        appRepo.localDbInfo.save(appRepo);

        appRepo.sendPendingRecords();

        // download files
       int iFileTransferStatus = downloadFiles(env, rtn);

       if (iFileTransferStatus != ServerStatus.OK.ordinal()) {
            appRepo.logEntry(describeStatus(iFileTransferStatus), Messages.getString("ProgramName"));
       }

        //update progress
        Services.logger.endProgress();

        //return results
        return "";

    }

}
