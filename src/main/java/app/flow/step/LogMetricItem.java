/*
 * Implements a flow step that evaluates up to five formulas and sends them as one custom metrics
 * record. load() copies the expression strings and the next connector out of the step parameters.
 * render() parses each expression into its ItemHolder, checks the result types and returns any
 * problems as text. execute() evaluates the parsed holders, so it depends on render() having
 * filled eventTypeFormula and eventIdFormula first. Event type and event ID are required text
 * formulas, data1 and data2 are optional text, and duration is an optional number. After sending,
 * execute() points the session's client token at the next step and keeps an optional trace line
 * for getDetail().
 */
package app.flow.step;

import app.cache.list.SessionTracer;
import app.device.ActionCategory;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

/**Backing object for the LogMetric action step.*/
public class LogMetricItem extends FlowItem {
    
    /** formula expression evaluated at runtime to the String passed as event type to the metrics event */
    protected String eventTypeExpr;
    /** contains parsed formula (see {@link #eventTypeExpr})*/
    private ItemHolder eventTypeFormula;
    
    /** formula expression evaluated at runtime to the String passed as event ID to the metrics event */
    protected String eventIdExpr;
    /** contains parsed formula (see {@link #eventIdExpr})*/
    private ItemHolder eventIdFormula;
    
    /** formula expression evaluated at runtime to the String passed as data1 to the metrics event */
    protected String data1Expr;
    /** contains parsed formula (see {@link #data1Expr})*/
    private ItemHolder data1Formula;
    
    /** formula expression evaluated at runtime to the String passed as data2 to the metrics event */
    protected String data2Expr;
    /** contains parsed formula (see {@link #data2Expr})*/
    private ItemHolder data2Formula;
    
    /** formula expression evaluated at runtime to the number passed as duration to the metrics event */
    protected String durationExpr;
    /** contains parsed formula (see {@link #durationExpr})*/
    private ItemHolder durationFormula;
    
    /** pre-loaded with next step id at load time */
    private StringPair nextLink;
    
    // internal log buffer, returned by getDetail()
    private StringBuilder logBuffer = new StringBuilder();

    public LogMetricItem(String itemId, String itemName) {
        super(itemId, itemName);
    }

    @Override
    public String getTypeName() {
        return "LogMetric";
    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        
        // All problems found are appended to rcvr, and an empty returned string means nothing was
        // appended. errorPos and errorLen are reused by every parse below, so each error call
        // reads whatever the most recent parse left in them.
        StringBuilder rcvr = new StringBuilder();
        IntHolder errorPos = new IntHolder();
        IntHolder errorLen = new IntHolder();
        
        // event type 
        if (StringUtils.isEmpty(eventTypeExpr)) {
            // Event type is required. An empty expression is reported as formula error code 1
            // without parsing, and eventTypeFormula is not rebuilt.
            AppDefinition.appendFormulaError(rcvr, context, location, 
                    this.getTypeName(), this.getName(), Messages.getMessage("FormulaEventType"), 1, 
                    eventTypeExpr, errorPos.value, errorLen.value);
        } else {
            // A fresh holder is created on every render, so the result of an earlier parse is
            // replaced rather than reused.
            eventTypeFormula = new ItemHolder();
            int funResult = FormulaParser.parseCore(appDef, eventTypeExpr, null, eventTypeFormula,
                    errorPos, errorLen);
            if (funResult != 0) {
                AppDefinition.appendFormulaError(rcvr, context, location, this.getTypeName(),
                        this.getName(), Messages.getMessage("FormulaEventType"), funResult, eventTypeExpr, 
                        errorPos.value, errorLen.value);
            } else {
                // Parsing succeeded but the formula does not yield text. The type mismatch goes
                // through the validation-error path rather than the formula-error path, and the
                // parsed item stays in the holder.
                if (eventTypeFormula.item.getResultType() != Value.TEXT) {
                    String [] args = { Messages.getMessage("FormulaEventType"),
                            Messages.getMessage("ValidErr_FormulaResWrongType") };
                    AppDefinition.appendValidationError(rcvr, context, location, this.getTypeName(), this.getName(),
                            StringUtils.format(Messages.getMessage("TypeString"), args));
                }
            }
        }
        
        // event ID 
        if (StringUtils.isEmpty(eventIdExpr)) {
            // Event ID follows the same required-field rules as event type: an empty expression is
            // reported with code 1, and a non-empty one is parsed into a new holder.
            AppDefinition.appendFormulaError(rcvr, context, location, 
                    this.getTypeName(), this.getName(), Messages.getMessage("FormulaEventID"), 1, 
                    eventIdExpr, errorPos.value, errorLen.value);
        } else {
            eventIdFormula = new ItemHolder();
            int funResult = FormulaParser.parseCore(appDef, eventIdExpr, null, eventIdFormula,
                    errorPos, errorLen);
            if (funResult != 0) {
                AppDefinition.appendFormulaError(rcvr, context, location, this.getTypeName(),
                        this.getName(), Messages.getMessage("FormulaEventID"), funResult, eventIdExpr, 
                        errorPos.value, errorLen.value);
            } else {
                // Event ID must yield text, because execute() reads it from page.text.
                if (eventIdFormula.item.getResultType() != Value.TEXT) {
                    String [] args = { Messages.getMessage("FormulaEventID"),
                            Messages.getMessage("ValidErr_FormulaResWrongType") };
                    AppDefinition.appendValidationError(rcvr, context, location, this.getTypeName(), this.getName(),
                            StringUtils.format(Messages.getMessage("TypeString"), args));
                }
            }
        }
        
        // data1 
        if (!StringUtils.isEmpty(data1Expr)) {
            // Data1 is optional. When the expression is empty nothing is parsed, data1Formula
            // stays null unless set earlier, and execute() then passes null for data1.
            data1Formula = new ItemHolder();
            int funResult = FormulaParser.parseCore(appDef, data1Expr, null, data1Formula, errorPos,
                    errorLen);
            // For the optional fields, code 1 is not reported as an error. The holder takes
            // appDef.evalContext.item instead, and execute() evaluates that item.
            if (funResult == 1) {
                data1Formula.item = appDef.evalContext.item;
            }
            else if (funResult != 0) {
                AppDefinition.appendFormulaError(rcvr, context, location, this.getTypeName(),
                        this.getName(), Messages.getMessage("FormulaData1"), funResult, data1Expr, 
                        errorPos.value, errorLen.value);
            }
            else {
                if (data1Formula.item.getResultType() != Value.TEXT) {
                    String [] args = { Messages.getMessage("FormulaData1"),
                            Messages.getMessage("ValidErr_FormulaResWrongType") };
                    AppDefinition.appendValidationError(rcvr, context, location, this.getTypeName(), this.getName(),
                            StringUtils.format(Messages.getMessage("TypeString"), args));
                }
            }
        }
        
        // data2
        if (!StringUtils.isEmpty(data2Expr)) {
            data2Formula = new ItemHolder();
            int funResult = FormulaParser.parseCore(appDef, data2Expr, null, data2Formula, errorPos,
                    errorLen);
            // Same code-1 fallback as data1: data2Formula takes the context item instead of
            // raising an error.
            if (funResult == 1) {
                data2Formula.item = appDef.evalContext.item;
            }
            else if (funResult != 0) {
                AppDefinition.appendFormulaError(rcvr, context, location, this.getTypeName(),
                        this.getName(), Messages.getMessage("FormulaData2"), funResult, data2Expr,
                        errorPos.value, errorLen.value);
            }
            else {
                if (data2Formula.item.getResultType() != Value.TEXT) {
                    String [] args = { Messages.getMessage("FormulaData2"),
                            Messages.getMessage("ValidErr_FormulaResWrongType") };
                    AppDefinition.appendValidationError(rcvr, context, location, this.getTypeName(), this.getName(),
                            StringUtils.format(Messages.getMessage("TypeString"), args));
                }
            }
        }
        
        // duration
        if (!StringUtils.isEmpty(durationExpr)) {
            // Duration is optional like data1 and data2, and it uses the same code-1 fallback to
            // appDef.evalContext.item.
            durationFormula = new ItemHolder();
            int funResult = FormulaParser.parseCore(appDef, durationExpr, null, durationFormula,
                    errorPos, errorLen);
            if (funResult == 1) {
                durationFormula.item = appDef.evalContext.item;
            }
            else if (funResult != 0) {
                AppDefinition.appendFormulaError(rcvr, context, location, this.getTypeName(),
                        this.getName(), Messages.getMessage("FormulaDuration"), funResult, durationExpr,
                        errorPos.value, errorLen.value);
            }
            else {
                // Duration must be numeric rather than text, because execute() reads page.number
                // and converts it to an integer string.
                if (durationFormula.item.getResultType() != Value.NUMBER) {
                    String [] args = { Messages.getMessage("FormulaDuration"),
                            Messages.getMessage("ValidErr_FormulaResWrongType") };
                    AppDefinition.appendValidationError(rcvr, context, location, this.getTypeName(), this.getName(),
                            StringUtils.format(Messages.getMessage("TypeString"), args));
                }
            }
        }
        
        // next connector
        AppDefinition.validateItemReference(appDef, rcvr, context, location, this.getTypeName(), 
                this.getName(), getNextName(), Messages.getMessage("NextItem_Next"), subroutine);
        
        return rcvr.toString();
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {
        // Performs no field checks; this step always accepts the submitted fields.
        return true;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> stepParams) {
        // Each parameter is a "key:value" entry. Keys are matched case-sensitively, unknown keys
        // and entries with fewer than two parts are skipped, and a repeated key overwrites the
        // earlier value. If anything throws, two error lines are added and false is returned, but
        // fields assigned before the failure keep their values.
        int cursor = 0;
        try {
            while (cursor < stepParams.size()) {
                // Only the first two parts returned by splitFields are used as key and value.
                ArrayList<String> kv = AppDefinition.splitFields(stepParams.get(cursor), ':');
                if (kv.size() >= 2){
                    String key = kv.get(0);
                    String value = kv.get(1);
                    if (key.equals("evt")) {
                        eventTypeExpr = AppDefinition.unquote(value);
                    } else if (key.equals("evid")) {
                        eventIdExpr = AppDefinition.unquote(value);
                    } else if (key.equals("dt1")) {
                        data1Expr = AppDefinition.unquote(value);
                    } else if (key.equals("dt2")) {
						data2Expr = AppDefinition.unquote(value);
					} else if (key.equals("dur")) {
						durationExpr = AppDefinition.unquote(value);
					} else if (key.equals("next")) { // next item (connector)
                        nextLink = FlowItem.parseConnector(value, "NextConnector");
                    }
                }
                cursor++;
            }
        } catch (Exception ex) {
            session.addErrorLine(ex.getMessage());
            session.addErrorLine(StringUtils.format(Messages.getMessage(0, "LoadingItem2Param"),
                    new String[] { getTypeName(), getLabel()}));
            return false;
        }
        return true;
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {
        
        // re/initialize the internal log buffer
        logBuffer.setLength(0);
        
        // evaluate event type
        PageHolder evaluationResultHolder = new PageHolder();
        // The same PageHolder is passed to every calculate call, so each result is copied into a
        // local right after its call. Any non-zero code stops the step with an error line and
        // returns false, before the metric is sent or the token changes.
        int funResult = eventTypeFormula.item.calculate(session, evaluationResultHolder);
        if (funResult != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
                    Messages.getMessage(0, "FormulaEventType")));
            return false;
        }
        String eventType = evaluationResultHolder.page.text;
        
        // evaluate event ID
        funResult = eventIdFormula.item.calculate(session, evaluationResultHolder);
        if (funResult != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
                    Messages.getMessage(0, "FormulaEventID")));
            return false;
        }
        String eventId = evaluationResultHolder.page.text;
        
        // evaluate data1
        String data1 = null;
        // An optional formula is evaluated only when both the holder and its item exist; otherwise
        // its value stays null and is sent as null.
        if (data1Formula != null && data1Formula.item != null) {
            funResult = data1Formula.item.calculate(session, evaluationResultHolder);
            if (funResult != 0) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
                        Messages.getMessage(0, "FormulaData1")));
                return false;
            }
            data1 = evaluationResultHolder.page.text;
        }
        
        // evaluate data2
        String data2 = null;
        if (data2Formula != null && data2Formula.item != null) {
            funResult = data2Formula.item.calculate(session, evaluationResultHolder);
            if (funResult != 0) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
                        Messages.getMessage(0, "FormulaData2")));
                return false;
            }
            data2 = evaluationResultHolder.page.text;
        }
        
        // evaluate duration
        String duration = null;
        if (durationFormula != null && durationFormula.item != null) {
            funResult = durationFormula.item.calculate(session, evaluationResultHolder);
            if (funResult != 0) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"),
                        Messages.getMessage(0, "FormulaDuration")));
                return false;
            }
            // The numeric result is narrowed with an int cast, which truncates toward zero: 12.9
            // becomes "12" and -3.7 becomes "-3". Values beyond the int range clamp to
            // Integer.MAX_VALUE or Integer.MIN_VALUE, and NaN becomes "0".
            duration = String.valueOf((int)evaluationResultHolder.page.number);
        }
        
        // store the event in the internal buffer when application tracing is enabled
        if (session.tracer.isTypeEnabled(SessionTracer.TraceCategory.Application)) {
            // The trace line is built only when application tracing is on. Otherwise logBuffer
            // stays empty after the reset at the top of execute(), and getDetail() returns "".
            logBuffer.append(StringUtils.format("EventCategory: {0} EventID: {1},  data1: {2}, data2: {3}, duration: {4} ",
                    eventType,
                    eventId,
                    data1, 
                    data2, 
                    duration));
        }
        // Called whether or not tracing is enabled; whether anything is actually written is
        // decided inside sendMetric.
        sendMetric(eventType, eventId, data1, data2, duration);
        
        // boiler-plate state post-processing: 
        session.clientState.token = this.getNextName();
        
        return true;
    }

    @Override
    protected String getDetail() {
        // returning here the internal log buffer
        return logBuffer.toString();
    }
    
    /**
     * Returns "" when load() found no "next" entry. render() validates that value as the next-item
     * reference, and execute() stores it as the client token.
     */
    public String getNextName() {
        // pre-loaded in the load step
        if (nextLink == null) { return ""; }
        else                  { return nextLink.label; }
    }
    
    /**
     * Writes a CUSTOM-category record only when Metrics.shouldLogCustomMetric() is true. Otherwise
     * the evaluated values are dropped, and execute() still returns true and moves to the next
     * step.
     */
    protected void sendMetric(String eventType, String eventId, String data1, String data2, String duration) {
        if (Metrics.shouldLogCustomMetric()) {
            Metrics.writeRawRecord(ActionCategory.CUSTOM, eventType, eventId, data1, data2, duration);
        }
    }
}
