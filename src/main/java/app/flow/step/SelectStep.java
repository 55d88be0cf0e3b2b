/*
 * Branches on a value: load reads the selector formula and default connector, validate is called
 * once per case and appends a value formula with its connector, render parses the selector and
 * every case formula, and execute compares them. render must run before execute, because it fills
 * selectorValue and each case's formula; execute then evaluates the selector once and the cases in
 * order. The first case whose value equals the selector sets the token to its connector target;
 * with no match the default connector is used.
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

import java.util.ArrayList;

public final class SelectStep extends FlowItem {
    private String selectExpr;

    private String fallback = "";
    /**
     * Holds the parsed selector formula; it is filled only by render.
     */
    private ItemHolder selectorValue = new ItemHolder();
    private StringPair defaultLink = null;
    /**
     * Cases in the order validate added them; this order decides which case wins when several
     * match.
     */
    private ArrayList<Binding> cases = new ArrayList<>();

    public SelectStep(String itemId, String itemName) {
        super(itemId, itemName);
    }

    /**
     * Maps result-type codes 1, 2 and 3 to the TypeString, TypeNumber and TypeDate messages; any
     * other code gives an empty label.
     */
    private String typeLabel(int code) {
        switch(code) {
        default:
            return "";
        case 1:
            return Messages.getMessage("TypeString");
        case 2:
            return Messages.getMessage("TypeNumber");
        case 3:
            return Messages.getMessage("TypeDate");
        }
    }

    private String getNextId() {
        return (this.defaultLink == null) ? "" : this.defaultLink.label;
    }

    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {
        StringBuilder sb = new StringBuilder();
        ItemHolder holder = null;

        int res = 0;
        IntHolder epos = new IntHolder();
        IntHolder elen = new IntHolder();

        // A null expression is passed to the parser untrimmed; otherwise it is trimmed in place,
        // so later renders see the trimmed text.
        if(this.selectExpr!=null)
        {
            this.selectExpr = this.selectExpr.trim();
        }

        res = FormulaParser.parseCore(app, this.selectExpr, null, this.selectorValue, epos, elen);
        if(res != 0) {
            AppDefinition.appendFormulaError(sb, context, location, this.getTypeName(), this.getName(),
                    Messages.getMessage("FormulaValue"), res, this.selectExpr, epos.value, elen.value);
        }
        // The selector's type label is worked out once and used in every case mismatch message.
        String selValType = this.typeLabel(this.selectorValue.item.getResultType());

        for (int lp=0; lp<this.cases.size(); lp++) {
            Binding binding= this.cases.get(lp);
            holder = new ItemHolder();
            // epos and elen are reused for each case, and binding.formula takes whatever the parse
            // left in the holder, which execute later evaluates directly.
            res = FormulaParser.parseCore(app, binding.name, null, holder, epos, elen);
            binding.formula = holder.item;
            if(res != 0) {
                AppDefinition.appendFormulaError(sb, context, location, this.getTypeName(), this.getName(),
                        StringUtils.formatInt(Messages.getMessage("FormulaCaseValue"), lp + 1), res, binding.name, epos.value, elen.value);
            }

            // Each case must have the selector's result type, e.g. a number case 2 against a text
            // selector reports 2, the TypeNumber label and the TypeString label.
            if(binding.formula.getResultType() != selectorValue.item.getResultType()) {
                String valType = this.typeLabel(binding.formula.getResultType());
                String[] arr = {String.valueOf(lp + 1), valType, selValType};
                AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(),
                        StringUtils.format(Messages.getMessage("ValidErr_CaseTypeMismatch"), arr));
            }

            // Case numbers in messages are 1-based, while the default connector names built in
            // validate are 0-based.
            AppDefinition.validateItemReference(app, sb, context, location, this.getTypeName(), this.getName(), binding.getConnectorTarget(),
                    StringUtils.formatInt(Messages.getMessage("NextItem_Case"), lp + 1), subroutine);
        }

        AppDefinition.validateItemReference(app, sb, context, location, this.getTypeName(), this.getName(),
                this.getNextId(), Messages.getMessage("NextItem_Default"), subroutine);

        return sb.toString();
    }

    @Override
    public String getTypeName() {
        return "Select";
    }

    @Override
    public String getDetail() {
        return this.fallback;
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> params) {
        // A case with no v entry keeps the value "", and one with no i entry keeps a null
        // connector; each call adds exactly one case.
        String value = "";
        StringPair sp = null;
        for(int lp=0; lp<params.size(); lp++) {
            String entry = params.get(lp);
            int pos = entry.indexOf(':');
            if(pos < 1 || pos == entry.length() - 1) {
                continue;
            }
            String mode = entry.substring(0, pos).toLowerCase();
            String val = entry.substring(pos + 1);
            if(mode.equals("v")) {
                value = AppDefinition.unquote(val);
            } else if(mode.equals("i")) {
                // The default connector name uses the current case count, so the first case gets
                // case0 and the second case1.
                sp = parseConnector(val, String.format("case%d", this.cases.size()));
            }
        }
        this.cases.add(new Binding(value, sp));
        return true;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> params) {
        for(int lp=0; lp<params.size(); lp++) {
            String entry = params.get(lp);
            int pos = entry.indexOf(':');
            if(pos < 1 || pos == entry.length() - 1) {
                continue;
            }
            String mode = entry.substring(0, pos).toLowerCase();
            String val = entry.substring(pos + 1);
            if(mode.equals("selval")) {
                // Only the first non-empty selval is kept; later ones are ignored.
                if(StringUtils.isEmpty(this.selectExpr)) {
                    this.selectExpr = AppDefinition.unquote(val);
                }
            } else if(mode.equals("def")) {
                this.defaultLink = parseConnector(val, "NextConnector");
            }
        }

        return true;
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition app) {
        PageHolder caseVal;
        PageHolder selVal;

        caseVal = new PageHolder();
        selVal = new PageHolder();

        // The selector is evaluated once; a nonzero result adds an EvalFormulaErr line and fails
        // the step.
        int res = this.selectorValue.item.calculate(session, selVal);
        if(res != 0) {
            String message = StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FormulaValue"));
            session.addErrorLine(message);
            return false;
        }

        for(int lp=0; lp<this.cases.size(); lp++) {
            Binding binding = this.cases.get(lp);
            // caseVal is reused for every case, and each calculate writes its value into it before
            // the comparison.
            res = binding.formula.calculate(session, caseVal);
            if(res != 0) {
                String message = StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FormulaValue"));
                session.addErrorLine(message);
                return false;
            } else if(Value.sameValue(caseVal.page, selVal.page)) {
                session.clientState.token = binding.getConnectorTarget();
                return true;
            }

        }
        // No match, including an empty case list, takes the default connector, or "" when none was
        // loaded.
        session.clientState.token = getNextId();
        return true;
    }
}
