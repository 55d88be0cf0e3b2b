/*
 * Flow step that runs a named external activity with formula-computed inputs and writes its
 * outputs back through assignments. load reads the activity name and the next, error and
 * unsupported connectors, and validate adds one input (ip/is) or output (op/ot) mapping per
 * two-line group. render compiles the mappings into inputFormulas and outputFormulas, keyed by
 * variable, and reports formulas that fail to parse or do not yield text. execute reads only these
 * compiled maps, so a mapping takes effect only after render has run. execute then calls
 * session.executeWithArgs and routes to the next or error target.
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
import app.util.StringHolder;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalAppItem extends FlowItem {
    protected StringPair nextConnector;
    private StringPair errorConnector;
    private StringPair unsupportedConnector;
    private StringHolder description = new StringHolder();
    /**
     * Raw mappings collected by validate; render turns each one into a parsed formula stored under
     * its variable name in the matching map below.
     */
    private List<InputMapping> inputMappings = new ArrayList();
    private List<OutputMapping> outputMappings = new ArrayList();
    /**
     * Filled only by render. A mapping whose formula fails validation has no entry here, so
     * execute leaves it out.
     */
    private Map<String, FormulaParser> inputFormulas = new HashMap();
    private Map<String, FormulaParser> outputFormulas = new HashMap();
    /**
     * Stays null until load reads an action part; render reports it as undefined when it is null
     * or empty.
     */
    private String activityName = null;

    public ExternalAppItem(String itemId, String itemName) {
        super(itemId, itemName);
    }

    @Override
    protected String getDetail() {
        return this.description.value;
    }

    public String getNextTarget() {
        return this.nextConnector == null ? "" : this.nextConnector.label;
    }

    public String getErrorTarget() {
        return this.errorConnector == null ? "" : this.errorConnector.label;
    }

    public String getUnsupportedTarget() {
        return this.unsupportedConnector == null ? "" : this.unsupportedConnector.label;
    }

    @Override
    public String render(AppDefinition appDef, final String context, final String location, final int subroutine) {
        final StringBuilder fileBuilder = new StringBuilder();
        final ItemHolder item = new ItemHolder();
        final IntHolder errorPos = new IntHolder();
        final IntHolder errorLen = new IntHolder();
        // Cleared first so that a repeated render rebuilds the maps from the current mappings
        // instead of keeping formulas from an earlier pass.
        this.inputFormulas.clear();
        this.outputFormulas.clear();

        if (StringUtils.isEmpty(this.activityName)) {
            AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), Messages.getString("ValidErr_ActivityNameNotDefined"));
        }

        for (InputMapping map : this.inputMappings) {
            // parseCore returns non-zero on a parse error and otherwise leaves the parsed formula
            // in item.item. The holder is reused on each pass, so the map stores the formula from
            // that pass.
            if (FormulaParser.parseCore(appDef, map.getFormula(), null, item, errorPos, errorLen) != 0) {
                AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), Messages.getString("FormulaInputParamSource"));
            } else if (item.item.getResultType() != Value.TEXT) {
                final String[] args = {Messages.getString("FormulaInputParamSource"), Messages.getString("TypeString")};
                AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), args));
            } else {
                this.inputFormulas.put(map.getVariable(), item.item);
            }
        }

        for (OutputMapping map : this.outputMappings) {
            if (FormulaParser.parseCore(appDef, map.getFormula(), null, item, errorPos, errorLen) != 0) {
                AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), Messages.getString("FormulaOutputParamTarget"));
            } else if (item.item.getResultType() != Value.TEXT) {
                final String[] args = {Messages.getString("FormulaOutputParamTarget"), Messages.getString("TypeString")};
                AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), args));
            } else {
                this.outputFormulas.put(map.getVariable(), item.item);
            }
        }

        AppDefinition.validateItemReference(appDef, fileBuilder, context, location, this.getTypeName(), this.getName(), this.getNextTarget(), Messages.getString("NextItem_Next"), subroutine);
        AppDefinition.validateItemReference(appDef, fileBuilder, context, location, this.getTypeName(), this.getName(), this.getErrorTarget(), Messages.getString("NextItem_Err"), subroutine);
        // The unsupported target is optional and is checked only when set; the next and error
        // targets are always checked.
        if (!StringUtils.isEmpty(this.getUnsupportedTarget())) {
            AppDefinition.validateItemReference(appDef, fileBuilder, context, location, this.getTypeName(), this.getName(), this.getUnsupportedTarget(), Messages.getString("NextItem_Unsupported"), subroutine);
        }

        return fileBuilder.toString();
    }

    @Override
    public boolean execute(final ClientSession session, final AppDefinition appDef) {
        final Map<String, String> inputValues = new HashMap();
        final PageHolder page = new PageHolder();
        // Evaluates each input formula to text. The first failure logs an error and returns false
        // without setting the token. Keys follow HashMap order, not mapping order.
        if (this.inputFormulas.size() > 0) {
            for (final String key : this.inputFormulas.keySet()) {
                if (this.inputFormulas.get(key).calculate(session, page) != 0) {
                    session.addErrorLine(StringUtils.formatString(Messages.lookupString(0, "EvalFormulaErr"), Messages.lookupString(0, "FormulaInputParamSource")));
                    return false;
                }
                inputValues.put(key, page.page.text);
            }
        }
        final Map<String, String> outputValues = new HashMap();
        if (this.outputFormulas.size() > 0) {
            for (final String key : this.outputFormulas.keySet()) {
                // Each expected output variable starts mapped to null, and this map becomes
                // session.outputMap before the call.
                outputValues.put(key, null);
            }
        }
        try {
            session.outputMap = outputValues;
            boolean result = session.executeWithArgs(this.activityName, inputValues);
            // Every entry left in session.outputMap becomes a SingleAssignment. Its target is the
            // output formula's text, and its formula is the returned value quoted as a string.
            // result is ANDed, so a successful call with one failed assignment still goes to the
            // error target.
            if (session.outputMap.size() > 0) {
                for (final Map.Entry<String, String> entry : session.outputMap.entrySet()) {
                    final SingleAssignment action = new SingleAssignment();
                    action.target = this.outputFormulas.get(entry.getKey()).toString();
                    action.formula = AppDefinition.quoteString(entry.getValue());
                    result &= action.apply(session, appDef, this.description);
                }
            }
            if (result) {
                session.clientState.token = this.getNextTarget();
            } else {
                session.clientState.token = this.getErrorTarget();
            }
        } catch (final Exception except) {
            // Any exception from the call or from the assignments stores its message as the status
            // and routes to the error target; execute still returns true.
            session.clientState.statusMessage = except.getMessage();
            session.clientState.token = this.getErrorTarget();
        }
        return true;
    }

    @Override
    public String getTypeName() {
        return "ExternalApplication";
    }

    @Override
    public boolean load(final ClientSession session, final ArrayList<String> parts) {
        for (int i = 0; i < parts.size(); ++i) {
            final String part = parts.get(i);
            final int colonIndex = part.indexOf(58);
            // Part names are compared as written, without lower-casing, and only the action value
            // is unquoted.
            if (colonIndex >= 1 && colonIndex != part.length() - 1) {
                final String partName = part.substring(0, colonIndex);
                final String partValue = part.substring(colonIndex + 1);
                if (partName.equals("next")) {
                    this.nextConnector = parseConnector(partValue, "NextConnector");
                } else if (partName.equals("errnext")) {
                    this.errorConnector = parseConnector(partValue, "OnErrorConnector");
                } else if (partName.equals("unsup")) {
                    this.unsupportedConnector = parseConnector(partValue, "UnsupportedConnector");
                } else if (partName.equals("action")) {
                    this.activityName = AppDefinition.unquote(partValue);
                }
            }
        }
        return true;
    }

    @Override
    public boolean validate(final ClientSession session, final ArrayList<String> lines) {
        // Accepts exactly two lines and splits each at its first colon. An ip line followed by an
        // is line adds an input mapping whose variable and formula are the unquoted right-hand
        // sides. op/ot pairs add an output mapping the same way. Any other pair is ignored, and
        // the method still returns true.
        if (lines.size() != 2) {
            return false;
        }
        final String[] left = lines.get(0).split(String.valueOf(':'), 2);
        final String[] right = lines.get(1).split(String.valueOf(':'), 2);
        if (left[0].equals("ip") && right[0].equals("is")) {
            final InputMapping im = new InputMapping();
            im.variable = AppDefinition.unquote(left[1]);
            im.formula = AppDefinition.unquote(right[1]);
            this.inputMappings.add(im);
        } else if (left[0].equals("op") && right[0].equals("ot")) {
            final OutputMapping om = new OutputMapping();
            om.variable = AppDefinition.unquote(left[1]);
            om.formula = AppDefinition.unquote(right[1]);
            this.outputMappings.add(om);
        }
        return true;
    }

    /**
     * Links an input variable of the external activity to the formula source that supplies its
     * value; validate sets the fields directly.
     */
    class InputMapping {
        private String variable;
        private String formula;

        public String getVariable() {
            return this.variable;
        }

        public String getFormula() {
            return this.formula;
        }
    }

    /**
     * Links an output variable to the formula text whose parsed form names where the returned
     * value is assigned.
     */
    class OutputMapping {
        private String variable;
        private String formula;

        public String getVariable() {
            return this.variable;
        }

        public String getFormula() {
            return this.formula;
        }
    }
}
