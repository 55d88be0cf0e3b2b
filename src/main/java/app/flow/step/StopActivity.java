package app.flow.step;

import app.cache.list.SessionTracer.TraceCategory;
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

/// <summary>
/// Stop an activity.
/// </summary>
public class StopActivity extends FlowItem {
    /// <summary>
    /// First field.
    /// </summary>
    protected String formula1;

    /// <summary>
    /// First field, compiled.
    /// </summary>
    private ItemHolder compiled1;

    /// <summary>
    /// Second field.
    /// </summary>
    protected String formula2;

    /// <summary>
    /// Second field, compiled.
    /// </summary>
    private ItemHolder compiled2;

    /// <summary>
    /// The connection to following item.
    /// </summary>
    private StringPair nextConnector;

    /// <summary>
    /// Logging information.
    /// </summary>
    private StringBuilder log = new StringBuilder();

    /// <summary>
    /// Initializes a new instance of the <see cref="StopActivity"/> class.
    /// </summary>
    /// <param name="txt">The item name.</param>
    /// <param name="kind">The item kind.</param>
    public StopActivity(String itemId, String itemName) {
        super(itemId, itemName);
    }

    /// <summary>
    /// Initialize the action from its content.
    /// </summary>
    /// <param name="session">The session object.</param>
    /// <param name="data">The lines containing the object attributes.</param>
    /// <returns>Returns true if successful.</returns>
    @Override
    public boolean load(ClientSession session, ArrayList<String> data) {
        boolean success = true;
        try {
            for (int index = 0; index < data.size(); index++) {
                String line = data.get(index);
                int splitPos = line.indexOf(':');
                // Lines without a colon, with the colon first (no attribute name) or with the
                // colon last (no value) are skipped, so "dt1:" leaves formula1 unchanged.
                if (splitPos < 1 || splitPos == line.length() - 1) {
                    continue;
                }
                // Only the attribute name is lowercased, so "DT1:x" and "dt1:x" are the same; the
                // value keeps its case.
                String att = line.substring(0, splitPos).toLowerCase();
                String val = line.substring(splitPos + 1);
                if (att.equals("dt1")) {
                    this.formula1 = AppDefinition.unquote(val);
                } else if (att.equals("dt2")) {
                    this.formula2 = AppDefinition.unquote(val);
                }else if (att.equals("met")) {
                    // A "met" value that cannot be read as yes or no falls back to true.
                    this.metricsEnabled = AppDefinition.parseYesNo(val, true);
                } else if (att.equals("next")) {
                    this.nextConnector = FlowItem.parseConnector(val, "NextConnector");
                }
            }
        } catch (Exception exc) {
            session.addErrorLine(exc.getMessage());
            String template = Messages.getText(0, "LoadingItem2Param");
            session.addErrorLine(StringUtils.format(template, this.getTypeName(), this.getLabel()));
            success = false;
        }

        // if input was empty, nothing will be done
        return success;
    }

    /**
     * Record the metrics
     * @param tag1 first field.
     * @param tag2 second field.
     */
    protected void recordMetrics(String tag1,String tag2) {
        Metrics.writeRawRecord(ActionCategory.ELEMENT, "StopActivity", "StopActivity", tag1, tag2, null);
    }

    /**
     * Return detail information about execution.
     */
    @Override
    protected String getDetail() {
    	return this.log.toString();
    }

    public String getNextName() {
        String name = "";
        // Without a "next" connector the name is empty.
        if (this.nextConnector != null){
            name = this.nextConnector.label;
        }
        return name;
    }

    /// <summary>
    /// Render the action as HTML.
    /// </summary>
    /// <param name="app">The application.</param>
    /// <param name="context">The text that starts each error line.</param>
    /// <param name="location">The text that follows it.</param>
    /// <param name="subroutine">The subroutine the item is in.</param>
    /// <returns>Returns the rendered content.</returns>
    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {
        StringBuilder buffer = new StringBuilder();
        IntHolder pos = new IntHolder();
        IntHolder len = new IntHolder();

        String htmlTemplate = Messages.getString("NextItem_Next");

        // first attribute
        if (!StringUtils.isEmpty(this.formula1)) {
            // Compiled formulas are built here, not in load, so execute evaluates nothing until
            // render has run; txt1 and txt2 then stay null.
            compiled1 = new ItemHolder();
            // pos and len are shared by both formulas and only give the error position for the
            // formula just parsed.
            int rval = FormulaParser.parseCore(app, this.formula1, null,
                    compiled1, pos, len);
            // A result of 1 takes the compiled formula from app.evalContext.item and skips the
            // result type check.
            if (rval == 1) {
                compiled1.item = app.evalContext.item;
            } else if (rval != 0) {
                // parsing error
                String title = Messages.getString("FormulaStopActData1");
                AppDefinition.appendFormulaError(buffer, context, location,
                    this.getTypeName(), this.getName(), title, rval,
                    this.formula1, pos.value, len.value);
            } else if (compiled1.item.getResultType() != Value.TEXT) {
                // not a String formula
                String[] parms = new String[] {
                    Messages.getString("FormulaStopActData1"),
                    Messages.getString("ValidErr_FormulaResWrongType")
                };
                String capTemplate = Messages.getString("TypeString");
                String msg = StringUtils.format(capTemplate, parms);
                AppDefinition.appendValidationError(buffer, context, location,
                    this.getTypeName(), this.getName(), msg);
            }
        }

        // second attribute
        if (!StringUtils.isEmpty(this.formula2)) {
            compiled2 = new ItemHolder();
            int rval = FormulaParser.parseCore(app, this.formula2, null,
                    compiled2, pos, len);
            if (rval == 1) {
                compiled2.item = app.evalContext.item;
            } else if (rval != 0) {
                // parsing error
                String title = Messages.getString("FormulaStopActData2");
                AppDefinition.appendFormulaError(buffer, context, location,
                    this.getTypeName(), this.getName(), title, rval,
                    this.formula2, pos.value, len.value);
            } else if (compiled2.item.getResultType() != Value.TEXT) {
                // not a String formula
                String[] parms = new String[] {
                    Messages.getString("FormulaStopActData2"),
                    Messages.getString("ValidErr_FormulaResWrongType")
                };
                String capTemplate = Messages.getString("TypeString");
                String msg = StringUtils.format(capTemplate, parms);
                AppDefinition.appendValidationError(buffer, context, location,
                    this.getTypeName(), this.getName(), msg);
            }
        }

        // next item
        AppDefinition.validateItemReference(app, buffer, context, location,
                this.getTypeName(), this.getName(), this.getNextName(), htmlTemplate, subroutine);
        return buffer.toString();
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition app) {
        // When no metric should be logged, neither formula is evaluated and both values stay null.
        boolean done = this.shouldLogMetric(app);
        String txt1 = null;
        String txt2 = null;
        // The log is reset each run, so getDetail reports only the latest execution.
        this.log.setLength(0);
        // One PageHolder serves both formulas, so txt1 must be read before the second calculate
        // reuses it.
        PageHolder page = new PageHolder();
        if (done) {
            // evaluate the formula
            if (this.compiled1 != null && this.compiled1.item != null) {
                int rval = this.compiled1.item.calculate(session, page);
                if (rval != 0) {
                    String template = Messages.getText(0, "EvalFormulaErr");
                    String formText = Messages.getText(0, "FormulaStopActData1");
                    session.addErrorLine(StringUtils.formatString(template, formText));
                    // A failed evaluation returns before the activity GUID is cleared and before
                    // the next item is set, so the flow does not advance.
                    return false;
                } else {
                    txt1 = page.page.text;
                }
            }
            if (this.compiled2 != null && this.compiled2.item != null) {
                int rval = this.compiled2.item.calculate(session, page);
                if (rval != 0) {
                    String template = Messages.getText(0, "EvalFormulaErr");
                    String formText = Messages.getText(0, "FormulaStopActData2");
                    session.addErrorLine(StringUtils.formatString(template, formText));
                    return false;
                } else {
                    txt2 = page.page.text;
                }
            }
            this.recordMetrics(txt1, txt2);
        }

        // clear the stored value
        Metrics.setActionId((String)null);
        
        if(session.tracer.isTypeEnabled(TraceCategory.Application)){
        	String instanceString = " Activity GUID: {0} data1: {1}, data2: {2}";
        	this.log.append(StringUtils.format(instanceString,Metrics.getActionId(), txt1, txt2));
        }

        // branch to the next item
		session.clientState.token = this.getNextName();
        return true;
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> data) {
        // Accepts any data; load does the parsing.
        return true;
    }

    @Override
    public String getTypeName() {
        return "StopActivity";
    }
}
