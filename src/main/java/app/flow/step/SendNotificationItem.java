/*
 * Turns a flow step into a notification request: load parses "command:data" definition lines into
 * recipient, subject, body, flags, connectors and a key~value parameter map, and render parses
 * those texts into formulas and collects validation errors. execute then evaluates the formulas
 * against the session, checks length limits, and sends through the session client. If the server
 * can't be reached or times out, the request is queued as a transaction record instead. The
 * outcome is reported by setting the session's connector token to the next or error connector.
 * Because execute reads the formula fields that render fills, render must run before execute.
 */
package app.flow.step;

import android.util.Log;

import app.comm.status.ProtocolUtil;
import app.comm.status.ServerStatus;
import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringUtils;
import app.util.Stopwatch;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * A flow item that sends a notification. Its raw definition fields come from load, and its parsed
 * formulas come from render.
 */
public class SendNotificationItem extends FlowItem {

    private String recipients = "";
    private String subject = "";
    private String body = "";
    private boolean highPriority = false;
    private String appId = "";
    /**
     * Filled from AppMain.appRepository in execute, and only when appId is non-empty. Otherwise it
     * stays empty, and it goes into the detail text and the queued record as is.
     */
    private String appPromoLevel = "";
    private String appEnvironment = "";
    private String notificationType = "INDIV";
    /**
     * Parameter name mapped to unparsed formula text, filled from the "parms" definition line.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    private StringPair nextConnector;
    private StringPair errorConnector;

    private FormulaParser recipientsFormula;
    private FormulaParser subjectFormula;
    private FormulaParser bodyFormula;
    /**
     * Rebuilt on every render call. buildParams reads it in execute to produce the "key~value;"
     * parameter string.
     */
    private HashMap<String, FormulaParser> paramFormulas = new HashMap<String, FormulaParser>();

    public SendNotificationItem(String itemId, String itemName) {
        super(itemId, itemName);
    }

    @Override
    public String getTypeName() {
        return "SendNotification";
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {
        return false;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> fields) {
        // Parsing errors are caught below; the session gets the exception message and a formatted
        // item error, and load returns false.
        try {
            for (int i = 0; i < fields.size(); i++) {
                String strLine = fields.get(i);

                int aPos = strLine.indexOf(':');

                // Skips a line with no colon (aPos is -1), an empty command (aPos is 0) or empty
                // data (colon last). For example "to:" and ":x" are both skipped.
                if (aPos < 1 || aPos == strLine.length() - 1)
                    // Invalid line... skip
                    continue;

                // Commands are matched case-insensitively, so "SUBJ:Hi" sets the subject to the
                // unquoted "Hi". Commands not listed below are ignored without error.
                String command = strLine.substring(0, aPos).toLowerCase(Locale.US);
                String data = strLine.substring(aPos + 1);

                if (command.equals("to"))
                    recipients = AppDefinition.unquote(data);

                else if (command.equals("subj"))
                    subject = AppDefinition.unquote(data);

                else if (command.equals("body"))
                    body = AppDefinition.unquote(data);

                else if (command.equals("app"))
                    appId = data;

                else if (command.equals("rt"))
                    notificationType = data;

                else if (command.equals("hp"))
                    highPriority = AppDefinition.parseYesNo(data, false);

                else if (command.equals("next"))
                    nextConnector = FlowItem.parseConnector(data, "NextConnector");

                else if (command.equals("errnext"))
                    errorConnector = FlowItem.parseConnector(data, "OnErrorConnector");

                else if (command.equals("met"))
                    metricsEnabled = AppDefinition.parseYesNo(data, true);

                else if (command.equals("parms")) {
                    // The data is a ';'-separated list of key~value entries. For example,
                    // a~"x";b~2 gives key a with unquoted value x and key b with 2.
                    String parms[];

                    parms = StringUtils.splitByChar(data, ';');

                    for (int p = 0; p < parms.length; p++) {
                        int keyPos = parms[p].indexOf('~');

                        // An entry with no '~', or one starting with '~', is dropped. A repeated
                        // key keeps the value parsed last.
                        if (keyPos > 0) {
                            String key = parms[p].substring(0, keyPos);
                            String value = AppDefinition.unquote(parms[p].substring(keyPos + 1));
                            params.put(key, value);
                        }
                    }
                }
            }

            return true;
        } catch (Exception ex) {
            session.addErrorLine(ex.getMessage());
            session.addErrorLine(StringUtils.format(Messages.getTextFrom(0, "LoadingItem2Param"),
                    new String[]{this.getTypeName(), getLabel()}));
            return false;
        }
    }

    @Override
    protected String getDetail() {
        // Builds a one-line description of the configured item. Parameters are added in HashMap
        // order, each followed by "; ".
        StringBuilder parms = new StringBuilder();
        parms.append("SendNotification");

        parms.append(" To: ");
        parms.append(recipients);

        parms.append("; Type: ");
        parms.append(notificationType);

        parms.append("; High priority: ");
        parms.append(Boolean.toString(highPriority));

        parms.append("; Subject: ");
        parms.append(subject);

        parms.append("; App Promo Level: ");
        parms.append(appPromoLevel);

        parms.append("; App Environment: ");
        parms.append(appEnvironment);

        parms.append("; App Id: ");
        parms.append(appId);

        parms.append("; Params: ");

        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            parms.append(pairs.getKey());
            parms.append(": ");
            parms.append(pairs.getValue());
            parms.append("; ");
        }

        return parms.toString();
    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        // The three holders are shared by every parseCore call below. Each parsed formula must
        // therefore be copied out of item before the next call overwrites it.
        StringBuilder res = new StringBuilder();
        ItemHolder item = new ItemHolder();
        IntHolder index = new IntHolder();
        IntHolder length = new IntHolder();

        String formulaRecipients = Messages.getText("FormulaRecipients");
        String formulaSubject = Messages.getText("FormulaSubject");
        String formulaBody = Messages.getText("FormulaBody");
        String typeString = Messages.getText("TypeString");
        String wrongType = Messages.getText("ValidErr_FormulaResWrongType");

        if (StringUtils.isEmpty(recipients)) {
            String error = Messages.getText("ValidErr_RecipientNotDefined");
            AppDefinition.appendValidationError(res, context, location, this.getTypeName(), this.getName(), error);
        } else {
            // A non-zero return code reports the generic formula error for recipients. When
            // parsing succeeds, the result must have TEXT type, or a wrong-type error is added.
            int rc = FormulaParser.parseCore(appDef, recipients, null, item, index, length);

            if (rc != 0) {
                AppDefinition.appendValidationError(res, context, location, this.getTypeName(), this.getName(), formulaRecipients);
            } else {
                // Result type 1 is a string
                if (item.item.getResultType() != Value.TEXT) {
                    String error = StringUtils.format(wrongType, new String[]{formulaRecipients, typeString});
                    AppDefinition.appendValidationError(res, context, location, this.getTypeName(), this.getName(), error);
                }
            }

            // The field gets whatever the holder holds after this parse, whether or not the type
            // check passed.
            this.recipientsFormula = item.item;
        }

        if (StringUtils.isEmpty(subject)) {
            String error = Messages.getText("ValidErr_SubjectNotDefined");
            AppDefinition.appendValidationError(res, context, location, this.getTypeName(), this.getName(), error);
        } else {
            // The subject goes through the same parse, type check and store sequence as the
            // recipients.
            int rc = FormulaParser.parseCore(appDef, subject, null, item, index, length);

            if (rc != 0) {
                AppDefinition.appendValidationError(res, context, location, this.getTypeName(), this.getName(), formulaSubject);
            } else {
                if (item.item.getResultType() != Value.TEXT) {
                    String error = StringUtils.format(wrongType, new String[]{formulaSubject, typeString});
                    AppDefinition.appendValidationError(res, context, location, this.getTypeName(), this.getName(), error);
                }
            }

            this.subjectFormula = item.item;
        }

        if (StringUtils.isEmpty(body)) {
            String error = Messages.getText("ValidErr_BodyNotDefined");
            AppDefinition.appendValidationError(res, context, location, this.getTypeName(), this.getName(), error);
        } else {
            // The body goes through the same parse, type check and store sequence as the
            // recipients and subject.
            int rc = FormulaParser.parseCore(appDef, body, null, item, index, length);

            if (rc != 0) {
                AppDefinition.appendValidationError(res, context, location, this.getTypeName(), this.getName(), formulaBody);
            } else {
                if (item.item.getResultType() != Value.TEXT) {
                    String error = StringUtils.format(wrongType, new String[]{formulaBody, typeString});
                    AppDefinition.appendValidationError(res, context, location, this.getTypeName(), this.getName(), error);
                }
            }

            this.bodyFormula = item.item;
        }

        // Parse parameter formulas
        paramFormulas = new HashMap<String, FormulaParser>();

        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            // Parameter formulas may have any result type; appendValue formats text, number and
            // date results when the request is built.
            int rc = FormulaParser.parseCore(appDef, pairs.getValue(), null, item, index, length);

            // Return code 1 stores the item held in appDef.evalContext rather than the holder
            // result. Return code 0 stores the holder result, and any other code is turned into an
            // error text using the index and length of the failing position.
            if (rc == 1) {
                paramFormulas.put(pairs.getKey(), appDef.evalContext.item);
            } else if (rc != 0) {
                String errorText;
                errorText = AppDefinition.formulaErrorText(rc, pairs.getValue(), pairs.getKey(),
                        index.value, length.value);
                AppDefinition.appendValidationError(res, context, location, this.getTypeName(),
                        this.getName(), errorText);
            } else {
                paramFormulas.put(pairs.getKey(), item.item);
            }
        }

        // Both connectors are checked against the item names known in this subroutine. The
        // returned string is empty when no validation error was appended.
        AppDefinition.validateItemReference(appDef, res, context, location, this.getTypeName(),
                this.getName(), this.getNextConnectorName(),
                Messages.getText("NextItem_Next"), subroutine);
        AppDefinition.validateItemReference(appDef, res, context, location, this.getTypeName(),
                this.getName(), this.getErrorConnectorName(),
                Messages.getText("NextItem_Err"), subroutine);

        return res.toString();
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {
        // The stopwatch and the metric record in the finally block only do work when metrics apply
        // to this item.
        boolean metric = this.shouldLogMetric(appDef);
        Stopwatch stopwatch = new Stopwatch(metric);
        String toEmails = null;
        String subjectString = null;
        String msgString = null;
        StringBuilder parms = null;

        try {
            try {
                // Each evaluation adds its own error line and throws on failure. The catch below
                // therefore just returns false, ending the step without picking a connector.
                toEmails = evaluateFormula(session, appDef, recipientsFormula,
                        "FormulaRecipients");
                subjectString = evaluateFormula(session, appDef, subjectFormula,
                        "FormulaSubject");
                msgString = evaluateFormula(session, appDef, bodyFormula, "FormulaBody");
                parms = buildParams(session, appDef);
            } catch (Exception ex) {
                // The evaluation error has already been reported
                return false;
            }

            // Over-long content is a handled failure rather than a runtime error. It sets a
            // formatted error, routes to the error connector and returns true; a 65-character
            // subject takes this path.
            if (subjectString.length() > 64) {
                session.clientState.setFormattedError(ErrorCode.SendNotificationSubjectTooLong,
                        Messages.getText("NotificationSubjectLengthExceeded"),
                        new String[]{Integer.toString(64)});
                session.clientState.token = this.getErrorConnectorName();
                return true;
            }

            // The message limit is 140 characters and is checked only after the subject has
            // passed.
            if (msgString.length() > 140) {
                session.clientState.setFormattedError(ErrorCode.SendNotificationMessageTooLong,
                        Messages.getText("NotificationMessageLengthExceeded"),
                        new String[]{Integer.toString(140)});
                session.clientState.token = this.getErrorConnectorName();
                return true;
            }

            // The limit applies to the built "key~value;" string, separators and quoting included.
            if (parms.length() > 1000) {
                session.clientState.setFormattedError(ErrorCode.SendNotificationParametersTooLong,
                        Messages.getText("NotificationParametersLengthExceeded"),
                        new String[]{Integer.toString(1000)});
                session.clientState.token = this.getErrorConnectorName();
                return true;
            }

            try {
                ArrayList<String> errors = new ArrayList<String>();

                // These two fields must be set before sendNotification and buildRecord, since both
                // read them.
                if (!StringUtils.isEmpty(appId)) {
                    appPromoLevel = AppMain.appRepository.appRegion;
                    appEnvironment = AppMain.appRepository.appProduct;
                }

                ServerStatus res = session.client.sendNotification(toEmails, subjectString, msgString, highPriority,
                        appId, appPromoLevel, appEnvironment, notificationType, parms.toString(), errors);

                if (res == ServerStatus.OK) {
                    session.clientState.token = this.getNextConnectorName();
                } else {
                    // A connection failure or timeout is not treated as an error. The request is
                    // queued as a transaction record and the flow continues on the next connector.
                    // Any other non-OK status reports the first server error, or the status code
                    // if none was returned, and routes to the error connector.
                    if (res == ServerStatus.CannotConnect || res == ServerStatus.CommTimeOut) {
                        String logRecord = buildRecord(toEmails, subjectString, msgString, parms);

                        if (session.addTransRecord(0, buildHeader(session), logRecord, null)) {
                            session.clientState.token = this.getNextConnectorName();
                        } else {
                            // If the record can't be queued, an error is logged and execute
                            // returns false, so no connector token is set.
                            Services.fileOptions.logError(1, "Send Notification record was not added.", null);
                            return false;
                        }
                    } else {
                        session.clientState.setError(ErrorCode.SendNotificationFailed,
                                errors.size() > 0 ? errors.get(0) : res.getCode());
                        session.clientState.token = this.getErrorConnectorName();
                    }
                }

                return true;
            } catch (Exception ex) {
                session.addErrorLine(ex.getMessage());
                return false;
            }
        } finally {
            // Runs on every exit, including the early returns and exceptions. Values not yet
            // evaluated are still null, which is why totalLength checks each one for null.
            if (metric) {
                long time = stopwatch.elapsedMillis();
                int totalLength = totalLength(toEmails, notificationType, subjectString,
                        msgString, appId, parms != null ? parms.toString() : null);

                Log.d("SendNotification", "Exec time is " + time);
                Metrics.writeAppItemRecord(ActionType.SendNotification, "SendNotification", String.valueOf(totalLength),
                        null, String.valueOf(time), null);
            }
        }
    }

    /**
     * Sums the character counts of the request parts, counting null as 0, for the metric record.
     * For example, "a@b" plus "INDIV" with everything else null gives 8.
     */
    private int totalLength(String toEmails, String notificationType, String subject, String msg, String appId, String params) {
        int length = 0;
        length += toEmails != null ? toEmails.length() : 0;
        length += notificationType != null ? notificationType.length() : 0;
        length += subject != null ? subject.length() : 0;
        length += msg != null ? msg.length() : 0;
        length += appId != null ? appId.length() : 0;
        length += params != null ? params.length() : 0;
        return length;
    }

    /**
     * Builds the queued payload in a fixed field order, with the protocol delimiter after every
     * field including the last. Reordering the fields would change the record layout.
     */
    private String buildRecord(String toEmails, String subjectString, String msgString, StringBuilder parms) {
        char sep = ProtocolUtil.getDelimiter();

        StringBuilder logRecord = new StringBuilder();              // Final Log Record
        logRecord.append(toEmails);
        logRecord.append(sep);           // E-mails
        logRecord.append(subjectString);
        logRecord.append(sep);       // Subject
        logRecord.append(msgString);
        logRecord.append(sep);            // Message
        // The flag is written as the text "true" or "false".
        logRecord.append(String.valueOf(highPriority));
        logRecord.append(sep);     // High Priority
        logRecord.append(appId);
        logRecord.append(sep);              // App Id
        logRecord.append(appPromoLevel);
        logRecord.append(sep);         // App Promo Level
        logRecord.append(appEnvironment);
        logRecord.append(sep);       // App Environment
        logRecord.append(notificationType);
        logRecord.append(sep);       // Notification type
        logRecord.append(parms);
        logRecord.append(sep);              // Parameters
        return logRecord.toString();
    }


    /**
     * Builds the transaction header as NAME:value| pairs. The result has the form
     * TYPE:S|SITM:<label>|SENV:<product>|SVER:<version>|SPRO:<region>|, taking the last three
     * values from the session.
     */
    private String buildHeader(ClientSession session) {
        Character separator = ':';
        Character delimiter = '|';
        return String.format("%s%c%c%c", "TYPE", separator, 'S', delimiter) +
                String.format("%s%c%s%c", "SITM", separator, this.getLabel(), delimiter) +
                String.format("%s%c%s%c", "SENV", separator, session.appProduct, delimiter) +
                String.format("%s%c%s%c", "SVER", separator, session.sessionVersion, delimiter) +
                String.format("%s%c%s%c", "SPRO", separator, session.appRegion, delimiter);
    }

    /**
     * A missing connector gives an empty name, which is what gets stored as the session token.
     */
    private String getNextConnectorName() {
        return nextConnector == null ? "" : nextConnector.label;
    }

    private String getErrorConnectorName() {
        return errorConnector == null ? "" : errorConnector.label;
    }

    // --- Private methods/functions --------------------------------------------------------------
    private String evaluateFormula(ClientSession session, AppDefinition appDef,
                                   FormulaParser f, String errorName) throws Exception {
        PageHolder resultHolder = new PageHolder();

        int rc = f.calculate(session, resultHolder);

        if (rc != 0) {
            String error = Messages.getTextFrom(0, "EvalFormulaErr");
            error = StringUtils.formatString(error, Messages.getTextFrom(0, errorName));

            session.addErrorLine(error);
            throw new Exception();
        }

        return resultHolder.page.text;
    }

    /**
     * Evaluates each parameter formula in turn and joins the results as key~quoted;. For a key n
     * whose number result is 5, appendValue gives 5, which is passed through
     * AppDefinition.quoteString and followed by ';'.
     */
    private StringBuilder buildParams(ClientSession session, AppDefinition appDef) throws Exception {
        StringBuilder parms = new StringBuilder();

        Iterator<Map.Entry<String, FormulaParser>> it = paramFormulas.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FormulaParser> pairs = it.next();
            StringBuffer value = new StringBuffer();

            value.append(pairs.getKey());
            value.append('~');

            // calculate is called without a holder here, so the result is read back from the
            // parser itself in appendValue.
            int rc = pairs.getValue().calculate(session);

            if (rc != 0) {
                String error = Messages.getTextFrom(0, "EvalParameterErr");
                error = StringUtils.format(error, new String[]{pairs.getKey(), this.getLabel()});

                // On the first failing parameter, the error names both the key and this item's
                // label, and no further parameters are evaluated.
                session.addErrorLine(error);
                throw new Exception();
            }

            // Translate data type to quoted string
            StringBuffer parmValue = new StringBuffer();

            appendValue(pairs, parmValue);

            value.append(AppDefinition.quoteString(parmValue.toString()));
            parms.append(value);

            parms.append(';');

        }

        return parms;
    }

    /**
     * Appends the pair's value to the buffer, formatted by its result type
     */
    private void appendValue(Map.Entry<String, FormulaParser> pairs, StringBuffer parmValue) {
        // Result type 3 is written as a StrToDate call with a yyyyMMdd date and that pattern, type
        // 2 as the plain number, and type 1 as the text in double quotes. Any other result type
        // leaves the buffer empty.
        switch (pairs.getValue().getResultType()) {
            case 3: // date
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);

                parmValue.append("StrToDate(");
                parmValue.append("\"");
                parmValue.append(sdf.format(pairs.getValue().getDate()));
                parmValue.append("\"");
                parmValue.append(",");
                parmValue.append("\"");
                parmValue.append("yyyyMMdd");
                parmValue.append("\"");
                parmValue.append(")");
                break;

            case 2: // number
                parmValue.append(String.valueOf(pairs.getValue().getNumber()));
                break;

            case 1: // string
                parmValue.append("\"");
                parmValue.append(pairs.getValue().getText());
                parmValue.append("\"");
                break;
        }
    }
}
