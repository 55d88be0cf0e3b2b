/*
 * Turns a configured list of fixed-width formula fields into one queued output record. load reads
 * "prop:value" lines into the queue choice, connectors, tracking settings and fields. render
 * parses the tracking and field formulas and returns warning text. execute evaluates each field,
 * fits it to its width, joins the results into the message body and builds a pipe-separated
 * header. It passes both to the session as a transaction record on the chosen queue and then sets
 * the session token to the next connector's label. execute calculates the tracking formula held in
 * formula, which render's parse step fills.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.marker.Messages;
import app.util.Counter;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.Stopwatch;
import app.util.StringUtils;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

public final class QueueOutputItem extends FlowItem {
    /**
     * When true, execute skips the reserved-user and inactive-host check. Set from the "anon"
     * property.
     */
    private boolean anonymous = false;

    /**
     * Position in session.labels of the label given by "ofile". It stays 0 when no label matches.
     */
    private int queueIndex;
    /**
     * When true and the record is added, execute flushes pending records at once. render warns if
     * this is set while queueIndex is not 0.
     */
    private boolean sendOnSuccess;
    private StringPair nextConnector;
    private StringPair errorConnector;

    /**
     * Tracking-reference formula text from "tref", unquoted. render parses it into formula.
     */
    private String trackingRef;

    // output fields: length and formula of each
    private ArrayList<ListEntry> fields;
    /**
     * Rebuilt on each execute with the queue id and each field's width and formula. getDetail
     * returns it.
     */
    private String targetInfo = "";

    private ItemHolder formula;
    /**
     * Taken from "trid". When it is non-empty, execute adds a HOST entry to the header.
     */
    private String trackingId = "";

    /**
     * Starts with no fields. Each "item" line read by load adds one field.
     */
    public QueueOutputItem(String itemId, String itemName) {
        super(itemId, itemName);

        fields = new ArrayList<>();
        formula = new ItemHolder();
    }

    /**
     * An absent connector yields "". execute stores the result in clientState.token.
     */
    private String getNextName() {
        return nextConnector == null ? "" : nextConnector.label;
    }

    private String getErrorNextName() {
        StringPair connector = errorConnector;
        return connector == null ? "" : connector.label;
    }

    // ---------------------------------------------------
    // render
    // returns warning messages
    // ---------------------------------------------------
    @Override
    public String render(AppDefinition appDef,
            String context, String location, int subroutine) {

        // Every warning is appended here, so an empty result means nothing was found.
        StringBuilder warnings = new StringBuilder();
        Counter counter = new Counter();

        IntHolder offset = new IntHolder();
        IntHolder size = new IntHolder();

        // test formula
        int res = FormulaParser.parseCore(appDef, trackingRef, null, formula, offset, size);
        // A result of 1 takes the parsed item from appDef.evalContext. Any other nonzero code is
        // reported, with offset and size marking the bad span of trackingRef.
        if (res == 1) {
            formula.item = appDef.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(warnings, context, location, getTypeName(),
                    getName(), Messages.get("FormulaTrackingReference"), res, trackingRef, offset.value, size.value);

        }

        // Immediate sending is only accepted for queue index 0.
        if (sendOnSuccess) {
            if (queueIndex != 0) {
                AppDefinition.appendValidationError(warnings, context,
                        location, getTypeName(), getName(), Messages.get("ValidErr_CantSendFromTemp"));
            }
        }

        // verify blanks next items
        AppDefinition.validateItemReference(appDef,
                warnings, context, location, getTypeName(), getName(), getNextName(),
                Messages.get("NextItem_Next"), subroutine);

        // test fields
        for (int i = 0; i < fields.size(); i++) {
            ListEntry field = fields.get(i);
            // A field with empty formula text gets a warning and is not parsed.
            if (StringUtils.isEmpty(field.text)) {
                AppDefinition.appendValidationError(warnings, context,
                        location, getTypeName(), getName(), Messages.get("ValidErr_OutputItemNotDef"));

                continue;
            }
            res = FormulaParser.parseCounting(appDef, field.text, null, counter, offset, size);
            if (res == 0) {
                // The field must yield exactly one result. Any other count is reported as a wrong
                // result type.
                if (counter.count != 1) { // these forumlas can have only one result
                    String args[] = { Messages.get("FormulaOutputItem"), Messages.get("TypeString") };
                    AppDefinition.appendValidationError(warnings, context, location, getTypeName(), getName(),
                            StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), args));
                }
            } else {
                AppDefinition.appendFormulaError(warnings, context, location, getTypeName(), getName(),
                        Messages.get("FormulaOutputItem"), res, field.text, offset.value, size.value);
            }
        }

        return warnings.toString();
    }

    // ---------------------------------------------------
    // getDetail
    // ---------------------------------------------------
    @Override
    public String getDetail() {
        return targetInfo;
    }

    // --------------------------------------------------------------------------
    // load
    // --------------------------------------------------------------------------
    @Override
    public boolean load(ClientSession session, ArrayList<String> lines) {

        boolean ok = true;
        // Reset so that a missing or unmatched "ofile" leaves queue 0. Once ok turns false, the
        // loop stops at its next check.
        queueIndex = 0;
        int i = 0;
        try {
            while (i < lines.size() && ok) {

                // Only the first two parts are used as property and value. Any further parts are
                // ignored.
                ArrayList<String> pos = AppDefinition.splitFields(lines.get(i), ':');

                // pos(0)-> property
                // pos(1)-> value
                if (pos.size() < 2) { // invalid line, skipped
                    i++;
                    continue;
                }

                // Unknown property names fall through every branch and are skipped.
                String prop = pos.get(0);
                String value = pos.get(1);

                if (prop.equals("trid")) {
                    trackingId = value;
                } else if (prop.equals("si")) {
                    sendOnSuccess = AppDefinition.parseYesNo(value, true);
                } else if (prop.equals("ofile")) {
                    try {
                        // A label is matched against session.labels. For example, "B" with labels
                        // {"A","B"} gives 1. A label with no match keeps 0 and reports no error.
                        if (value.length() > 0) {
                            queueIndex = 0;
                            for (int q = 0; q < session.labels.length; q++) {
                                if (value.equals(session.labels[q])) {
                                    queueIndex = q;
                                    break;
                                }
                            }
                        } else {
                            // An empty queue label fails the load and adds the InvalidQueue error
                            // line.
                            ok = false;
                        }
                    } catch(Exception e) {
                        ok = false;
                    }

                    if (!ok)
                        session.addErrorLine(Messages.get(0, "InvalidQueue"));
                } else if (prop.equals("item")) {
                    // Each "item" line appends one field. A rejected field stops the load.
                    ok = parseItem(session, value);
                } else if (prop.equals("next")) {
                    nextConnector = parseConnector(value, "NextConnector");
                } else if (prop.equals("errnext")) {
                    errorConnector = parseConnector(value, "OnErrorConnector");
                } else if (prop.equals("anon")) {
                    anonymous = AppDefinition.parseYesNo(value, false);
                } else if (prop.equals("tref")) {
                    trackingRef = AppDefinition.unquote(value);
                } else if (prop.equals("met")) {
                    metricsEnabled = AppDefinition.parseYesNo(value, true);
                }
                i++;
            }
        } catch (Exception e) {
            // Any exception fails the load. Its message is added, followed by a line naming this
            // item's type and label.
            ok = false;
            session.addErrorLine(e.getMessage());
            String args[] = { getTypeName(), getLabel() };
            session.addErrorLine(StringUtils.format(Messages.get(0, "LoadingItem2Param"), args));
        }
        return ok;
    }

    // --------------------------------------------------------------------------
    // execute
    // --------------------------------------------------------------------------
    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {

        boolean result = false;

        // This flag decides both whether the stopwatch runs and whether the finally block writes a
        // metric.
        boolean logMetrics = shouldLogMetric(appDef);
        Stopwatch p = new Stopwatch(logMetrics);
        // The GUID is created before the try so the finally block can log it, even after an early
        // return.
        String transactionGUID = Services.fileOptions.newGuid("N");

        try {
            // prepare target info
            targetInfo = StringUtils.formatString("Target Queue Id [{0}];",
                    String.valueOf(queueIndex));

            // calculate tracking reference
            PageHolder trk = new PageHolder();
            // A nonzero return means evaluation failed. The step then returns false without
            // changing the token.
            if (formula.item.calculate(session, trk) != 0) {
                session.addErrorLine(
                        StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),
                                Messages.get(0, "FormulaTrackingReference")));
                return false;
            }
            String trkRef = trk.page.text;

            if (!anonymous) {
                // For a reserved user whose host is not active, an authentication error is
                // recorded. With no error connector, the status message is added and false is
                // returned. Otherwise the token moves to the error connector and true is returned,
                // so the flow carries on along that branch.
                if (session.isReservedUser() && !session.isHostActive()) {
                    session.clientState.setError(
                            ErrorCode.AuthenticationFailed,
                            Messages.get("AuthenticationCanceledError")
                    );

                    if (errorConnector == null) {
                        session.addErrorLine(session.clientState.getStatusMessage());
                        return false;
                    }
                    session.clientState.token = getErrorNextName();
                    return true;
                }
            }

            try {
                // build string message
                ItemHolder eval = new ItemHolder();
                StringBuffer data = new StringBuffer();

                for (int i = 0; i < fields.size(); i++) {

                    ListEntry temp = fields.get(i);

                    // append field length and field value to target info
                    targetInfo = StringUtils.format("{0} Field Length [{1}];Field Value [{2}];",
                        new String[]{targetInfo, String.valueOf(temp.index), temp.text});

                    // rendering formula for a field
                    String itemKey = getLabel() + "+" + String.valueOf(i);
                    // Parsed field formulas are cached in clientState.passwordErrors under the
                    // item label plus "+" and the field index, for example "Out1+0". Later runs
                    // with the same client state reuse them instead of parsing again.
                    if (session.clientState.passwordErrors.containsKey(itemKey)) {
                        eval.item = session.clientState.passwordErrors.get(itemKey);
                    } else {
                        FormulaParser.parse(appDef, temp.text, null, eval);
                        session.clientState.passwordErrors.put(itemKey, eval.item);
                    }

                    // calculate formula for a field
                    if (eval.item.calculate(session) == 0) {
                        // The value is fitted to the field width. For width 5, "abcdefg" has
                        // trailing spaces trimmed and is cut to "abcde". A value still shorter
                        // than the width afterwards is padded with padRight.
                        String val = eval.item.getText();
                        val = StringUtils.padRightChar(val, temp.index, ' ');
                        if (val.length() > temp.index) {
                            val = StringUtils.trimTrailingSpaces(val);
                            if (val.length() > temp.index)
                                val = val.substring(0, temp.index);
                        }
                        if (val.length() < temp.index)
                            val = StringUtils.padRight(val, temp.index);

                        data.append(val);
                    } else {
                        // A failed field evaluation reports the 1-based field number and ends the
                        // step with false, leaving the token unchanged.
                        session.addErrorLine(StringUtils.format(Messages.get(0, "EvalFormulaErrSpec"), new String[]{Messages.get(0, "FormulaField"), String.valueOf(i + 1)}));
                        return false;
                    }
                }

                String strMessage;

                // The session keeps the GUID of the record being added.
                session.transactionGuid = transactionGUID;

                // The joined field values become the message body before the buffer is cleared and
                // reused for the header.
                strMessage = data.toString();

                data.setLength(0);
                // Each header entry has the form KEY:value|. For example, the first two become
                // "TYPE:O|SN:" followed by clientState.text and "|".
                data.append(StringUtils.format("{0}{1}{2}{3}",
                        new String[]{"TYPE", String.valueOf(':'), String.valueOf('O'), String.valueOf('|')}));

                data.append(StringUtils.format("{0}{1}{2}{3}",
                        new String[]{"SN", String.valueOf(':'), session.clientState.text, String.valueOf('|')}));

                // we use label
                data.append(StringUtils.format("{0}{1}{2}{3}",
                        new String[]{"SITM", String.valueOf(':'), getLabel(), String.valueOf('|')}));

                data.append(StringUtils.format("{0}{1}{2}{3}",
                        new String[]{"SVER", String.valueOf(':'), session.sessionVersion, String.valueOf('|')}));

                data.append(StringUtils.format("{0}{1}{2}{3}",
                        new String[]{"SENV", String.valueOf(':'), session.appProduct, String.valueOf('|')}));

                data.append(StringUtils.format("{0}{1}{2}{3}",
                        new String[]{"SPRO", String.valueOf(':'), session.appRegion, String.valueOf('|')}));

                data.append(StringUtils.format("{0}{1}{2}{3}",
                        new String[]{"TREF", String.valueOf(':'), trkRef, String.valueOf('|')}));

                if (!StringUtils.isEmpty(trackingId)) {
                    data.append(StringUtils.format("{0}{1}{2}{3}",
                            new String[]{"HOST", String.valueOf(':'), trackingId, String.valueOf('|')}));
                }

                // Whether the session accepted the record becomes the step's result.
                boolean sent = session.addTransRecord(
                        queueIndex,
                        data.toString(),
                        strMessage,
                        transactionGUID);

                // Pending records are only flushed after this record was accepted.
                if (sent && sendOnSuccess)
                    session.sendPendingRecords();

                result = sent;
            } catch (Exception e) {
                // An exception here still lets the token move to the next connector below, with
                // the result set to false.
                session.addErrorLine(e.getMessage());
                result = false;
            }

            // The next connector is set on both the success and the failure path of the inner try.
            session.clientState.token = getNextName();

        } finally {
            // The timing and the metric record are written on every exit, including early returns.
            if (logMetrics) {
                long time = p.elapsedMillis();
                Log.d("Output", "Exec time is " + time + ". transactionGUID is " + transactionGUID);
                Metrics.writeAppItemRecord(ActionType.Output, AppDefinition.unquote(getName()), null, null, String.valueOf(time), transactionGUID);
            }
        }

        return result;
    }

    // --------------------------------------------------------------------------
    // parseItem
    // --------------------------------------------------------------------------
    public boolean parseItem(ClientSession session, String value) {
        // The value holds ';'-separated key~value pairs, such as "L~5;F~" followed by the formula.
        // "L" is the width and "F" is the formula, which is unquoted.
        boolean ok = false;
        try {
            // This local list hides the fields member. Only addField writes to the member.
            ArrayList<String> fields = AppDefinition.splitFields(value, ';');
            String text = "";
            int index = -1;
            for (int i = 0; i < fields.size(); i++) {
                ArrayList<String> params = AppDefinition.splitFields(fields.get(i), '~');
                // Pairs that do not split into exactly two parts are ignored. A repeated key keeps
                // its last value.
                if (params.size() == 2) {
                    String key = params.get(0);

                    if (key.equals("L")) {
                        // A non-numeric width throws, and the catch below reports it as a load
                        // error.
                        index = Integer.parseInt(params.get(1));
                    } else if (key.equals("F")) {
                        text = params.get(1);
                        text = AppDefinition.unquote(text);
                    }
                }
            }

            // If no "L" pair appeared, the width stays -1 and addField rejects the field.
            ok = addField(index, text);

        } catch (Exception e) {
            ok = false;
            session.addErrorLine(e.getMessage());
            String args[] = { getTypeName(), getLabel() };
            session.addErrorLine(StringUtils.format(Messages.get(0, "LoadingItem2Param"), args));
        }

        return ok;
    }

    /**
     * Adds the field only when the width is positive and the formula text is non-empty. Otherwise
     * it returns false and adds nothing.
     */
    private boolean addField(int index, String text) {
        boolean result = true;

        do {
            // length must be positive
            if (index <= 0) {
                result = false;
                break;
            }
            if (StringUtils.isEmpty(text)) {
                result = false; // text not defined , error
                break;
            }

            ListEntry le = new ListEntry(index, text);
            fields.add(le);
        } while (false);

        return result;
    }

    // --------------------------------------------------------------------------
    // validate
    // --------------------------------------------------------------------------
    @Override
    public boolean validate(ClientSession session, ArrayList<String> flds) {

        // No checks are made, so validation always succeeds.
        boolean valid = true;
        do {
            // nothing to do here

        } while (false);

        return valid;
    }

    // -----------------------------------------------------
    // getTypeName
    // -----------------------------------------------------
    @Override
    public String getTypeName() {
        // This type name appears in render warnings and in load error lines.
        return "Output";
    }

};
