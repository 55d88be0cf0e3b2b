/*
 * Sends an email from an app flow by queuing a mail record for the server. load reads "key:value"
 * definition lines into the recipient, cc, bcc, subject, body and attachment texts and the flags.
 * render parses those texts into formulas, checks that each one yields text, and returns any
 * validation messages. execute evaluates the stored formulas, builds one delimiter-separated
 * record, queues it with an environment header, and sets the session token to the next or error
 * connector's label. The formula fields are filled only by render, so load and render must run
 * before execute.
 */
package app.flow.step;

import com.brinetia.mobileclient.appmain.AppMain;

import app.comm.status.ProtocolUtil;
import app.comm.status.ServerVersion;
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
import app.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Represents an email connector
 */
public final class EmailConnector extends FlowItem {

    /**
     * Subject
     */
    private String subject;

    /**
     * Body
     */
    private String body;
    
    /**
     * True to add URL encoding on values, false otherwise
     */
    private boolean urlEncoded;

    /**
     * Formulas for recipients, cc, bcc, subject and body
     */
    private FormulaParser recipientFormula, ccFormula, bccFormula, subjectFormula, bodyFormula;

    /**
     * Normal and error connectors
     */
    private StringPair nextConnector, errorConnector;

    /**
     * Attachment names, e.g., label names and/or formula
     */
    private ArrayList<String> attachmentNames = new ArrayList<String>();

    /**
     * Definition keys
     */
    private static String SUBJECT_KEY = "msubj", BODY_KEY = "mbody",
            HTML_PART_KEY = "mhp",
            SEND_IMMEDIATE_KEY = "msi",
            HTML_KEY = "mhtm",
            ATTACHMENTS_KEY = "match",
            TO_KEY = "mto", CC_KEY = "mcc", BCC_KEY = "mbcc";
    
    /**
     * Recipients
     */
    private String recipients, ccRecipients, bccRecipients;

    /**
     * HTML part flag passed to the server
     */
    private boolean htmlPart = false;

    /**
     * Attempt to send the e-mail (sync) before going to the next command
     */
    private boolean sendImmediately = false;

    /**
     * Whether subject/body represent HTML
     */
    private boolean isHtml = false;

    /**
     * True to skip authentication
     */
    private boolean anonymous = false;

    /**
     * Formula solvers for attachments
     */
    private ArrayList<FormulaParser> attachmentFormulas = new ArrayList<FormulaParser>();

    /**
     * @param itemId   item label
     * @param itemName item name
     */
    public EmailConnector(String itemId, String itemName) {
        // The formula fields stay null until render parses the loaded texts, and
        // attachmentFormulas starts empty.
        super(itemId, itemName);
    }

    /**
     * Null or empty input is returned unchanged. A path under the app's local file path loses the
     * text after its last dot, so "<prefix>/photo.jpg" becomes "<prefix>/photo" and
     * "<prefix>/a.b.c" becomes "<prefix>/a.b". Any other value is returned as given.
     */
    private String stripExtension(String s) {
        if (StringUtils.isEmpty(s)) {
            return s;
        }
        //only strip the extension from files under the app's file prefix
        if (s.startsWith(AppMain.appRepository.configStore.getLocalFilePath())) {
            // lastIndexOf finds the final dot only; a path with no dot at all is kept whole.
            int dot = s.lastIndexOf('.');
            return (dot < 0) ? s : s.substring(0, dot);
        } else {
            return s;
        }
    }

    /**
     * Removes the delimiter char from a value and URL-encodes it if required.
     *
     * @param value Original value that may have bad chars
     * @return A copy of original string with bad chars removed if any, or
     *         the original string
     */
    private String encodeField(String value)
            throws UnsupportedEncodingException {
        // Every occurrence of the protocol delimiter is removed first, so a value cannot add extra
        // fields to the record that execute joins with that delimiter. Encoding runs after the
        // removal, and only when load set urlEncoded for a newer server; URLEncoder then turns
        // spaces into '+' and other reserved characters into %XX escapes.
        value = value.replaceAll(String.valueOf(ProtocolUtil.getDelimiter()), "");
        if (urlEncoded) {
            value = URLEncoder.encode(value, "UTF-8");
        }
        return value;
    }

    /**
     * Returns an empty label when no "next" connector was loaded, so callers never need a null
     * check.
     */
    private String getNextLabel() {
        return (null == nextConnector) ? "" : nextConnector.label;
    }

    /**
     * Returns an empty label when no "errnext" connector was loaded; render validates this empty
     * label too.
     */
    private String getErrorLabel() {
        return (null == errorConnector) ? "" : errorConnector.label;
    }

    /**
     * Evaluates the formulas and sends the email command
     *
     * @return true if the email was sent or the error connector was taken
     */
    @Override
    public boolean execute(ClientSession session, AppDefinition app) {
        // One holder serves every formula and each calculate overwrites ph.page.text, so each
        // result must be read before the next formula runs.
        PageHolder ph = new PageHolder();
        int errloc;
        String recipientValue, subjectValue, bodyValue, ccValue, bccValue;
        // Recipients are required, so this formula is evaluated without an emptiness check. A
        // nonzero error location adds an error line and returns false before anything is cached or
        // queued.
        errloc = recipientFormula.calculate(session, ph);
        if (errloc != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
                    Messages.getMessage(0, "FormulaRecipients")));
            return false;
        }

        // The value defaults to "" so that the record stays well formed if encoding throws. UTF-8
        // is always supported on the Java platform, so the catch is not reached in practice.
        recipientValue = "";
        try {
            recipientValue = encodeField(ph.page.text);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        subjectValue = "";
        // The subject formula is evaluated only when subject text was loaded. This matches render,
        // which parses subjectFormula only in that case, so an empty subject sends an empty field.
        if (!StringUtils.isEmpty(subject)) {
            errloc = subjectFormula.calculate(session, ph);
            if (errloc != 0) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
                        Messages.getMessage(0, "FormulaSubject")));
                return false;
            }
            try {
                subjectValue = encodeField(ph.page.text);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        bodyValue = "";
        // The body follows the same rule as the subject: no loaded text means no evaluation and an
        // empty field.
        if (!StringUtils.isEmpty(body)) {
            errloc = bodyFormula.calculate(session, ph);
            if (errloc != 0) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
                        Messages.getMessage(0, "FormulaBody")));
                return false;
            }
            try {
                bodyValue = encodeField(ph.page.text);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Attachment values are neither stripped of the delimiter nor URL-encoded. Each one only
        // has its extension removed, and the values are joined with ';' further down.
        ArrayList<String> attachValues = new ArrayList<String>();
        for (int i = 0; i < attachmentFormulas.size(); i++) {
            errloc = attachmentFormulas.get(i).calculate(session, ph);
            if (errloc != 0) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
                        Messages.getMessage(0, "FormulaAttachment")));
                return false;
            }
            // The value is read at once because the next calculate overwrites ph.page.text. For
            // example, "<prefix>/scan.pdf" is stored as "<prefix>/scan".
            attachValues.add(stripExtension(ph.page.text));
        }

        ccValue = "";
        // The cc and bcc formulas are evaluated only when their texts were loaded, which matches
        // the fields render fills.
        if (!StringUtils.isEmpty(ccRecipients)) {
            errloc = ccFormula.calculate(session, ph);
            if (errloc != 0) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
                        Messages.getMessage(0, "FormulaCC")));
                return false;
            }
            try {
                ccValue = encodeField(ph.page.text);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        bccValue = "";
        if (!StringUtils.isEmpty(bccRecipients)) {
            errloc = bccFormula.calculate(session, ph);
            if (errloc != 0) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
                        Messages.getMessage(0, "FormulaBCC")));
                return false;
            }
            try {
                bccValue = encodeField(ph.page.text);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // prompt for credentials unless the email is sent anonymously
        boolean bAuthenticate = !anonymous && session.isReservedUser();
        if (bAuthenticate) {
            if (!session.isHostActive()) {
                session.clientState.setError(ErrorCode.AuthenticationFailed, Messages.getMessage("AuthenticationCanceledError"));
                if (errorConnector == null) {
                    session.addErrorLine(session.clientState.getStatusMessage());
                    return false;
                }
                session.clientState.token = getErrorLabel();
                return true;
            }
        }

        //save the attachments for this item
        if (attachValues.size() > 0) {
            // Only a non-empty attachment list is stored under this item's label. The code below
            // reads back whatever list the session holds under that label and then removes it.
            session.addCachedList(getLabel(), attachValues);
        }

        // The record has eight fields separated by the delimiter, in this order: recipients,
        // subject, body, htmlPart, cc, bcc, isHtml, attachments. The booleans are written as
        // "true" or "false". With delimiter d, no cc, no bcc and no attachments, the record reads
        // "a@x d Hi d Text d false d  d  d false d ".
        char cDel = ProtocolUtil.getDelimiter();
        StringBuilder sbData = new StringBuilder();
        sbData.append(recipientValue);
        sbData.append(cDel);
        sbData.append(subjectValue);
        sbData.append(cDel);
        sbData.append(bodyValue);
        sbData.append(cDel);
        sbData.append(String.valueOf(htmlPart));
        sbData.append(cDel);
        sbData.append(ccValue);
        sbData.append(cDel);
        sbData.append(bccValue);
        sbData.append(cDel);
        sbData.append(String.valueOf(isHtml));
        sbData.append(cDel);

        // Cached attachment values are joined with ';' and no trailing separator, so
        // ["<prefix>/a", "<prefix>/b"] becomes "<prefix>/a;<prefix>/b".
        StringBuffer listNetinfo = new StringBuffer();

        ArrayList<String> list = session.getCachedList(getLabel());
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (listNetinfo.length() > 0) {
                    listNetinfo.append(';');
                }
                listNetinfo.append(list.get(i));
            }
        }

        sbData.append(listNetinfo.toString());

        //delete the file references of this item
        session.removeCachedList(getLabel());

        // The header is a series of NAME:value| pairs. It starts with "TYPE:E|" and then adds the
        // item label, product, session version and region. For an item labelled Mail1 the second
        // pair is "SITM:Mail1|".
        String mobileEnv = String.format("%s%c%c%c", "TYPE", ':', 'E', '|');
        mobileEnv += String.format("%s%c%s%c", "SITM", ':', getLabel(), '|');
        mobileEnv += String.format("%s%c%s%c", "SENV", ':', session.appProduct, '|');
        mobileEnv += String.format("%s%c%s%c", "SVER", ':', session.sessionVersion, '|');
        mobileEnv += String.format("%s%c%s%c", "SPRO", ':', session.appRegion, '|');

        // The token is set only after the record is stored. When sendImmediately is set and
        // communication is enabled, pending records are sent synchronously first. If storing
        // fails, the method returns false without moving the token or adding an error line.
        if (session.addTransRecord(0, mobileEnv, sbData.toString(), null)) {
            //synchronize right away if requested
            if (sendImmediately && session.isCommEnabled()) {
                session.sendPendingRecords();
            }
            session.clientState.token = getNextLabel();
            return true;
        }

        return false;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> data) {
        String desc;
        // Each entry is split at its first colon, so values may themselves contain colons. Entries
        // with no colon, an empty key (k == 0) or an empty value are skipped, which leaves the
        // field's earlier value in place.
        for (int i = 0; i < data.size(); i++) {
            desc = data.get(i);
            int k = desc.indexOf(':');
            if (k < 1 || k == (desc.length() - 1)) {
                continue;
            }
            // The key is lower-cased with Locale.US so that "MTO:..." matches "mto" on any device
            // locale; the value keeps its case.
            String key = desc.substring(0, k).toLowerCase(Locale.US);
            String value = desc.substring(k + 1);
            if (key.equals(TO_KEY)) {
                recipients = AppDefinition.unquote(value);
            } else if (key.equals(CC_KEY)) {
                ccRecipients = AppDefinition.unquote(value);
            } else if (key.equals(BCC_KEY)) {
                bccRecipients = AppDefinition.unquote(value);
            } else if (key.equals(SUBJECT_KEY)) {
                subject = AppDefinition.unquote(value);
            } else if (key.equals(BODY_KEY)) {
                body = AppDefinition.unquote(value);
            } else if (key.equals(HTML_PART_KEY)) {
                htmlPart = AppDefinition.parseYesNo(value, false);
            } else if (key.equals(SEND_IMMEDIATE_KEY)) {
                sendImmediately = AppDefinition.parseYesNo(value, false);
            } else if (key.equals(HTML_KEY)) {
                isHtml = AppDefinition.parseYesNo(value, false);
            } else if (key.equals(ATTACHMENTS_KEY)) {
                // The list is split on ';' and each name is unquoted and appended. Names build up
                // across repeated keys or repeated load calls. If splitting throws, the exception
                // is printed and the entry is dropped; names added before a later failure stay in
                // the list.
                try {
                    ArrayList<String> files = AppDefinition.splitFields(value, ';');
                    for (int j = 0; j < files.size(); j++) {
                        attachmentNames.add(AppDefinition.unquote(files.get(j)));
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            } else if (key.equals("next")) {
                nextConnector = parseConnector(value, "NextConnector");
            } else if (key.equals("errnext")) {
                errorConnector = parseConnector(value, "OnErrorConnector");
            } else if (key.equals("anon")) {
                anonymous = AppDefinition.parseYesNo(value, false);
            }
        }
        // URL encoding is switched on only for servers later than the named version. load never
        // sets it back to false.
        if (ProtocolUtil.serverVersion.isAfter(ServerVersion.MEPServerVersion9_0_ToSP3)) {
            urlEncoded = true;
        }
        // The method returns true whatever the entries contained; unknown keys are ignored.
        return true;
    }

    /**
     * Validate for a typical connector with one destination
     *
     * @param app    the current application
     * @param context    output string prefix, e.g., <!tr>
     * @param location   suffix, e.g., </tr>
     * @param subroutine the subroutine the item is in, for forward checks
     */
    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {
        // Every problem is appended to outhtm, so an empty return string means the item passed
        // validation.
        StringBuilder outhtm = new StringBuilder();
        ItemHolder item = new ItemHolder();
        IntHolder errorPos = new IntHolder();
        IntHolder errorLen = new IntHolder();
        // The list is cleared so that rendering again does not duplicate the attachment formulas
        // that execute evaluates.
        attachmentFormulas.clear();
        //recipients
        if (StringUtils.isEmpty(recipients)) {
            // Missing recipients only adds a message; recipientFormula keeps any value it already
            // had.
            AppDefinition.appendValidationError(outhtm,
                    context, location,
                    getTypeName(), getName(),
                    Messages.getMessage("ValidErr_RecipientNotDefined"));
        } else {
            // item, errorPos and errorLen are shared by every parse below, so each formula must be taken
            // from item.item before the next parse.
            if (0 != FormulaParser.parseCore(app, recipients, null, item, errorPos, errorLen)) {
                //error
                AppDefinition.appendValidationError(outhtm,
                        context, location,
                        getTypeName(), getName(),
                        Messages.getMessage("FormulaRecipients"));
            } else {
                //check type
                if (item.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(outhtm,
                            context, location,
                            getTypeName(), getName(),
                            StringUtils.format(Messages.getMessage("TypeString"),
                                    new String[]{
                                            Messages.getMessage("FormulaRecipients"),
                                            Messages.getMessage("ValidErr_FormulaResWrongType")
                                    }));
                }
            }
            // The field receives item.item even when the parse or the type check failed. Only
            // attachments are filtered by the result of the checks.
            recipientFormula = item.item;
        }

        //cc
        if (!StringUtils.isEmpty(ccRecipients)) {
            // As with recipients, ccFormula is assigned whatever item.item holds after this parse,
            // whether or not it succeeded.
            if (0 != FormulaParser.parseCore(app, ccRecipients, null, item, errorPos, errorLen)) {
                //error
                AppDefinition.appendValidationError(outhtm,
                        context, location,
                        getTypeName(), getName(),
                        Messages.getMessage("FormulaCC"));
            } else {
                //check type
                if (item.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(outhtm,
                            context, location,
                            getTypeName(), getName(),
                            StringUtils.format(Messages.getMessage("TypeString"),
                                    new String[]{
                                            Messages.getMessage("FormulaCC"),
                                            Messages.getMessage("ValidErr_FormulaResWrongType")
                                    }));
                }
            }
            ccFormula = item.item;
        }

        //bcc
        if (!StringUtils.isEmpty(bccRecipients)) {
            if (0 != FormulaParser.parseCore(app, bccRecipients, null, item, errorPos, errorLen)) {
                //error
                AppDefinition.appendValidationError(outhtm,
                        context, location,
                        getTypeName(), getName(),
                        Messages.getMessage("FormulaBCC"));
            } else {
                //check type
                if (item.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(outhtm,
                            context, location,
                            getTypeName(), getName(),
                            StringUtils.format(Messages.getMessage("TypeString"),
                                    new String[]{
                                            Messages.getMessage("FormulaBCC"),
                                            Messages.getMessage("ValidErr_FormulaResWrongType")
                                    }));
                }
            }
            bccFormula = item.item;
        }

        //subject
        if (!StringUtils.isEmpty(subject)) {
            // The subject and body parses follow the same pattern. Each formula field is set only
            // when its text is non-empty, which matches the guards in execute.
            if (0 != FormulaParser.parseCore(app, subject, null, item, errorPos, errorLen)) {
                //error
                AppDefinition.appendValidationError(outhtm,
                        context, location,
                        getTypeName(), getName(),
                        Messages.getMessage("FormulaSubject"));
            } else {
                //check type
                if (item.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(outhtm,
                            context, location,
                            getTypeName(), getName(),
                            StringUtils.format(Messages.getMessage("TypeString"),
                                    new String[]{
                                            Messages.getMessage("FormulaSubject"),
                                            Messages.getMessage("ValidErr_FormulaResWrongType")
                                    }));
                }
            }
            subjectFormula = item.item;
        }

        //body
        if (!StringUtils.isEmpty(body)) {
            if (0 != FormulaParser.parseCore(app, body, null, item, errorPos, errorLen)) {
                //error
                AppDefinition.appendValidationError(outhtm,
                        context, location,
                        getTypeName(), getName(),
                        Messages.getMessage("FormulaBody"));
            } else {
                //check type
                if (item.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(outhtm,
                            context, location,
                            getTypeName(), getName(),
                            StringUtils.format(Messages.getMessage("TypeString"),
                                    new String[]{
                                            Messages.getMessage("FormulaBody"),
                                            Messages.getMessage("ValidErr_FormulaResWrongType")
                                    }));
                }
            }
            bodyFormula = item.item;
        }

        // An attachment formula is kept only if it parses and yields text. execute may therefore
        // evaluate fewer attachments than attachmentNames holds, and a rejected name produces a
        // message here rather than an error at run time.
        for (int i = 0; i < attachmentNames.size(); i++) {
            //process each attachment
            if (0 != FormulaParser.parseCore(app, attachmentNames.get(i), null, item, errorPos, errorLen)) {
                //error
                AppDefinition.appendValidationError(outhtm,
                        context, location,
                        getTypeName(), getName(),
                        Messages.getMessage("FormulaAttachment"));
            } else {
                //check type
                if (item.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(outhtm,
                            context, location,
                            getTypeName(), getName(),
                            StringUtils.format(Messages.getMessage("TypeString"),
                                    new String[]{
                                            Messages.getMessage("FormulaAttachment"),
                                            Messages.getMessage("ValidErr_FormulaResWrongType")
                                    }));
                } else {
                    attachmentFormulas.add(item.item);
                }
            }
        }

        //NEXT (always)
        AppDefinition.validateItemReference(app, outhtm, context, location,
                getTypeName(), getName(),
                getNextLabel(), Messages.getMessage("NextItem_Next"), subroutine);
        //ON ERROR (even if its null)
        AppDefinition.validateItemReference(app, outhtm, context, location,
                getTypeName(), getName(),
                getErrorLabel(), Messages.getMessage("NextItem_Err"), subroutine);

        return outhtm.toString();
    }

    /**
     * @return always false
     */
    @Override
    public boolean validate(ClientSession session, ArrayList<String> data) {
        // This method ignores the session and the data and returns false without any other effect.
        return false;
    }

    /**
     * @return "Email"
     */
    @Override
    public String getTypeName() {
        // This type name appears in every validation message that render produces.
        return "Email";
    }

    /**
     * @return an empty detail
     */
    @Override
    public String getDetail() {
        // The detail is always empty, whatever the item's settings.
        return "";
    }
}
