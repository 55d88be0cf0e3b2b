package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ItemHolder;
import app.util.ObjectHolder;
import app.util.PageHolder;
import app.util.Stopwatch;
import app.util.StringHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Flow step that appends each string of a session value list as a new record in a table's open
 * record set, puts a status character in front of each record, and keeps the record set's
 * sorted-record count current as records are added.
 */
public final class TableFromList extends FlowItem {

    // Source string list data set id
    private String sourceId;
    // Target data set id
    private String targetId;
    // Target status char
    private String targetStatus;
    // Next connector
    private StringPair nextConnector;

    // Source list
    private Vector<String> items = new Vector<>();
    // Status char evaluator
    private ItemHolder evaluator = new ItemHolder();

    /**
     * Only passes the id and name to FlowItem; the source, target, status and connector settings
     * stay unset until load fills them.
     */
    public TableFromList(
            String itemId, String itemName) {
        super(itemId, itemName);
    }

    /**
     * Returns the label of the next connector, or an empty string when load set no connector;
     * execute stores it as the session token and render checks it as an item reference.
     */
    private String getColumns() {
        return nextConnector == null ? "" : nextConnector.label;
    }

    /**
     * Returns true on success, or false after an error line has been added. It reads the list,
     * looks up and checks the target record set, settles the status character, remembers the
     * cursor, reads the last record, appends every item while tracking sort order, writes the
     * header and restores the cursor.
     */
    @Override
    public boolean execute(
            ClientSession session, AppDefinition e) {

        // Get metric instrumentation
        boolean logMetric = shouldLogMetric(e);
        // The stopwatch is created either way, but its time is only read in the finally block when
        // logMetric is true.
        Stopwatch sw = new Stopwatch(logMetric);
        StringBuffer sb;
        String[] fieldNames = null;
        String statusChar = "";
        String value;
        RecordSet rs;
        VariableValue column;
        ObjectHolder destObject;
        StringHolder field;
        ColumnSet cs;
        ArrayList<VariableValue> columns;
        long currentPointer;
        String initialFile;
        PageHolder evalResult;
        StringHolder lastRecord;
        // Metric counters
        long charCount = 0;
        long rowCount = 0;

        try {

            // Get the string list
            items = session.getValueList(sourceId);
            // An empty list sets the token and succeeds without looking up, changing or writing
            // the record set; metrics then report zero characters and zero rows.
            if (items.size() == 0) {
                session.clientState.token = getColumns();
                return true;
            }

            // Get the destination recordset
            destObject = new ObjectHolder();
            evalResult = new PageHolder();
            field = new StringHolder();
            // Besides the record set, the lookup fills destObject with the item found and field
            // with any field part of the reference.
            rs = RecordSet.lookupRecordSet(session, targetId, destObject,
                    field);
            if (rs == null) {
                session.addErrorLine(StringUtils.formatString(
                        Messages.get("InvalidRecSet"), targetId));
                return false;
            }
            if (!(destObject.value instanceof TableItem)) {
                session.addErrorLine(StringUtils.formatString(
                        Messages.get("ItemNotATable"), targetId));
                return false;
            }
            // A non-empty field means the reference points into the table rather than at the whole
            // table, so it is rejected with the same message as an unknown record set.
            if (!StringUtils.isEmpty(field.value)) {
                session.addErrorLine(StringUtils.formatString(
                        Messages.get("InvalidRecSet"), targetId));
                return false;
            }

            if (!rs.isOpen()) {
                session.addErrorLine(StringUtils.formatString(
                        Messages.get("RecordSetNotOpen"), targetId));
                return false;
            }

            // Get status char name
            if (targetStatus.length() == 1) {
                if (targetStatus.charAt(0) == '*') {
                    session.addErrorLine(StringUtils.formatString(Messages
                                    .get("ValidErr_StatusCharAllStatus"),
                            Messages.get("FormulaTargetStatusCharacter")));
                    return false;
                } else {
                    statusChar = targetStatus;
                }
            }

            // Pointer management
            cs = rs.getSchema();
            columns = cs.fields;
            // The current index and data are saved here because the seek, read and append calls
            // below move the cursor.
            currentPointer = rs.currentIndex;
            initialFile = rs.currentData;
            lastRecord = new StringHolder();

            // Position to the end
            if (rs.recordCount > 0) {
                // Seek to the last record
                rs.seekRecord(session, rs.recordCount - 1);
                rs.readRecord(session, lastRecord);
            } else {
                lastRecord.value = "";
            }
            fieldNames = rs.fieldNames;
            int[] offsets = rs.fieldOffsets;

            // Read each item in the list and write to the DS
            String data;
            boolean insertAtEnd;
            boolean sortOrderOk;
            int fieldLen;
            int precision;
            sb = new StringBuffer("");
            for (int i = 0; i < items.size(); i++) {
                // The buffer is reused for every item, so it is cleared first to keep the previous
                // record out of this one.
                sb.setLength(0);

                // Get the value
                value = items.elementAt(i);
                charCount += value.length();
                // When an evaluator is present its formula is recalculated for each item; the
                // result must be exactly one character and not '*', and it replaces statusChar for
                // this record.
                if (evaluator != null) {
                    if (evaluator.item.calculate(session, evalResult) != 0) {
                        session.addErrorLine(StringUtils.formatString(
                                Messages.get("EvalFormulaErr"),
                                Messages.get("FormulaTargetStatusCharacter")));
                        return false;
                    }
                    if (evalResult.page.text.length() != 1) {
                        session.addErrorLine(StringUtils.formatString(
                                Messages.get("ValidErr_StatusCharBadData"),
                                Messages.get("FormulaTargetStatusCharacter")));
                        return false;
                    }
                    if (evalResult.page.text.charAt(0) == '*') {
                        session.addErrorLine(StringUtils.formatString(
                                Messages.get("ValidErr_StatusCharAllStatus"),
                                Messages.get("FormulaTargetStatusCharacter")));
                        return false;
                    } else {
                        statusChar = evalResult.page.text;
                    }
                }
                sb.append(statusChar);

                // Get the field length
                column = columns.get(0);
                if (value.length() > column.precision) {
                    // The data is too long for the column
                    session.addErrorLine(StringUtils.formatString(
                            Messages.get("DataTooLongForField"), column.value));
                    return false;
                }

                // Build the data
                sb.append(StringUtils.padRight(value, cs.recordLength));
                data = sb.toString();

                // Insert the value at the end
                if (!rs.addRecord(session, data)) {
                    return false;
                }
                // Check if the order is maintained
                if (fieldNames != null && fieldNames.length > 0) {
                    if (rs.recordCount == rs.sortedCount + 1) {
                        insertAtEnd = true;
                        if (rs.recordCount != 1) {
                            sortOrderOk = true;
                            // Compare the sort fields with the last record
                            for (int col = 0; col < fieldNames.length; col++) {
                                fieldLen = columns
                                        .get(offsets[col]).length;
                                precision = columns
                                        .get(offsets[col]).precision;
                                String b;
                                b = StringUtils.substringLength(data, fieldLen,
                                        precision);
                                String c;
                                c = StringUtils.substringLength(lastRecord.value,
                                        fieldLen, precision);
                                if (b.compareTo(c) < 0) {
                                    sortOrderOk = false;
                                    break;
                                }
                            }
                            if (!sortOrderOk) {
                                insertAtEnd = false;
                            }
                        } else {
                            rs.sortedCount = 1;
                            lastRecord.value = data;
                        }
                        // An in-order record extends sortedCount to include itself and becomes the
                        // base for the next item; an out-of-order one leaves sortedCount behind,
                        // so later items skip the check.
                        if (insertAtEnd) {
                            rs.sortedCount = rs.recordCount;
                            lastRecord.value = data;
                        }
                    }
                }
                rowCount++;
            }

            // Restore the previous record position, if there was one
            rs.writeHeader(session);
            // An index of -1 means there was no current record before the step, so no position is
            // restored.
            if (currentPointer > -1) {
                rs.seekRecord(session, currentPointer);
                rs.setCurrentData(session, initialFile);
            }

            session.clientState.token = getColumns();

        } catch (Exception x) {
            x.printStackTrace();
            session.addErrorLine(x.toString());
            return false;
        } finally {
            // Because it is in finally, the metric record is written on every return path,
            // including the early returns and exceptions.
            if (logMetric) {
                long time = sw.elapsedMillis();
                Log.d("TableFromList", "Exec time is " + time);
                Metrics.writeAppItemRecord(ActionType.TableFromList,
                        AppDefinition.unquote(getName()),
                        String.valueOf(charCount),
                        String.valueOf(rowCount),
                        String.valueOf(time),
                        null);
            }
        }

        return true;
    }

    @Override
    public String getDetail() {
        // Nulls in the three settings print as "null" in this summary.
        return String.format("Source ID [%s];Target ID [%s];Target Status [%s];",
                sourceId, targetId, targetStatus);
    }

    /**
     * Collects validation messages and returns an empty string when every check passes: the target
     * must be set, exist and be a TableItem, the status character and evaluator must be valid, and
     * the next connector must name a valid item.
     */
    @Override
    public String render(
            AppDefinition engine,
            String context,
            String location,
            int subroutine) {
        StringBuilder sb = new StringBuilder();
        String[] args;

        // Verify the target ID
        FlowItem fiRef;
        if (StringUtils.isEmpty(targetId)) {
            AppDefinition.appendValidationError(sb, context, location,
                    getTypeName(), getName(),
                    Messages.get("ValidErr_TargetDataSetNotDefined"));
        } else {
            // Make sure the item exists
            if ((fiRef = engine.items.findByHandle(targetId)) == null) {
                args = new String[1];
                args[0] = targetId;
                AppDefinition.appendValidationError(sb, context, location,
                        getTypeName(), getName(),
                        StringUtils.format(
                                Messages.get("ValidErr_ItemDoesNotExist"),
                                args));
            } else {
                // Any item that is not a TableItem is reported with ItemNotOneItem, given the
                // target id and an empty second argument.
                if (fiRef instanceof TableItem) {
                    TableItem ts = (TableItem) fiRef;
                    int numFields = ts.fieldList.fields.size();
                } else {
                    args = new String[2];
                    args[0] = targetId;
                    args[1] = "";
                    AppDefinition.appendValidationError(sb, context, location,
                            getTypeName(), getName(),
                            StringUtils.format(
                                    Messages.get("ValidErr_ItemNotOneItem"),
                                    args));
                }
            }
        }

        // Verify the status char
        AppDefinition.validateStatusChar(engine, sb, context, location,
                getTypeName(), getName(), targetStatus,
                Messages.get("FormulaTargetStatusCharacter"), evaluator, false);

        // Verify next connector
        AppDefinition.validateItemReference(engine, sb, context, location,
                getTypeName(), getName(),
                getColumns(),
                Messages.get("NextItem_Next"), subroutine);

        return sb.toString();
    }

    /**
     * Reads "name:value" lines, lowercasing the name and keeping the value as written. The source,
     * target and status settings are only set while still empty, so the first matching line wins,
     * while each later "next" line replaces the connector; it always returns true.
     */
    @Override
    public boolean load(
            ClientSession session, ArrayList<String> lines) {
        String line;
        String v;
        String param;
        int ndx;
        for (int i = 0; i < lines.size(); i++) {
            line = lines.get(i);
            ndx = line.indexOf(':');
            // An index below 1 covers both a missing colon and a leading one, so a line such as
            // ":x" with no name is skipped.
            if (ndx < 1) {
                continue;
            }
            // A trailing colon would give an empty value, so such a line never sets a setting.
            if (ndx == line.length() - 1) {
                continue;
            }
            param = line.substring(0, ndx).toLowerCase();
            v = line.substring(ndx + 1);
            if (param.equals("")) {
                if (StringUtils.isEmpty(sourceId)) {
                    sourceId = v;
                }
            } else if (param.equals("")) {
                if (StringUtils.isEmpty(targetId)) {
                    targetId = v;
                }
            } else if (param.equals("")) {
                if (StringUtils.isEmpty(targetStatus)) {
                    // Only the status value is unquoted; the ids are stored as written.
                    targetStatus = AppDefinition.unquote(v);
                }
            } else if (param.equals("next")) {
                nextConnector = FlowItem.parseConnector(v,
                        "NextConnector");
            } else if (param.equals("")) {
                metricsEnabled = AppDefinition.parseYesNo(v, true);
            }
        }
        return true;
    }

    /**
     * Performs no checks on the lines and always succeeds.
     */
    @Override
    public boolean validate(
            ClientSession session, ArrayList<String> lines) {
        return true;
    }

    @Override
    public String getTypeName() {
        // This name labels the messages that render adds.
        return "TableFromList";
    }
}
