/*
 * Flow step that serializes the data held by an object reference step into a JSON or XML string
 * and stores it under a target name. load reads the source handle, target name, format, namespace
 * formula text, connectors and a metrics flag. render validates the namespace formula for non-JSON
 * output and caches its parsed form for execute. execute resolves the source's data through its
 * mapper with XmlSerializer and serializes it. It then routes to the next target on success and to
 * the error target otherwise, and writes a metric record when metrics are enabled.
 */
package app.flow.step;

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
import app.device.ActionType;
import app.scanner.XmlSerializer;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ObjectToStringItem extends FlowItem {
    private StringPair nextConnector;
    private StringPair errorConnector;
    private String sourceName;
    private String targetName;
    private String format;
    private FormulaParser namespaceFormula;
    /**
     * Last string produced by execute; the metric record reports its length.
     */
    String result;
    /**
     * Property names that load matches after lower-casing each part's key.
     */
    private String srcKey;
    private String targetKey;
    private String formatKey;
    private String namespaceKey;
    private String namespace;

    public ObjectToStringItem(String itemId, String itemName) {
        super(itemId, itemName);
        new ItemHolder();
        this.srcKey = "src";
        this.targetKey = "t";
        this.formatKey = "fmt";
        this.namespaceKey = "ns";
        this.namespace = "";
    }

    private String getErrorTarget() {
        return (this.errorConnector == null) ? "" : this.errorConnector.label;
    }

    private String getNextTarget() {
        return (this.nextConnector == null) ? "" : this.nextConnector.label;
    }

    @Override
    public boolean execute(final ClientSession session, final AppDefinition appDef) {
        // Metric logging is decided before any work is done, and the finally block uses this
        // value.
        final boolean metricLogged = this.shouldLogMetric(appDef);
        try {
            final FlowItem action = appDef.items.findByHandle(this.sourceName);
            // The source must be an ObjectReferenceStep. An unknown handle or another step type
            // throws here, and the catch routes to the error target.
            final ItemDataMapper mapper = ((ObjectReferenceStep) action).reference;
            if (mapper != null) {
                // The source's data is read from client state properties under the source step's
                // label, not under its handle.
                final LinkedHashMap data = (LinkedHashMap) session.clientState.properties.get(action.getLabel());
                // Any format other than JSON, ignoring case, produces XML; this includes an unset
                // format.
                final boolean isXML = !"JSON".equalsIgnoreCase(this.format);
                final boolean isJSON = !isXML;
                final LinkedHashMap<String, Object> serializedData = XmlSerializer.resolveMap(data, mapper, this.sourceName, isXML);
                if (serializedData != null) {
                    if (isJSON) {
                        this.result = new JSONObject(serializedData).toString();
                    } else {
                        String namespaceValue = "";
                        // A namespace is evaluated only when namespace text was loaded, and the
                        // evaluation uses the namespaceFormula that render prepared. On failure
                        // the error is logged and execute returns false without changing the
                        // token, after the finally block runs.
                        if (this.namespace != null && !this.namespace.isEmpty()) {
                            try {
                                namespaceValue = this.evaluateFormula(session, appDef, this.namespaceFormula);
                            } catch (Exception ex) {
                                session.addErrorLine(ex.getMessage());
                                return false;
                            }
                        } else {
                            this.namespace = "";
                        }
                        this.result = XmlSerializer.toXmlString(serializedData, namespaceValue);
                    }
                    // The result is stored under targetName in AppMain.appRepository's client
                    // state, not in the session passed in.
                    AppMain.appRepository.clientState.properties.put(this.targetName, this.result);
                    session.clientState.token = this.getNextTarget();
                } else {
                    session.clientState.token = this.getErrorTarget();
                }
            } else {
                session.clientState.token = this.getErrorTarget();
            }
        } catch (Exception e) {
            session.clientState.token = this.getErrorTarget();
        } finally {
            // The metric is logged on every exit path.
            if (metricLogged) {
                // The reported size is the character count of result, or zero when no string
                // exists.
                final int numBytes = (this.result != null) ? this.result.length() : 0;
                Metrics.writeAppItemRecord(ActionType.ObjectToString, AppDefinition.unquote(this.getName()), String.valueOf(numBytes), null, null, null);
            }
        }
        return true;
    }

    @Override
    public String render(final AppDefinition appDef, final String context, final String location, final int subroutine) {
        final StringBuilder fileBuilder = new StringBuilder();
        final ItemHolder item = new ItemHolder();
        final IntHolder validationCode = new IntHolder();
        final IntHolder formulaPos = new IntHolder();
        // This JSON check is case-sensitive, so a format of json still has its namespace parsed,
        // even though execute would produce JSON.
        if (!"JSON".equals(this.format) && !StringUtils.isEmpty(this.namespace)) {
            // parseCore returns non-zero on a parse error. The parsed formula is kept in
            // namespaceFormula for evaluateFormula during execute.
            if (FormulaParser.parseCore(appDef, this.namespace, null, item, validationCode, formulaPos) != 0) {
                AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), Messages.getString("FormulaXmlNamespace"));
            } else if (item.item.getResultType() != Value.TEXT) {
                final String[] args = {Messages.getString("FormulaXmlNamespace"), Messages.getString("TypeString")};
                AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), args));
            }
            this.namespaceFormula = item.item;
        }
        AppDefinition.validateItemReference(appDef, fileBuilder, context, location, this.getTypeName(), this.getName(), this.getNextTarget(), Messages.getString("NextItem_Next"), subroutine);
        AppDefinition.validateItemReference(appDef, fileBuilder, context, location, this.getTypeName(), this.getName(), this.getErrorTarget(), Messages.getString("NextItem_Err"), subroutine);
        return fileBuilder.toString();
    }

    @Override
    public boolean load(final ClientSession session, final ArrayList<String> parts) {
        try {
            for (int i = 0; i < parts.size(); ++i) {
                final String part = parts.get(i);
                final int colonIndex = part.indexOf(58);
                if (colonIndex < 1 || colonIndex == part.length() - 1) {
                    continue;
                }
                final String partName = part.substring(0, colonIndex).toLowerCase();
                final String partValue = part.substring(colonIndex + 1);
                if (partName.equals(this.srcKey)) {
                    this.sourceName = AppDefinition.unquote(partValue);
                } else if (partName.equals(this.targetKey)) {
                    this.targetName = AppDefinition.unquote(partValue);
                } else if (partName.equals(this.formatKey)) {
                    this.format = AppDefinition.unquote(partValue);
                } else if (partName.equals(this.namespaceKey)) {
                    this.namespace = AppDefinition.unquote(partValue);
                } else if (partName.equals("next")) {
                    this.nextConnector = parseConnector(partValue, "NextConnector");
                } else if (partName.equals("errnext")) {
                    this.errorConnector = parseConnector(partValue, "OnErrorConnector");
                } else if (partName.equals("met")) {
                    this.metricsEnabled = AppDefinition.parseYesNo(partValue, true);
                }
            }
        } catch (Exception ex) {
            session.addErrorLine(ex.getMessage());
            final String[] args = {this.getTypeName(), this.getLabel()};
            session.addErrorLine(StringUtils.format(Messages.lookupString(0, "LoadingItem2Param"), args));
            return false;
        }
        return true;
    }

    /**
     * A non-zero calculate result logs an EvalFormulaErr line for the XML namespace and throws an
     * Exception with no message, which execute catches. Otherwise the page's text becomes the
     * namespace.
     */
    private String evaluateFormula(final ClientSession session, final AppDefinition appDef, final FormulaParser formula) throws Exception {
        final PageHolder response = new PageHolder();
        if (formula.calculate(session, response) != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookupString(0, "EvalFormulaErr"), Messages.lookupString(0, "FormulaXmlNamespace")));
            throw new Exception();
        }
        return response.page.text;
    }

    /**
     * Accepts any extra lines without reading them.
     */
    @Override
    public boolean validate(final ClientSession session, final ArrayList<String> lines) {
        return true;
    }

    @Override
    public String getTypeName() {
        return "ObjectToString";
    }

    @Override
    protected String getDetail() {
        return null;
    }
}
