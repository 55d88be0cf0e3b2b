/*
 * Opens a help URL whose address is computed by a formula. load reads url as unquoted formula
 * text, along with the next, errnext and unsup connectors and the met flag. render parses the URL
 * text into formula, reports parse errors or a non-text result, and checks the connector targets.
 * execute evaluates that formula, shows the resulting URL and routes to the next target, or to the
 * error target if the URL cannot be shown. Because formula is assigned only in render, render must
 * run before execute. execute also records a latency metric when metrics are enabled for the
 * element.
 */
package app.flow.step;

import app.cache.list.SessionTracer;
import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.scanner.FieldSplitter;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Stopwatch;
import app.util.StringUtils;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

public class ShowHelpUrlItem extends FlowItem {

    protected String helpUrl;
    protected ItemHolder formula;
    protected StringPair nextConnector;
    protected StringPair errorConnector;
    protected StringPair unsupportedConnector;

    /**
     * Set only when an unsup parameter is loaded, and render checks the unsupported target only in
     * that case.
     */
    private boolean hasUnsupported = false;

    public ShowHelpUrlItem(String itemId, String itemName) {
        super(itemId, itemName);
    }

    private String getNextTarget() {
        return nextConnector == null ? "" : nextConnector.label;
    }

    private String getErrorTarget() {
        return errorConnector == null ? "" : errorConnector.label;
    }

    private String getUnsupportedTarget() {
        return unsupportedConnector == null ? "" : unsupportedConnector.label;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> parms) {
        try {
            FieldSplitter splitter = new FieldSplitter(parms, ':');
            while (splitter.next()) {
                if (splitter.isKey("url")) {
                    helpUrl = AppDefinition.unquote(splitter.getValue());
                } else if (splitter.isKey("next")) {
                    nextConnector = parseConnector(splitter.getValue(), "NextConnector");
                } else if (splitter.isKey("errnext")) {
                    errorConnector = parseConnector(splitter.getValue(), "OnErrorConnector");
                } else if (splitter.isKey("unsup")) {
                    unsupportedConnector = parseConnector(splitter.getValue(), "UnsupportedConnector");
                    hasUnsupported = true;
                } else if (splitter.isKey("met")) {
                    // The met value sets metricsEnabled. shouldLogMetric consults this flag under
                    // the per-element option, and the finally block in execute reads it directly.
                    this.metricsEnabled = AppDefinition.parseYesNo(splitter.getValue(), true);
                }
            }
        } catch (Exception e) {
            session.addErrorLine(e.getMessage());
            final String[] args = {getTypeName(), getLabel()};
            session.addErrorLine(StringUtils.format(Messages.getMessage(0, "LoadingItem2Param"), args));
            return false;
        }
        return true;
    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        StringBuilder report = new StringBuilder();
        final IntHolder lpos = new IntHolder();
        final IntHolder rpos = new IntHolder();
        // Each render call replaces formula with a fresh parse result, and execute later evaluates
        // that result.
        formula = new ItemHolder();
        // A nonzero return code means the parse failed. lpos and rpos receive the span that is
        // passed to appendFormulaError.
        final int retCode = FormulaParser.parseCore(appDef, helpUrl, null, formula, lpos, rpos);
        if (retCode != 0) {
            // When no url parameter was loaded, the error carries no formula text or position,
            // only the formula name.
            if (helpUrl != null) {
                AppDefinition.appendFormulaError(report, context, location, getTypeName(),
                    getName(), Messages.getString("FormulaHelpUrl"), retCode, helpUrl, lpos.value, rpos.value);
            } else {
                AppDefinition.appendValidationError(report, context, location, getTypeName(),
                    getName(), Messages.getString("FormulaHelpUrl"));
            }
        } else {
            // The formula must produce a string
            if (formula.item.getResultType() != Value.TEXT) {
                // The message arguments are the formula name and the expected type name, used to
                // report a result that is not text.
                final String[] args = {Messages.getString("FormulaHelpUrl"), Messages.getString("TypeString")};
                AppDefinition.appendValidationError(report, context, location, getTypeName(),
                    getName(), StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), args));
            }
        }
        AppDefinition.validateItemReference(appDef, report, context, location, getTypeName(), getName(), getNextTarget(), Messages.getString("NextItem_Next"), subroutine);
        AppDefinition.validateItemReference(appDef, report, context, location, getTypeName(), getName(), getErrorTarget(), Messages.getString("NextItem_CommErr"), subroutine);
        if (hasUnsupported) {
            AppDefinition.validateItemReference(appDef, report, context, location, getTypeName(), getName(), getUnsupportedTarget(), Messages.getString("NextItem_Unsupported"), subroutine);
        }

        return report.toString();
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {

        // The shouldLogMetric result only configures the stopwatch.
        boolean logMetric = shouldLogMetric(appDef);
        Stopwatch s = new Stopwatch(logMetric);
        final PageHolder ph = new PageHolder();
        try {
            // calculate writes its result into ph. On a nonzero code, an error line is added and
            // false is returned, and the token is left unchanged.
            final int retCode = formula.item.calculate(session, ph);
            if (retCode != 0) {
                final String err = StringUtils.formatString(Messages.getString("EvalFormulaErr"),
                    Messages.getString("ValidErr_HelpUrlInvalid"));
                session.addErrorLine(err);
                return false;
            }
            String url = ph.page.text;

            session.clientState.reset();

            // Show URL
            final int result = session.showHelpUrl(url);

            // A result of -1 from showHelpUrl routes to the error target, and any other value
            // routes to the next target.
            if (result == -1) {
                // There was some problem showing the URL
                session.clientState.token = getErrorTarget();
            } else {
                session.clientState.token = getNextTarget();
            }
        } catch (Exception e) {
            // Any exception is traced with the item label and name, then routed to the error
            // target, and execute returns false.
            session.tracer.traceFormatted(SessionTracer.TraceCategory.Application,
                "Error executing appItem : %s - %s . \n Exception is %s ", this.getLabel(), this.getName(), e.getMessage());
            session.clientState.token = getErrorTarget();
            return false;
        } finally {
            // The finally block runs on every path, including the early return false, so a metric
            // with the elapsed milliseconds is written whenever metricsEnabled is set.
            if (metricsEnabled) {
                long latencyInMillis = s.elapsedMillis();
                Metrics.writeAppItemRecord(ActionType.ShowHelpURL, AppDefinition.unquote(getName()), null, null,
                    String.valueOf(latencyInMillis), null);
            }
        }
        return true;
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {
        // Not validated here; the formula is checked in render().
        return true;
    }

    @Override
    public String getTypeName() {
        return "ShowHelpUrl";
    }

    @Override
    protected String getDetail() {
        return null;
    }
}
