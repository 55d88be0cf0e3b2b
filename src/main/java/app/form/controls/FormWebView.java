/*
 * Models a web view whose single setting is a URL formula. loadProperties reads the raw wvu value,
 * and checkFormulas parses it into webUrlFormula and checks that it yields text. applyColors
 * evaluates that formula for a session, stores the page under name.WebURL and then runs the parent
 * step. applyColors therefore depends on checkFormulas having filled the holder first.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ItemBase;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;

public final class FormWebView extends ItemBase {
    /**
     * Stays null until a wvu line is loaded; checkFormulas then passes that null to parseCore.
     */
    private String webUrl;

    /**
     * Receives the parsed URL formula; applyColors evaluates its item.
     */
    private ItemHolder webUrlFormula;
    {
        this.webUrlFormula = new ItemHolder();
        this.properties.add(new ControlProperty("WebURL", 6, 0));
    }

    @Override
    public boolean applyColors(ClientSession session)
    {
        PageHolder result = new PageHolder();
        int i = this.webUrlFormula.item.calculate(session, result);
        if (i != 0)
        {
            session.addErrorLine(StringUtils.formatString(
                    Messages.getIndexedMessage(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages
                            .getIndexedMessage(0, "FormulaSpecProperty"), "WebURL")));
            return false;
        }
        // For a control named web1 the page is stored under web1.WebURL, replacing any earlier
        // page there. The parent's result then decides the return value.
        session.clientState.handlers.put(this.name + "." + "WebURL", result.page);
        return super.applyColors(session);
    }

    public void loadProperties(ArrayList<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Unlike the other loaders here, a key without a value is dropped instead of reaching
            // setProperty with an empty string.
            int equalsIndex = line.indexOf(58);
            // skip lines without a key or without a value
            if ((equalsIndex < 1) || (equalsIndex == line.length() - 1)) {
                continue;
            }
            // The split uses the first separator found, so everything after it, including any
            // further separators, becomes the value.
            String property = line.substring(0, equalsIndex);
            line = line.substring(equalsIndex + 1);
            if (property.equals("wvu")) {
                this.webUrl = AppDefinition.unquote(line);
            } else {
                setProperty(property, line);
            }
        }
    }

    @Override
    public String checkFormulas(AppDefinition appDefinition,
                                String errorPrefix) {
        StringBuilder errorBuilder = new StringBuilder();
        IntHolder startIndex = new IntHolder();
        IntHolder endIndex = new IntHolder();
        // A return of 1 takes appDefinition.evalContext.item, another nonzero code is reported
        // with the error span, and 0 leads to the Value.TEXT check.
        int i = FormulaParser.parseCore(appDefinition, this.webUrl, null,
                this.webUrlFormula, startIndex, endIndex);
        if (i == 1) {
            this.webUrlFormula.item = appDefinition.evalContext.item;
        } else if (i != 0) {
            AppDefinition.appendFormulaError(errorBuilder,
                    errorPrefix,
                    "", getKind(), this.name, StringUtils
                            .formatString(Messages
                                    .getMessage("FormulaSpecProperty"),
                                    "WebURL"), i, this.webUrl,
                    startIndex.value, endIndex.value);
        } else if (!(this.webUrlFormula.item.getResultType() == Value.TEXT)) {
            String[] p = {
                    StringUtils.formatString(Messages
                            .getMessage("FormulaSpecProperty"),
                            "WebURL"),
                    Messages.getMessage("TypeString")};
            Messages.getMessage("TypeString");
            AppDefinition.appendValidationError(errorBuilder, errorPrefix, "", getKind(), this.name, StringUtils
                    .format(Messages
                            .getMessage("ValidErr_FormulaResWrongType"), p));
        }
        // The parent's errors follow after a newline only when this control has already reported
        // one.
        String parentCheck = super.checkFormulas(appDefinition, errorPrefix);
        if (!StringUtils.isEmpty(parentCheck)) {
            if (errorBuilder.length() > 0) {
                errorBuilder.append('\n');
            }
            errorBuilder.append(parentCheck);
        }
        return errorBuilder.toString();
    }

    @Override
    public String getKind() {
        return "FCWebView";
    }
}
