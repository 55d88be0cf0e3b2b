/*
 * Fills a record set with fixed-width records, each prefixed by a status character. When a table
 * name or where clause was configured, the records come from a SELECT against the local database;
 * otherwise they are downloaded from the server. load reads the definition lines into fields.
 * render checks those fields against the application definition and compiles the substitution
 * formulas into substitutionResults, which execute later calculates, so render has to run first.
 * execute picks the status character and the substitution values, then hands off to executeSql or
 * executeRemote. Each path stores an optional row count and sets the session token to the next,
 * no-data or error connector.
 */
package app.flow.step;

import android.util.Log;

import app.cache.list.SessionTracer;
import app.cache.list.TableDef;
import app.comm.status.ServerStatus;
import app.comm.status.StatusMessages;
import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.marker.Messages;
import app.session.ColumnReader;
import app.util.ItemHolder;
import app.util.IntHolder;
import app.util.LongHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;
import app.util.Stopwatch;

import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class DownloadCommand extends FlowItem {
    /**
     * When true, an ErrorReply from the server is also written to the session log under an
     * item-error header.
     */
    private boolean showItemErrors;
    /**
     * Text returned by getDetail. execute replaces it on each run, then appends the connector
     * targets, the status character and each substitution formula with its value.
     */
    private StringBuilder log = new StringBuilder();
    /**
     * Status-character formula object. render passes it to validateStatusChar, and execute
     * calculates it when statusCharacter is not a single literal character.
     */
    private ItemHolder statusFormula = new ItemHolder();
    /**
     * Record layout. After a successful load it is never null, because load falls back to new
     * ColumnSet(1) when no layout line was given.
     */
    public ColumnSet columns = null;
    /**
     * Handle of the variable that receives the row count. When empty, no count is stored.
     */
    private String countVariable = "";
    /**
     * Set by load when a where clause or table name is read. It selects the local SQL path in
     * execute and enables the placeholder count check in render.
     */
    private boolean hasSubstitution = false;
    /**
     * Substitution formula texts in definition order. Entry i supplies the value for the i-th
     * placeholder of the where clause.
     */
    private ArrayList<String> substitutions = new ArrayList<>();
    /**
     * Compiled forms of substitutions, rebuilt by render in the same order. execute calculates
     * entry i to get value i.
     */
    private ArrayList<FormulaParser> substitutionResults = new ArrayList<>();
    /**
     * Comma-separated sort list, where load has already turned semicolons into commas.
     */
    private String sortFields = "";
    private StringPair nextConnector = null;
    /**
     * Either one literal character written at the start of every record, or a formula that must
     * evaluate to one character at run time.
     */
    private String statusCharacter = "";
    private StringPair noDataConnector = null;
    private StringPair errorConnector = null;
    private String tableName = "";
    private String whereClause = "";
    /**
     * When true, execute skips the check that cancels the step for a reserved user with no active
     * host.
     */
    private boolean anonymous = false;

    public DownloadCommand(String itemId, String itemName) {
        super(itemId, itemName);
    }

    /**
     * Returns the layout's field list, or null while no layout is set.
     */
    private ArrayList<VariableValue> getColumns() {
        if (this.columns == null) {
            return null;
        }
        return this.columns.fields;
    }

    /**
     * Each target getter returns the connector's label, or an empty string when that connector was
     * not defined, which is what the validation and the token assignments then receive.
     */
    private String getNextTarget() {
        return this.nextConnector == null ? "" : this.nextConnector.label;
    }

    private String getNoDataTarget() {
        return this.noDataConnector == null ? "" : this.noDataConnector.label;
    }

    private String getErrorTarget() {
        return this.errorConnector == null ? "" : this.errorConnector.label;
    }

    /**
     * Reads each line as a key and a value, split at the first occurrence of character code 58,
     * with the key lower-cased. Lines with unknown keys are ignored. Returns false only when a
     * layout line yields no column set; otherwise it returns true.
     */
    @Override // app.flow.step.FlowItem
    public boolean load(ClientSession session, ArrayList<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int pos = line.indexOf(58);
            // pos >= 1 demands a non-empty key, and the second test demands a non-empty value, so
            // lines failing either are skipped silently.
            if (pos >= 1 && pos != line.length() - 1) {
                String lineType = line.substring(0, pos).toLowerCase(Locale.US);
                String value = line.substring(pos + 1);
                if (lineType.equals("")) {
                    try {
                        this.columns = ColumnSet.parseLayout(session, value);
                    } catch (Exception e) {
                        // a layout that fails to parse leaves the columns unset
                    }
                    // Whether parseLayout threw or returned null, loading stops at once and
                    // reports failure, leaving the remaining lines unread.
                    if (this.columns == null) {
                        return false;
                    }
                } else if (lineType.equals("")) {
                    // For example, 'A;B' is stored as 'A,B', so render and the ORDER BY clause
                    // only see commas.
                    this.sortFields = StringUtils.replace(value, String.valueOf(';'), String.valueOf(','));
                } else if (lineType.equals("")) {
                    this.countVariable = value;
                } else if (lineType.equals("")) {
                    this.statusCharacter = AppDefinition.unquote(value);
                } else if (lineType.equals("")) {
                    this.substitutions.add(AppDefinition.unquote(value));
                } else if (lineType.equals("next")) {
                    // Each connector line becomes a label/text pair, and its label is what the
                    // target getters return.
                    this.nextConnector = parseConnector(value, "NextConnector");
                } else if (lineType.equals("nodnext")) {
                    this.noDataConnector = parseConnector(value, "NoDataConnector");
                } else if (lineType.equals("errnext")) {
                    this.errorConnector = parseConnector(value, "OnErrorConnector");
                } else if (lineType.equals("")) {
                    this.whereClause = AppDefinition.unquote(value);
                    this.hasSubstitution = true;
                } else if (lineType.equals("")) {
                    this.tableName = AppDefinition.unquote(value);
                    this.hasSubstitution = true;
                } else if (lineType.equals("anon")) {
                    this.anonymous = AppDefinition.parseYesNo(value, false);
                } else if (lineType.equals("")) {
                    this.metricsEnabled = AppDefinition.parseYesNo(value, true);
                }
            }
        }
        // Without a layout line the step still loads, with a default column set, so later code can
        // read columns.fields.
        if (this.columns == null) {
            this.columns = new ColumnSet(1);
        }
        return true;
    }

    /**
     * Returns the log built by the latest execute, or an empty string before any run.
     */
    @Override // app.flow.step.FlowItem
    public String getDetail() {
        return this.log.toString();
    }

    /**
     * Always returns true; the checks that report definition errors are done in render.
     */
    @Override // app.flow.step.FlowItem
    public boolean validate(ClientSession session, ArrayList<String> lines) {
        return true;
    }

    /**
     * Returns the collected validation and formula error text, empty when nothing was found. As a
     * side effect it recompiles substitutionResults, which execute depends on.
     */
    @Override // app.flow.step.FlowItem
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        StringBuilder errors = new StringBuilder();
        ItemHolder result = new ItemHolder();
        IntHolder errorPos = new IntHolder();
        IntHolder errorLen = new IntHolder();
        // Each '@' in the where clause is a placeholder, so splitting on '@' must give one more
        // part than there are formulas. For example, 'a = @ AND b = @ OR c' splits into three
        // parts and needs exactly two formulas. Formulas given without any where clause are
        // reported as a count error too.
        if (this.hasSubstitution) {
            if (StringUtils.isEmpty(this.whereClause)) {
                if (this.substitutions.size() > 0) {
                    AppDefinition.appendValidationError(errors, context, location, getTypeName(), getName(), Messages.get("ValidErr_SubCountWrong"));
                }
            } else {
                String[] parts = StringUtils.splitByChar(this.whereClause, '@');
                if (parts.length != this.substitutions.size() + 1) {
                    AppDefinition.appendValidationError(errors, context, location, getTypeName(), getName(), Messages.get("ValidErr_SubCountWrong"));
                }
            }
        }
        // Cleared first so repeated render calls do not pile up entries, keeping the list
        // index-aligned with substitutions.
        this.substitutionResults.clear();
        for (int i = 0; i < this.substitutions.size(); i++) {
            // parseCore fills result, errorPos and errorLen; a non-zero return code is a parse
            // error whose position and length are reported with it.
            int returnCode = FormulaParser.parseCore(appDef, this.substitutions.get(i), null, result, errorPos, errorLen);
            if (returnCode != 0) {
                AppDefinition.appendFormulaError(errors, context, location, getTypeName(), getName(), Messages.get("FormulaSubstitution"), returnCode, this.substitutions.get(i), errorPos.value, errorLen.value);
            } else {
                int type = result.item.getResultType();
                // Each formula must yield the result type the message calls string. The formula
                // number in the message is one-based.
                if (type != 1) {
                    String[] parms = {Messages.get("FormulaSubstitution"), String.valueOf(i + 1), Messages.get("TypeString")};
                    AppDefinition.appendValidationError(errors, context, location, getTypeName(), getName(), StringUtils.format(Messages.get("ValidErr_SpecFormulaResWrongType"), parms));
                }
            }
            // Added whether or not an error was reported, so entry i still lines up with
            // substitution i.
            this.substitutionResults.add(result.item);
        }
        // Each sort item must name a configured column, and no column may be named twice.
        if (this.sortFields.length() > 0) {
            String[] sortItems = StringUtils.splitByChar(this.sortFields, ',');
            int sortItemCount = sortItems.length;
            ArrayList<VariableValue> columns = getColumns();
            // Per-column reference counts, indexed like the column list.
            int[] sortColumnCount = new int[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                sortColumnCount[i] = 0;
            }
            for (int i = 0; i < sortItemCount; i++) {
                // Each item is trimmed and cut at the first character code 32, then any qualifier
                // up to the last dot is dropped, so 'T.Name' is matched as 'Name'.
                sortItems[i] = sortItems[i].trim();
                int index = sortItems[i].indexOf(32);
                if (index > -1) {
                    sortItems[i] = sortItems[i].substring(0, index);
                }
                String fieldName = "";
                int lastIndex = StringUtils.lastIndexOfString(sortItems[i], ".");
                if (lastIndex == -1) {
                    fieldName = sortItems[i].trim();
                } else {
                    fieldName = sortItems[i].substring(lastIndex + 1).trim();
                }
                int colIndex = -1;
                // Matching is exact and case-sensitive against column.value, and there is no
                // break, so if two columns share a name the later index wins.
                for (int k = 0; k < columns.size(); k++) {
                    VariableValue column = columns.get(k);
                    if (column.value.equals(fieldName)) {
                        colIndex = k;
                    }
                }
                if (colIndex == -1) {
                    AppDefinition.appendValidationError(errors, context, location, getTypeName(), getName(), StringUtils.formatString(Messages.get("ValidErr_SortFieldNotExist"), fieldName));
                } else {
                    sortColumnCount[colIndex] = sortColumnCount[colIndex] + 1;
                    // Reported only when the count reaches exactly 2, so a field named three times
                    // gives one error, not two.
                    if (sortColumnCount[colIndex] == 2) {
                        AppDefinition.appendValidationError(errors, context, location, getTypeName(), getName(), StringUtils.formatString(Messages.get("ValidErr_SortFieldMultiRef"), fieldName));
                    }
                }
            }
        }
        // The count variable must exist and be a VariableItem with dataType 2; otherwise the
        // reported error says it is not a number or not a variable.
        if (!StringUtils.isEmpty(this.countVariable)) {
            FlowItem item = appDef.items.findByHandle(this.countVariable);
            if (item == null) {
                AppDefinition.appendValidationError(errors, context, location, getTypeName(), getName(), Messages.get("ValidErr_CountVarNotExist"));
            } else if (item instanceof VariableItem) {
                if (((VariableItem) item).dataType != 2) {
                    AppDefinition.appendValidationError(errors, context, location, getTypeName(), getName(), Messages.get("ValidErr_CountVarNotNumber"));
                }
            } else {
                String[] str = {"", ""};
                AppDefinition.appendValidationError(errors, context, location, getTypeName(), getName(), StringUtils.format(Messages.get("ValidErr_CountVarWrongItem"), str));
            }
        }
        // statusFormula passed here is the same object execute calculates when the status
        // character is not a single literal.
        AppDefinition.validateStatusChar(appDef, errors, context, location, getTypeName(), getName(), this.statusCharacter, Messages.get("FormulaStatusCharacter"), this.statusFormula, false);
        // All three connector targets are checked against the same subroutine number. An undefined
        // connector is passed as an empty target.
        AppDefinition.validateItemReference(appDef, errors, context, location, getTypeName(), getName(), getNextTarget(), Messages.get("NextItem_Next"), subroutine);
        AppDefinition.validateItemReference(appDef, errors, context, location, getTypeName(), getName(), getErrorTarget(), Messages.get("NextItem_Err"), subroutine);
        AppDefinition.validateItemReference(appDef, errors, context, location, getTypeName(), getName(), getNoDataTarget(), Messages.get("NextItem_NoData"), subroutine);
        return errors.toString();
    }

    /**
     * Returns true when the flow should continue at the token it set. Returns false after adding
     * an error line, or when the record set is open and empty(session) returns false. The finally
     * block writes elapsed time, bytes and rows even on early returns.
     */
    @Override // app.flow.step.FlowItem
    public boolean execute(ClientSession session, AppDefinition appDef) {
        boolean isEnabled = shouldLogMetric(appDef);
        Stopwatch watch = new Stopwatch(isEnabled);
        // These holders are filled by whichever path runs and read in finally, whatever values
        // they hold when the step stops.
        LongHolder byteCount = new LongHolder();
        IntHolder rowCount = new IntHolder();
        try {
            Services.fileOptions.logError(3, "Download--------------------------------------------------------- ", null);
            // Replaced on every run so getDetail reports only the latest one.
            this.log = new StringBuilder();
            this.log.append(String.format("OnErrorGoToID [%s];OnNoDataGoToID [%s];DeviceStatus Character [%s];", getErrorTarget(), getNoDataTarget(), this.statusCharacter));
            // With neither condition met, the step sets the error connector as its token and
            // returns true without touching the record set.
            if (!Services.fileOptions.hasVoiceCapability() && !this.hasSubstitution) {
                session.clientState.token = getErrorTarget();
                return true;
            }
            // The record set is looked up in the session properties under this step's label; a
            // missing entry stops the step with an error line.
            Object obj = session.clientState.properties.get(getLabel());
            if (obj == null) {
                String[] parms = {getTypeName(), getLabel()};
                session.addErrorLine(StringUtils.format(Messages.lookup(0, "CantGetRecSet"), parms));
                return false;
            }
            RecordSet recordSet = (RecordSet) obj;
            // An open record set for which empty(session) returns false makes the step return
            // false without a token change or an error line.
            if (recordSet.isOpen() && !recordSet.empty(session)) {
                return false;
            }
            // A non-anonymous step run by a reserved user with no active host records an
            // authentication error and moves to the error connector.
            if (!this.anonymous && session.isReservedUser() && !session.isHostActive()) {
                session.clientState.setError(ErrorCode.AuthenticationFailed, Messages.get("AuthenticationCanceledError"));
                session.clientState.token = getErrorTarget();
                return true;
            }
            // Progress reporting is reset before either path starts updating it.
            Services.logger.setProgressVisible(false);
            Services.logger.setProgressStep(0, 95);
            Services.logger.setProgress(0);
            Services.logger.resetProgress();
            PageHolder result = new PageHolder();
            String[] substitutionValues = new String[this.substitutions.size()];
            char statusChar;
            // A literal one-character setting is used as is. Otherwise the formula result must be
            // exactly one character and not '*', so 'A' passes while 'AB' or '*' stops the step
            // with an error line.
            if (this.statusCharacter.length() == 1) {
                statusChar = this.statusCharacter.charAt(0);
            } else {
                if (this.statusFormula.item.calculate(session, result) != 0) {
                    session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), Messages.lookup(0, "FormulaStatusCharacter")));
                    return false;
                }
                if (result.page.text.length() != 1) {
                    session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "ValidErr_StatusCharBadData"), Messages.lookup(0, "FormulaStatusCharacter")));
                    return false;
                }
                if (result.page.text.charAt(0) == '*') {
                    session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "ValidErr_StatusCharAllStatus"), Messages.lookup(0, "FormulaStatusCharacter")));
                    return false;
                }
                statusChar = result.page.text.charAt(0);
            }
            // Trace lines are kept only while SQL tracing is on; executeSql checks the array for
            // null before using it.
            String[] logLines = null;
            if (session.tracer.isTypeEnabled(SessionTracer.TraceCategory.SQL)) {
                logLines = new String[this.substitutions.size()];
            }
            for (int i = 0; i < this.substitutions.size(); i++) {
                // Formulas are calculated in order into the shared result holder, and the text is
                // copied out at once because the next calculation overwrites it.
                if (this.substitutionResults.get(i).calculate(session, result) != 0) {
                    String[] parms = {Messages.lookup(0, "FormulaSubstitution"), String.valueOf(i)};
                    session.addErrorLine(StringUtils.format(Messages.lookup(0, "EvalFormulaErrSpec"), parms));
                    return false;
                }
                String buildLine = String.format(" Replacement Formula [%s];Replacement Value [%s];", this.substitutions.get(i), result.page.text);
                this.log.append(buildLine);
                if (logLines != null) {
                    logLines[i] = buildLine;
                }
                substitutionValues[i] = result.page.text;
            }
            // A configured where clause or table name means a local query; otherwise the server is
            // asked for the data.
            if (this.hasSubstitution) {
                return executeSql(session, logLines, statusChar, substitutionValues, recordSet, byteCount, rowCount);
            }
            return executeRemote(session, appDef, statusChar, substitutionValues, recordSet, byteCount, rowCount);
        } finally {
            // Runs on every exit, including the early returns above.
            Services.logger.endProgress();
            if (isEnabled) {
                // The label is unquoted for the metric record, and the byte and row counts come
                // from whichever path ran.
                long timeElapsed = watch.elapsedMillis();
                Log.d("Download", "Exec time is " + timeElapsed);
                Metrics.writeAppItemRecord(ActionType.Download, AppDefinition.unquote(getLabel()), String.valueOf(byteCount.value), String.valueOf(rowCount.value), String.valueOf(timeElapsed), null);
            }
        }
    }

    /**
     * Stores the count as a Long under countVariable in the session properties, or does nothing
     * when no count variable is configured.
     */
    private void storeRowCount(ClientSession session, long rowCount) {
        if (!StringUtils.isEmpty(this.countVariable)) {
            session.clientState.properties.put(this.countVariable, Long.valueOf(rowCount));
        }
    }

    /**
     * Builds a SELECT from the configured columns, table, where clause and sort list. It runs the
     * query through the local database manager along with the substitution values, then writes one
     * fixed-width record per row. Returns false only when the record set refuses a record. Query
     * errors, empty results and exceptions all set a token and return true.
     */
    private boolean executeSql(ClientSession session, String[] logLines, char statusChar, String[] substitutionValues, RecordSet recordSet, LongHolder byteCount, IntHolder rowCount) {
        StringBuilder sql = new StringBuilder();
        rowCount.value = 0;
        byteCount.value = 0L;
        sql.append("SELECT ");
        ArrayList<String> sortColumns = new ArrayList<>();
        String[] sortItems = StringUtils.splitByChar(this.sortFields, ',');
        // With no configured fields the query selects every column.
        if (this.columns.fields.size() > 0) {
            int count = 0;
            for (VariableValue column : this.columns.fields) {
                if (++count > 1) {
                    sql.append(", ");
                }
                sql.append(column.value);
                for (int i = 0; i < sortItems.length; i++) {
                    if (sortItems[i].toUpperCase(Locale.US).equals(column.value.toUpperCase(Locale.US))) {
                        sortColumns.add(column.value);
                    }
                }
            }
        } else {
            sql.append("* ");
        }
        // For columns A and B, table T, where clause 'x = @' and sort list 'A', the text becomes
        // 'SELECT A, B FROM T WHERE x = @ ORDER BY A'.
        sql.append(" FROM ");
        sql.append(this.tableName);
        if (!StringUtils.isEmpty(this.whereClause)) {
            sql.append(" WHERE ");
            sql.append(this.whereClause);
        }
        if (!StringUtils.isEmpty(this.sortFields)) {
            sql.append(" ORDER BY ");
            sql.append(this.sortFields.replace(';', ','));
        }
        if (session.tracer.isTypeEnabled(SessionTracer.TraceCategory.SQL)) {
            session.tracer.traceFormatted(SessionTracer.TraceCategory.SQL, "Local SQL command: %s", sql.toString());
            if (logLines != null) {
                for (int i = 0; i < logLines.length; i++) {
                    session.tracer.traceIf(SessionTracer.TraceCategory.SQL, logLines[i]);
                }
            }
        }
        ColumnReader schemaReader = null;
        ColumnReader dataReader = null;
        try {
            StringHolder errorText = new StringHolder();
            // The data reader comes at index 0 and the schema reader at index 1. A null array, or
            // a null data reader, is handled as an error using errorText.
            ColumnReader[] readers = Services.localDbManager.requestFileList(session.dbConnection, sql.toString(), substitutionValues, errorText, this.tableName);
            if (readers != null) {
                dataReader = readers[0];
                schemaReader = readers[1];
            }
            if (dataReader == null) {
                // Carriage returns become spaces and newlines become dashes, keeping the stored
                // error on one line.
                errorText.value = errorText.value.replace('\r', ' ').replace('\n', '-');
                session.clientState.setError(ErrorCode.DataSetExecutionError, errorText.value);
                session.clientState.token = getErrorTarget();
                session.tracer.traceFormatted(SessionTracer.TraceCategory.SQL, "SQL command error: %s", errorText.toString());
                Services.localDbManager.isConnected();
                return true;
            }
            // An empty result still stores a count of 0 before moving to the no-data connector.
            if (dataReader.getRowCount() == 0) {
                storeRowCount(session, 0L);
                session.tracer.traceIf(SessionTracer.TraceCategory.SQL, "Rows returned: 0");
                session.clientState.token = getNoDataTarget();
                Services.localDbManager.isConnected();
                return true;
            }
            session.tracer.traceFormatted(SessionTracer.TraceCategory.SQL, "Rows returned: %dbSchema", Integer.valueOf(dataReader.getRowCount()));
            rowCount.value = dataReader.getRowCount();
            String storageMode = session.configStore.getMemFileOpt();
            // Storage follows the configured option. When the option matches neither checked
            // value, results over 32768 rows go to file storage and the rest to memory, so 40000
            // rows use a file.
            if (storageMode.equals("FILE")) {
                recordSet.open(session, RecordSet.StorageMode.file);
            } else if (storageMode.equals("")) {
                recordSet.open(session, RecordSet.StorageMode.memory);
            } else if (dataReader.getRowCount() > 32768L) {
                recordSet.open(session, RecordSet.StorageMode.file);
            } else {
                recordSet.open(session, RecordSet.StorageMode.memory);
            }
            recordSet.empty(session);
            int columnCount = dataReader.getColumnCount();
            int[] widths = new int[columnCount];
            TableDef.ColumnType[] types = new TableDef.ColumnType[columnCount];
            // Column types come first from the cached schema entry whose name equals the table
            // name exactly, and only the first such entry is used.
            TableDef[] tables = session.dbSchemaCache.getEntries(session.dbConnection);
            HashMap<String, TableDef.ColumnType> typesByName = null;
            if (tables != null && tables.length != 0) {
                for (int i = 0; i < tables.length; i++) {
                    TableDef table = tables[i];
                    if (table.getName().equals(this.tableName)) {
                        typesByName = new HashMap<>();
                        TableDef.ColumnDef[] infos = table.getColumns();
                        for (int j = 0; j < infos.length; j++) {
                            typesByName.put(infos[j].getName(), infos[j].getType());
                        }
                        break;
                    }
                }
            }
            // Only without a cached entry are the types parsed from the first string of the schema
            // reader.
            if (typesByName == null && schemaReader != null) {
                schemaReader.isEmpty();
                String schemaText = schemaReader.readString(0);
                schemaReader.close();
                // column definitions follow the first '(' of the schema text; type arguments such as
                // "(10,2)" and the closing ')' are dropped, so commas split only the columns
                String columnList = schemaText.substring(schemaText.indexOf(40) + 1).replaceAll("\\([^()]*\\)", "").replace(")", "");
                typesByName = new HashMap<>();
                // For 'CREATE TABLE t (id INTEGER, price DECIMAL(10,2))' the list becomes 'id
                // INTEGER, price DECIMAL'. Splitting each definition on spaces maps id and price
                // to fromName of their second words.
                String[] definitions = StringUtils.splitByChar(columnList, ',');
                for (int i = 0; i < definitions.length; i++) {
                    String[] parts = StringUtils.splitByChar(definitions[i].trim(), ' ');
                    // Definitions with a single word carry no type and are skipped.
                    if (parts.length > 1) {
                        typesByName.put(parts[0], TableDef.ColumnType.fromName(parts[1]));
                    }
                }
            }
            // Reader column i is paired with configured field i. Its width is that field's
            // precision, and its type stays null when the name has no entry.
            for (int i = 0; i < columnCount; i++) {
                VariableValue column = this.columns.fields.get(i);
                widths[i] = column.precision;
                if (typesByName.containsKey(column.value)) {
                    types[i] = typesByName.get(column.value);
                }
            }
            dataReader.moveToRow(0);
            // each record is the status character followed by the fixed-width columns
            int recordLength = 1;
            for (int i = 0; i < widths.length; i++) {
                recordLength += widths[i];
            }
            int rows = dataReader.getRowCount();
            // With widths 10 and 5 a record is 16 characters long, and byteCount is that length
            // times the row count.
            byteCount.value = recordLength * rows;
            for (int row = 0; row < rows; row++) {
                dataReader.moveToRow(row);
                StringBuilder record = new StringBuilder(recordLength);
                record.append(statusChar);
                for (int col = 0; col < columnCount; col++) {
                    String text;
                    // Char, VarChar and DateTime columns are read as strings, while Integer,
                    // Decimal and Bit are read as typed values and turned into text. Any other or
                    // missing type, or a null value, gives null text, which is written as blanks.
                    if (types[col] != TableDef.ColumnType.Char
                            && types[col] != TableDef.ColumnType.VarChar
                            && types[col] != TableDef.ColumnType.DateTime) {
                        if (types[col] == TableDef.ColumnType.Integer) {
                            Integer number = dataReader.readInteger(col);
                            if (number != null) {
                                text = String.valueOf(number);
                            } else {
                                text = null;
                            }
                        } else if (types[col] != TableDef.ColumnType.Bit) {
                            Double number;
                            if (types[col] == TableDef.ColumnType.Decimal && (number = dataReader.readDouble(col)) != null) {
                                // Decimals with no fractional part are written without one, so 3.0
                                // becomes '3' while 3.25 stays '3.25'.
                                int whole = (int) number.doubleValue();
                                if (whole == number.doubleValue()) {
                                    text = String.valueOf(whole);
                                } else {
                                    text = String.valueOf(number.doubleValue());
                                }
                            } else {
                                text = null;
                            }
                        } else {
                            Boolean flag = dataReader.readBoolean(col);
                            if (flag != null) {
                                // Bits are written as '1' or '0'.
                                text = flag.booleanValue() ? "1" : "0";
                            } else {
                                text = null;
                            }
                        }
                    } else {
                        text = dataReader.readString(col);
                    }
                    // Non-empty text is padded with spaces or cut to the column width: with width
                    // 5, 'abc' becomes 'abc  ' and 'abcdefg' becomes 'abcde'. Empty or null text
                    // becomes width blanks.
                    if (!StringUtils.isEmpty(text)) {
                        try {
                            // DateTime values are read again, parsed and written in UTC stamp
                            // form, or as a fixed run of blanks when formatting yields nothing.
                            // The column width is not applied to them.
                            if (types[col] == TableDef.ColumnType.DateTime) {
                                Date date = Services.dateFormatter.parseDate(dataReader.readString(col), "yyyy-MM-dd hh:mm:ss");
                                String formatted = Services.dateFormatter.formatUtcStamp(date);
                                if (!StringUtils.isEmpty(formatted)) {
                                    record.append(formatted);
                                } else {
                                    record.append("              ");
                                }
                            } else if (text.length() <= widths[col]) {
                                char[] padding = new char[widths[col] - text.length()];
                                Arrays.fill(padding, ' ');
                                record.append(text);
                                record.append(padding);
                            } else {
                                record.append(text.substring(0, widths[col]));
                            }
                        } catch (Exception e) {
                            // a value that cannot be formatted is left out of the record
                        }
                    } else {
                        for (int k = 0; k < widths[col]; k++) {
                            record.append(' ');
                        }
                    }
                }
                // A refused record stops the step with false, an error line and the error
                // connector as token.
                if (!recordSet.addRecord(session, record.toString())) {
                    session.addErrorLine(Messages.lookup(0, "CouldNotAddRec"));
                    session.clientState.token = getErrorTarget();
                    return false;
                }
                // Progress is the share of rows finished before this one, so with 10 rows the last
                // row reports 90 until the final update to 100.
                Services.logger.setProgress((int) ((double) row / rows * 100.0));
            }
            // Nulled after closing so the finally block does not close it again.
            dataReader.close();
            dataReader = null;
            // Both the stored count and the connector choice use the record set's own count, not
            // the reader's row count.
            storeRowCount(session, recordSet.recordCount);
            if (recordSet.recordCount == 0L) {
                session.clientState.token = getNoDataTarget();
            } else {
                session.clientState.token = getNextTarget();
            }
            Services.logger.setProgress(100);
        } catch (Exception e) {
            session.clientState.token = getErrorTarget();
            Services.logger.endProgress();
        } finally {
            if (schemaReader != null) {
                schemaReader.close();
            }
            if (dataReader != null) {
                dataReader.close();
            }
            Services.localDbManager.isConnected();
            Services.logger.endProgress();
        }
        return true;
    }

    /**
     * Asks the server for the data under a freshly generated download name. The reply is parsed as
     * a record count, then, after a delimiter character, the concatenated records. The loop
     * repeats only after a connection failure, timeout or socket error the user chooses to retry.
     * Every other status returns from inside the switch.
     */
    private boolean executeRemote(ClientSession session, AppDefinition appDef, char statusChar, String[] substitutionValues, RecordSet recordSet, LongHolder byteCount, IntHolder rowCount) {
        // The display label is sent as the query text of the download request.
        String sql = getDisplayLabel(session, appDef);
        boolean retry = true;
        // connection failures, timeouts and socket errors are retried only when the user agrees
        while (retry) {
            ArrayList<String> cannedDataList = new ArrayList<>();
            StringHolder response = new StringHolder();
            String downloadName = Services.fileOptions.newGuid("");
            ServerStatus status = session.client.download(session.dbConnection, session.serverUrl, session.serverPort, session.serverPath, sql, downloadName, substitutionValues, response, cannedDataList);
            Services.logger.resetProgress();
            if (status != ServerStatus.OK) {
                session.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "Download Execute(): Download %s:%s message status: %s", session.clientState.text, getLabel(), StatusMessages.getStatusDetail(status));
            }
            switch (status) {
                case OK: {
                    // An empty reply means no data: status code 0 and the joined server lines are
                    // stored, and the flow takes the no-data connector.
                    if (response.value.length() == 0) {
                        session.clientState.statusCode = 0.0d;
                        String errMsg = joinLines(cannedDataList);
                        session.clientState.statusMessage = errMsg;
                        session.clientState.token = getNoDataTarget();
                        Services.logger.endProgress();
                        return true;
                    }
                    // The count is the text before the first character code 1; without it, the
                    // whole reply is the count and there are no records. For example, '3', the
                    // delimiter and then three records gives a count of 3.
                    int crPos = response.value.indexOf(1);
                    String data;
                    double recordCount;
                    try {
                        if (crPos == -1) {
                            recordCount = Double.parseDouble(response.value);
                            data = "";
                        } else {
                            recordCount = Double.parseDouble(response.value.substring(0, crPos));
                            data = response.value.substring(crPos + 1);
                        }
                        rowCount.value = (int) recordCount;
                        // byteCount covers the whole reply, count text included. A count that
                        // fails to parse ends the step with an error line and false.
                        byteCount.value = response.value.length();
                    } catch (Exception e) {
                        session.addErrorLine(Messages.get("NoRecCountInData"));
                        Services.logger.endProgress();
                        return false;
                    }
                    // A zero count takes the no-data connector like an empty reply, but also
                    // records an UnknownError with the joined server lines.
                    if (recordCount == 0.0d) {
                        String errMsg = joinLines(cannedDataList);
                        session.clientState.setError(ErrorCode.UnknownError, errMsg);
                        session.clientState.token = getNoDataTarget();
                        Services.logger.endProgress();
                        return true;
                    }
                    if (session.configStore.getMemFileOpt().equals("FILE")) {
                        recordSet.open(session, RecordSet.StorageMode.file);
                    } else if (session.configStore.getMemFileOpt().equals("")) {
                        recordSet.open(session, RecordSet.StorageMode.memory);
                    } else if (data.length() > 32768L) {
                        recordSet.open(session, RecordSet.StorageMode.file);
                    } else {
                        recordSet.open(session, RecordSet.StorageMode.memory);
                    }
                    recordSet.empty(session);
                    // On failure writeRecords has already added an error line, so only progress is
                    // ended here.
                    boolean result = writeRecords(session, recordSet, statusChar, recordCount, data);
                    if (!result) {
                        Services.logger.endProgress();
                        return false;
                    }
                    // The stored count is the server's figure, while the connector choice uses the
                    // record set's own count.
                    storeRowCount(session, (long) recordCount);
                    if (recordSet.recordCount == 0L) {
                        session.clientState.token = getNoDataTarget();
                    } else {
                        session.clientState.token = getNextTarget();
                    }
                    Services.logger.setProgress(100);
                    Services.logger.endProgress();
                    return true;
                }
                case CannotConnect:
                case CommTimeOut:
                case SocketError:
                    // session.ask decides whether to loop again. On refusal the loop ends and the
                    // method returns true with the error connector set.
                    retry = session.ask(StringUtils.formatString(Messages.get("CommFailed_Retry"), getTypeName()));
                    if (!retry) {
                        Services.logger.endProgress();
                        session.clientState.token = getErrorTarget();
                    }
                    break;
                case ErrorReply: {
                    String errMsg = joinLines(cannedDataList);
                    session.clientState.statusMessage = errMsg;
                    if (this.showItemErrors) {
                        session.logEntry(errMsg, StringUtils.formatString(Messages.get("ItemErrorHeader"), getTypeName()));
                    }
                    // Only the first server line is kept with the error code, while statusMessage
                    // keeps all of them joined.
                    session.clientState.setError(ErrorCode.ServerError, cannedDataList.size() > 0 ? cannedDataList.get(0) : "");
                    session.clientState.token = getErrorTarget();
                    Services.logger.endProgress();
                    return true;
                }
                default:
                    // Any other status adds an error line with the status text and returns false
                    // without setting a token.
                    session.addErrorLine(StringUtils.formatString(Messages.get("UnanticipatedError"), StatusMessages.getStatusText(status)));
                    Services.logger.endProgress();
                    return false;
            }
        }
        return true;
    }

    /**
     * Joins the lines with one carriage return between each pair, so 'a' and 'b' give 'a', a
     * carriage return, then 'b'. A null or empty list gives an empty string.
     */
    private String joinLines(ArrayList<String> cannedDataList) {
        String errMsg = "";
        if (cannedDataList != null) {
            for (int i = 0; i <= cannedDataList.size() - 1; i++) {
                if (i > 0) {
                    errMsg = errMsg + "\r";
                }
                errMsg = errMsg + cannedDataList.get(i);
            }
        }
        return errMsg;
    }

    /**
     * Cuts data into records of recordSet.schema.recordLength characters, each followed by one
     * skipped separator character, and prefixes each with statusChar. With a record length of 20,
     * record i starts at offset i times 21. When data is empty, each of the recordCount records is
     * just the status character.
     */
    private boolean writeRecords(ClientSession session, RecordSet recordSet, char statusChar, double recordCount, String data) {
        long dataLength = recordSet.schema.recordLength + 1;
        long i = 0;
        while (i < recordCount) {
            String recordData = data.length() == 0 ? String.valueOf(statusChar) : String.valueOf(statusChar) + StringUtils.substringLength(data, (int) (i * dataLength), recordSet.schema.recordLength);
            boolean result = recordSet.addRecord(session, recordData);
            if (!result) {
                String[] parms = {getTypeName(), String.valueOf(i + 1)};
                session.addErrorLine(StringUtils.format(Messages.lookup(0, "SavingItemRecord"), parms));
                return false;
            }
            i++;
            // i is incremented first, so progress counts finished records and the last one reports
            // 100.
            Services.logger.setProgress((int) (i / recordCount * 100.0d));
        }
        // The header is written and the set rewound to its first record only after every record
        // was added; a failed add returns before this.
        recordSet.writeHeader(session);
        recordSet.seekRecord(session, 0L);
        return true;
    }

    /**
     * Returns the type name used in validation messages, error lines, the retry prompt and the
     * item-error header.
     */
    @Override // app.flow.step.FlowItem
    public String getTypeName() {
        return "Download";
    }
}
