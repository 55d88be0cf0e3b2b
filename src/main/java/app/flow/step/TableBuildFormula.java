/*
 * Copies rows from a source data set into a table record set, computing each target field with a
 * formula. load parses colon-prefixed definition records into the source, target, filter,
 * status-character and field-value strings. render checks those strings against the application
 * definition and parses them into fieldFormulas, filterResult and the two status holders, and
 * execute depends on that parsed state. execute builds a filtered list from the source, appends
 * each row as a fixed-width record led by a status character, tracks whether the appends keep the
 * table sorted, and sets the next flow token; when metrics are on, a finally block records timing
 * and counts even for failed runs.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.ObjectHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StateHolder;
import app.util.Stopwatch;
import app.util.StringHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.shared.metrics.Metrics;
import com.brinetia.mobileclient.ui.chart.ListData;
import com.brinetia.mobileclient.ui.chart.ListItem;

import java.util.ArrayList;
import java.util.Iterator;

public final class TableBuildFormula extends FlowItem {
    /**
     * sourceId may carry a field path after the first dot, so "src.items" names the data source
     * "src" and the field path "items"; status characters stay as loaded text until render parses
     * them into the holders.
     */
    private String sourceId, sourceStatusChar;
    private String targetId, targetStatusChar;
    private String filter;
    /**
     * Connector parsed from the "next" record; its label is the name of the item that runs after
     * this one.
     */
    private StringPair next;
    /**
     * Filled by render: the status holders by validateStatusChar, filterResult by parsing the
     * filter, or the constant "1" when no filter is set.
     */
    private ItemHolder sourceStatusHolder, filterResult, targetStatusHolder;
    /**
     * Raw field texts from "f" records, one per target table field in field order; blank entries
     * are allowed.
     */
    private ArrayList<String> fieldValues;
    /**
     * Parsed field formulas built by render from fieldValues and read by execute; a blank value
     * gets the default context item so positions stay aligned with target fields.
     */
    private ArrayList<FormulaParser> fieldFormulas;

    public TableBuildFormula(String itemId, String itemName) {
        super(itemId, itemName);
        sourceStatusHolder = new ItemHolder();
        filterResult = new ItemHolder();
        targetStatusHolder = new ItemHolder();
        fieldValues = new ArrayList<String>();
        fieldFormulas = new ArrayList<FormulaParser>();

        // Empty strings rather than null, because render calls sourceId.equals(targetId) and
        // execute calls targetStatusChar.length() directly.
        this.sourceId = "";
        this.sourceStatusChar = "";
        this.targetId = "";
        this.targetStatusChar = "";
    }

    // Get the name of the next item.
    private String nextItemName() {
        // Yields an empty name when no "next" record was loaded, and execute stores that value as
        // the flow token.
        return this.next == null ? "" : this.next.label;
    }

    //--------------------------------------------------------------------------
    //--- validate the definition
    //
    // @return validation error messages
    //--------------------------------------------------------------------------
    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {
        // Every check appends to this buffer instead of returning early, so one call reports all
        // problems at once; an empty result means nothing was appended.
        StringBuilder validationResults = new StringBuilder();
        ItemHolder errRetItem = new ItemHolder();
        IntHolder errPos = new IntHolder();
        IntHolder errLen = new IntHolder();

        // Validate the source data set ID.
        if (StringUtils.isEmpty(this.sourceId)) {
            AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), Messages.get("ValidErr_SourceDataSetNotDefined"));
        } else {
            // Get the data source name and the field name.
            int fieldMark = this.sourceId.indexOf('.');
            // Only the part before the first dot is looked up as an item; with no dot the whole ID
            // is used.
            String dataSourceName = (fieldMark != -1 ? this.sourceId.substring(0, fieldMark) : this.sourceId);

            // Get the source field set object.
            FlowItem sourceItem = app.items.findByHandle(dataSourceName);
            ColumnSet sourceFields = null;
            if (sourceItem == null) {
                AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), Messages.get("ValidErr_DataSourceUnrecognized"));
            } else {
                // Only download commands, query sources and tables supply a column set; any other
                // item kind is reported as not a data source.
                if (sourceItem instanceof DownloadCommand) {
                    sourceFields = ((DownloadCommand) sourceItem).columns;
                } else if (sourceItem instanceof QuerySource) {
                    sourceFields = ((QuerySource) sourceItem).columns;
                } else if (sourceItem instanceof TableItem) {
                    sourceFields = ((TableItem) sourceItem).fieldList;
                } else {
                    AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), Messages.get("ValidErr_DataSourceNotDataSource"));
                }
            }

            // Check for a field name reference.
            if (sourceFields != null && fieldMark > -1) {
                StateHolder sourceState = new StateHolder();
                if (!sourceFields.resolveFieldPath(this.sourceId.substring(fieldMark + 1), sourceState)) {
                    AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), Messages.get("ValidErr_DataSourceUnrecognized"));
                }

                // Check the source field to make sure it is a data source.
                if (sourceState.state != null && sourceState.state.type != 3) {
                    AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), Messages.get("ValidErr_DataSourceNotDataSource"));
                }
            }
        }

        // Validate the target ID.
        if (StringUtils.isEmpty(this.targetId)) {
            AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), Messages.get("ValidErr_TargetDataSetNotDefined"));
        } else {
            // Find the item.
            FlowItem target = app.items.findByHandle(this.targetId);
            if (target == null) {
                AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), StringUtils.formatString(Messages.get("ValidErr_ItemDoesNotExist"), this.targetId));
            } else if (!(target instanceof TableItem)) {
                String[] parms = {this.targetId, "Table"};
                AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.get("ValidErr_ItemNotOneItem"), parms));
            } else {
                // Count the number of mapped fields.
                TableItem tableItem = (TableItem) target;
                // The value count must equal the target table's field count exactly, blanks
                // included, because execute writes values by position.
                if (this.fieldValues.size() != tableItem.fieldList.fields.size()) {
                    AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), Messages.get("ValidErr_ValueCountNotFieldCount"));
                } else {
                    // Parse out each field definition.
                    int nonBlanks = 0;
                    // Example: three values with the middle one blank add three formulas but count
                    // two non-blanks; all blanks produce the "no field values" error.
                    for (int i = 0; i < this.fieldValues.size(); ++i) {
                        if (StringUtils.isEmpty(this.fieldValues.get(i))) {
                            // Blank field - set the formula to the default context.
                            this.fieldFormulas.add(app.evalContext.item);
                        } else {
                            ++nonBlanks;
                            // parseCore returns 0 on success and otherwise supplies the error
                            // position and length used to mark the bad span in the message.
                            int errorCode = FormulaParser.parseCore(app, this.fieldValues.get(i), null, errRetItem, errPos, errLen);
                            if (errorCode != 0) {
                                AppDefinition.appendFormulaError(validationResults, context, location, this.getTypeName(), this.getName(), Messages.get("FormulaField"), errorCode, this.fieldValues.get(i), errPos.value, errLen.value);
                            } else if (errRetItem.item.getResultType() != Value.TEXT) {
                                String[] parms = {Messages.get("FormulaField"), Messages.get("TypeString")};
                                AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), parms));
                            } else {
                                // Add the field to the list.
                                this.fieldFormulas.add(errRetItem.item);
                            }
                        }
                    }

                    // Check for at least one mapped field.
                    if (nonBlanks == 0) {
                        AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), Messages.get("ValidErr_NoFieldValuesDefined"));
                    }
                }
            }
        }

        // Check for a duplicate source/target reference.
        if (this.sourceId.equals(this.targetId)) {
            // Whole strings are compared, so "src.items" against a target "src" is not caught
            // here.
            AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), Messages.get("ValidErr_SourceIsTarget"));
        }

        // Validate and parse the source status character.
        AppDefinition.validateStatusChar(app, validationResults, context, location, this.getTypeName(), this.getName(), this.sourceStatusChar, Messages.get("FormulaSourceStatusCharacter"), this.sourceStatusHolder, true);

        // Validate and parse the target status character.
        AppDefinition.validateStatusChar(app, validationResults, context, location, this.getTypeName(), this.getName(), this.targetStatusChar, Messages.get("FormulaTargetStatusCharacter"), this.targetStatusHolder, false);

        // Validate the next item.
        AppDefinition.validateItemReference(app, validationResults, context, location, this.getTypeName(), this.getName(), this.nextItemName(), Messages.get("NextItem_Next"), subroutine);

        // Parse the filter formula.
        if (StringUtils.isEmpty(this.filter)) {
            // No filter - set the result to the always TRUE formula result.
            FormulaParser.parseCore(app, "1", null, this.filterResult, errPos, errLen);
        } else {
            // An empty filter is replaced by the constant "1" so every source row passes; a
            // supplied filter must parse and yield a number.
            int errorCode = FormulaParser.parseCore(app, this.filter, null, this.filterResult, errPos, errLen);
            if (errorCode != 0) {
                AppDefinition.appendFormulaError(validationResults, context, location, this.getTypeName(), this.getName(), Messages.get("FormulaFilter"), errorCode, this.filter, errPos.value, errLen.value);
            } else if (this.filterResult.item.getResultType() != Value.NUMBER) {
                String[] parms = {Messages.get("FormulaFilter"), Messages.get("TypeNumber")};
                AppDefinition.appendValidationError(validationResults, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), parms));
            }
        }

        // The collected messages are returned as one string.
        return validationResults.toString();
    }

    //--------------------------------------------------------------------------
    //--- get the detail description of the function
    //
    // @return detail description
    //--------------------------------------------------------------------------
    @Override
    public String getDetail() {
        // Only the source and target IDs and status characters appear; the filter and field
        // formulas are left out.
        return String.format("Source ID [%s];Source Status [%s];Target ID [%s];Target Status [%s];", this.sourceId, this.sourceStatusChar, this.targetId, this.targetStatusChar);
    }

    //--------------------------------------------------------------------------
    //--- load from the application definition file
    //
    // @param session context definition
    // @param fields record read from file
    // @return TRUE = record loaded OK, FALSE = error
    //--------------------------------------------------------------------------
    @Override
    public boolean load(ClientSession session, ArrayList<String> fields) {
        // Process each line of data.
        for (int i = 0; i < fields.size(); ++i) {
            // Search for the first colon.
            String uprec = fields.get(i);
            // recpos >= 1 rejects records with no command, and the length check skips records with
            // an empty parameter, so both ":x" and "sds:" are ignored.
            int recpos = uprec.indexOf(':');
            if (recpos >= 1 && recpos != uprec.length() - 1) {
                // The command is lowercased so matching ignores case, while the parameter keeps
                // its original text.
                String cmd = uprec.substring(0, recpos).toLowerCase();
                String parm = uprec.substring(recpos + 1);
                // Single-value settings keep their first occurrence, while later "next" and "met"
                // records overwrite earlier ones.
                if (cmd.equals("sds")) {
                    // Source data set.
                    if (StringUtils.isEmpty(this.sourceId)) {
                        this.sourceId = parm;
                    }
                } else if (cmd.equals("ss")) {
                    // Source status character.
                    if (StringUtils.isEmpty(this.sourceStatusChar)) {
                        this.sourceStatusChar = AppDefinition.unquote(parm);
                    }
                } else if (cmd.equals("fltr")) {
                    // Table filter formula value.
                    if (StringUtils.isEmpty(this.filter)) {
                        this.filter = AppDefinition.unquote(parm);
                    }
                } else if (cmd.equals("tds")) {
                    // Table data result set.
                    if (StringUtils.isEmpty(this.targetId)) {
                        this.targetId = parm;
                    }
                } else if (cmd.equals("ts")) {
                    // Target status character.
                    if (StringUtils.isEmpty(this.targetStatusChar)) {
                        this.targetStatusChar = AppDefinition.unquote(parm);
                    }
                } else if (cmd.equals("f")) {
                    // Mapped field formula value.
                    try {
                        // Each "f" record appends its semicolon-separated values, so several "f"
                        // records concatenate in order; on an exception, values already added stay
                        // in the list.
                        ArrayList<String> formulas = AppDefinition.splitFields(parm, ';');
                        for (int j = 0; j < formulas.size(); ++j) {
                            String expr = formulas.get(j);
                            this.fieldValues.add(AppDefinition.unquote(expr));
                        }
                    } catch (Exception e) {
                        // Ignore parse errors.
                    }
                } else if (cmd.equals("next")) {
                    // Response connector to the next function.
                    this.next = FlowItem.parseConnector(parm, "NextConnector");
                } else if (cmd.equals("met")) {
                    // Metrics enabled flag.
                    this.metricsEnabled = AppDefinition.parseYesNo(parm, true);
                }
            }
        }

        // Default the source status character to all statuses.
        boolean ok = true;
        // The default is applied after the loop, so an explicit "ss" record always wins over "*".
        if (StringUtils.isEmpty(this.sourceStatusChar)) this.sourceStatusChar = String.valueOf('*');

        // Return the final result.
        return ok;
    }

    //--------------------------------------------------------------------------
    //--- execute the function on the client
    //
    // @param session context being executed
    //--------------------------------------------------------------------------
    @Override
    public boolean execute(ClientSession session, AppDefinition appdef) {
        // Output holders: dataSetObj and errorMsg are filled by the record set lookup, pageType by
        // each status formula evaluation.
        ObjectHolder dataSetObj = new ObjectHolder();
        PageHolder pageType = new PageHolder();
        StringHolder errorMsg = new StringHolder();

        // Set up the performance timer.
        boolean logMetrics = shouldLogMetric(appdef);
        // The stopwatch is created with the same flag used in the finally block, so timing costs
        // nothing when metrics are off.
        Stopwatch timer = new Stopwatch(logMetrics);
        long bytes = 0;
        int lines = 0;

        try {
            // Build a result data set from the source.
            ArrayList<StepDefinition> mappings = new ArrayList<StepDefinition>();
            // One mapping is built per parsed formula in target field order, each holding its
            // formula as the first value.
            for (Iterator<FormulaParser> mpsIterator = this.fieldFormulas.iterator(); mpsIterator.hasNext(); ) {
                // Build a mapping correlator holder for the source formula.
                FormulaParser field = mpsIterator.next();
                StepDefinition expr = new StepDefinition();

                ItemHolder formula = new ItemHolder();
                formula.item = field;
                expr.firstValue = formula;

                // Add the correlator to the list.
                mappings.add(expr);
            }

            // Allocate the output list.
            ListData outputList = ListData.createListData(this.sourceId, this.sourceStatusHolder.item, filterResult.item, null, mappings, null);
            // When no list is built or it has no groups, nothing is written, but the step still
            // advances to the next item and returns true.
            if (outputList != null && outputList.getGroupCount() > 0) {
                Services.fileOptions.logError(3, "ListData loaded with Data from Complex Data Source " + this.sourceId, null);
                // The lookup reports the matching definition item through dataSetObj and any
                // problem through errorMsg; each failure below stops the step with a session
                // error.
                RecordSet tableSet = RecordSet.lookupRecordSet(session, this.targetId, dataSetObj, errorMsg);
                if (tableSet == null) {
                    session.addErrorLine(StringUtils.formatString(Messages.get(0, "InvalidRecSet"), this.targetId));
                    return false;
                } else if (!(dataSetObj.value instanceof TableItem)) {
                    session.addErrorLine(StringUtils.formatString(Messages.get(0, "ItemNotATable"), this.targetId));
                    return false;
                } else if (!StringUtils.isEmpty(errorMsg.value)) {
                    session.addErrorLine(StringUtils.formatString(Messages.get(0, "InvalidRecSet"), this.targetId));
                    return false;
                } else if (!tableSet.isOpen()) {
                    session.addErrorLine(StringUtils.formatString(Messages.get(0, "RecordSetNotOpen"), this.targetId));
                    return false;
                } else {
                    // Validate the target status.
                    String statusChar = this.targetStatusChar;
                    // A target status of exactly "*" is rejected, and any value whose length is
                    // not one becomes a single space.
                    if (this.targetStatusChar.length() == 1 && this.targetStatusChar.charAt(0) == '*') {
                        // Invalid entry - this character is not allowed.
                        session.addErrorLine(StringUtils.formatString(Messages.get(0, "ValidErr_StatusCharAllStatus"), Messages.get(0, "FormulaTargetStatusCharacter")));
                        return false;
                    } else if (this.targetStatusChar.length() != 1) {
                        statusChar = " ";
                    }

                    // Add all the rows to the table.
                    long saveIndex = tableSet.currentIndex;
                    String saveData = tableSet.currentData;
                    ArrayList<VariableValue> targetFields = tableSet.getSchema().fields;
                    StringHolder newRecData = new StringHolder();
                    // The last existing record seeds newRecData so the first appended row is
                    // compared against it for sort order.
                    if (tableSet.recordCount > 0) {
                        tableSet.seekRecord(session, tableSet.recordCount - 1);
                        tableSet.readRecord(session, newRecData);
                    } else {
                        newRecData.value = "";
                    }
                    String[] keyFields = tableSet.getFieldNames();
                    int[] keyOffsets = tableSet.getFieldOffsets();

                    // Loop through each row in the downloaded date.
                    for (int i = 0; i < outputList.getItemCount(0); ++i) {
                        // Build a line to post to the database.
                        ListItem rowItem = outputList.getItem(i, 0);
                        // Each record is the status character followed by every target field
                        // padded with spaces to its precision.
                        StringBuilder sendBuf = new StringBuilder();
                        sendBuf.setLength(0);

                        // Evaluate the target status formula.
                        if (this.targetStatusHolder != null) {
                            // The status formula is evaluated for every row and overrides the
                            // fixed status; its result must be one character other than "*".
                            if (this.targetStatusHolder.item.calculate(session, pageType) != 0) {
                                session.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), Messages.get(0, "FormulaTargetStatusCharacter")));
                                return false;
                            } else if (pageType.page.text.length() != 1) {
                                session.addErrorLine(StringUtils.formatString(Messages.get(0, "ValidErr_StatusCharBadData"), Messages.get(0, "FormulaTargetStatusCharacter")));
                                return false;
                            } else if (pageType.page.text.charAt(0) == '*') {
                                session.addErrorLine(StringUtils.formatString(Messages.get(0, "ValidErr_StatusCharAllStatus"), Messages.get(0, "FormulaTargetStatusCharacter")));
                                return false;
                            }
                            statusChar = pageType.page.text;
                        }
                        sendBuf.append(statusChar);

                        // Loop through each field.
                        for (int j = 0; j < targetFields.size(); ++j) {
                            // Pad the value to the precision.
                            VariableValue vl = targetFields.get(j);
                            // A value longer than the field precision fails the whole step; for
                            // example precision 5 accepts "abc", which is written as "abc" plus
                            // two spaces.
                            if (rowItem.getValue(j).length() > vl.precision) {
                                session.addErrorLine(StringUtils.formatString(Messages.get("DataTooLongForField"), vl.value));
                                return false;
                            }

                            // Pad as necessary.
                            sendBuf.append(rowItem.getValue(j));
                            for (int index = rowItem.getValue(j).length(); index < vl.precision; ++index) sendBuf.append(' ');
                        }

                        // Add the row to the table.
                        String recData = sendBuf.toString();
                        // The byte count includes the status character and padding, matching the
                        // record length sent to addRecord.
                        bytes += recData.length();
                        if (tableSet.addRecord(session, recData)) {
                            // If there are sort fields, go ahead and bubble sort the additions.
                            if (keyFields != null && keyFields.length > 0 && tableSet.recordCount == tableSet.sortedCount + 1) {
                                // Single record does not need to be bubbled.
                                if (tableSet.recordCount == 1) {
                                    // A lone record is sorted by itself and becomes the comparison
                                    // base for the next row.
                                    tableSet.sortedCount = 1;
                                    newRecData.value = recData;
                                } else {
                                    // Loop through each key field.
                                    boolean bubbleSorted = true;
                                    for (int j = 0; j < keyFields.length; ++j) {
                                        // Check bubble shift.
                                        int compareLen = targetFields.get(keyOffsets[j]).length;
                                        int compareDec = targetFields.get(keyOffsets[j]).precision;
                                        // Each key slice of the new record is compared with the
                                        // same slice of newRecData, which holds the previous
                                        // record. If any key is smaller, sortedCount
                                        // is not advanced, so the table is no longer counted as
                                        // fully sorted.
                                        if (StringUtils.substringLength(recData, compareLen, compareDec).compareTo(StringUtils.substringLength(newRecData.value, compareLen, compareDec)) < 0) {
                                            bubbleSorted = false;
                                            break;
                                        }
                                    }

                                    // Check the bubble sort.
                                    if (bubbleSorted) tableSet.sortedCount = tableSet.recordCount;
                                    // The previous record moves forward whether or not order held,
                                    // so each row is compared only with the row just before it.
                                    newRecData.value = recData;
                                }
                            }
                        } else {
                            // A failed add stops the step at once and returns false, skipping the
                            // flush and cursor restore below.
                            return false;
                        }

                        // Update the rows imported.
                        ++lines;
                    }

                    // Update the RecordSet record count and restore the current record index as needed.
                    tableSet.flush(session);
                    // The cursor is restored only when a record was current before the appends.
                    if (saveIndex > -1) {
                        tableSet.seekRecord(session, saveIndex);
                        tableSet.setCurrentData(session, saveData);
                    }
                }
            }
            // The token is set on every successful path, including when the source list was empty.
            session.clientState.token = this.nextItemName();
            return true;
        } finally {
            if (logMetrics) {
                long elapsed = timer.elapsedMillis();
                // Elapsed milliseconds also go to the Android debug log under the "TableBuild"
                // tag.
                Log.d("TableBuild", "Exec time is " + elapsed);
                // The record uses the unquoted item name with the byte and row counts gathered so
                // far, so a failed run reports partial totals.
                Metrics.writeAppItemRecord(ActionType.TableBuild, AppDefinition.unquote(this.getName()), String.valueOf(bytes), String.valueOf(lines), String.valueOf(elapsed), null);
            }
        }
    }

    //--------------------------------------------------------------------------
    //--- validate the function for compatibility with the client
    //
    // @param session context definition
    // @param fields the item's further fields
    // @return TRUE
    //--------------------------------------------------------------------------
    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {
        // No client compatibility checks apply to this step, so it always reports success.
        return true;
    }

    //--------------------------------------------------------------------------
    //--- get the type name for error messages
    //
    // @return definition type name
    //--------------------------------------------------------------------------
    @Override
    public String getTypeName() {
        // This name tags every validation message render produces for this step.
        return "TableBuild";
    }
}
