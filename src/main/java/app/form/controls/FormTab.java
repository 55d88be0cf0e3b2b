/*
 * Models a tab page whose only own setting is a Text formula. loadProperties reads key:value lines
 * into the control name and the raw text. checkFormulas parses that text into itemHolder and
 * checks that it yields text. applyColors later evaluates the parsed item for a session and stores
 * the resulting page in the session's handler map, so checkFormulas must have run before
 * applyColors. Errors from this class and from CompositeControl's own check are merged into one
 * string.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;

public final class FormTab extends CompositeControl {
    /**
     * Raw formula source for the Text property, unquoted from the txt line; it stays empty until
     * such a line is loaded.
     */
    public String text = "";
    /**
     * Receives the parsed Text formula from checkFormulas; applyColors evaluates its item.
     */
    public ItemHolder itemHolder = new ItemHolder();

    public FormTab() {
        // The position and size properties are removed, so a tab exposes none of them; only Text
        // is added in their place.
        this.removeProperty("Height");
        this.removeProperty("Width");
        this.removeProperty("Top");
        this.removeProperty("Left");
        this.properties.add(new ControlProperty("Text", 6, 0));
    }

    @Override
    public String checkFormulas(AppDefinition appDefinition, String errorPrefix)
    {
        StringBuilder errorBuilder = new StringBuilder();
        IntHolder startIndex = new IntHolder();
        IntHolder endIndex = new IntHolder();
        // parseCore fills itemHolder and the error span. A return of 1 swaps in
        // appDefinition.evalContext.item, any other nonzero code is reported with the span and the
        // raw text, and zero leads to the result-type check below.
        int i = FormulaParser.parseCore(appDefinition,
                this.text, null, this.itemHolder, startIndex, endIndex);
        if (i == 1) {
            this.itemHolder.item = appDefinition.evalContext.item;
        }
        else if (i != 0) {
            AppDefinition.appendFormulaError(errorBuilder,
                    errorPrefix,
                    "",
                    getKind(),
                    this.name,
                    StringUtils.formatString(
                            Messages.getMessage("FormulaSpecProperty"), "Text"),
                    i,
                    this.text,
                    startIndex.value,
                    endIndex.value);
        }
        else if (!(this.itemHolder.item.getResultType() == Value.TEXT))
        {
            // Reached only on a zero return: the formula parsed but must produce Value.TEXT,
            // otherwise a wrong-type message names the Text property and the expected string type.
            String[] p =
                    { StringUtils.formatString(
                            Messages.getMessage("FormulaSpecProperty"), "Text"),
                            Messages.getMessage("TypeString") };
            AppDefinition.appendValidationError(errorBuilder,
                    errorPrefix, "", getKind(), this.name,
                    StringUtils.format(
                            Messages.getMessage("ValidErr_FormulaResWrongType"),
                            p));
        }
        // The parent's check runs after this one. Its text is joined with a newline only when both
        // sides produced errors, so a tab with no formula errors returns the parent's result
        // unchanged, or an empty string.
        String parentCheck = super.checkFormulas(appDefinition, errorPrefix);
        if (!StringUtils.isEmpty(parentCheck))
        {
            if (errorBuilder.length() > 0)
            {
                errorBuilder.append('\n');
            }
            errorBuilder.append(parentCheck);
        }
        return errorBuilder.toString();
    }

    @Override
    public boolean applyColors(ClientSession session)
    {
        PageHolder result = new PageHolder();
        // Evaluates the item prepared by checkFormulas; a nonzero result adds one error line to
        // the session and reports failure without touching the handler map.
        int i = this.itemHolder.item.calculate(session, result);
        if (i != 0)
        {
            session.addErrorLine(StringUtils.formatString(
                    Messages.getIndexedMessage(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages.getIndexedMessage(
                            0, "FormulaSpecProperty"), "Text")));
            return false;
        }
        // The key is label.name.Text (label holds the parent container). With label "T" and name "tab1" the page is stored
        // under "T.tab1.Text", replacing any earlier value.
        String propertyKey = this.label + "." + this.name + "." + "Text";
        if (!session.clientState.handlers.containsKey(propertyKey))
        {
            session.clientState.handlers.put(propertyKey, result.page);
        }
        else
        {
            session.clientState.handlers.put(propertyKey, result.page);
        }
        // Success returns true directly; unlike FormWebView, the parent's applyColors is not
        // called here.
        return true;
    }

    public void loadProperties(ArrayList<String> lines)
    {
        // Each line is split at its first colon, so "txt:a:b" gives key txt and value a:b. A line
        // without a colon becomes a key with an empty value, and a line starting with a colon is
        // skipped.
        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i);
            int equalsIndex = line.indexOf(':');
            String propertyValue;
            if (equalsIndex == -1)
            {
                propertyValue = "";
            }
            else
            {
                if (equalsIndex == 0) {
                    continue;
                }
                propertyValue = line.substring(equalsIndex + 1);

                line = line.substring(0, equalsIndex);
            }
            if (line.equals("id"))
            {
                // id sets the control name used in error messages and in the handler key.
                this.name = propertyValue;
            }
            else if (line.equals("txt"))
            {
                this.text = AppDefinition.unquote(propertyValue);
            }
            // the following style values are parsed but not kept for tabs
            else if (line.equals("fsz"))
            {
                AppDefinition.unquote(propertyValue);
            }
            else if (line.equals("ffm"))
            {
                AppDefinition.unquote(propertyValue);
            }
            else if (line.equals("fgc"))
            {
                AppDefinition.unquote(propertyValue);
            }
            else if (line.equals("bkc"))
            {
                AppDefinition.unquote(propertyValue);
            }
            else if (line.equals("itl"))
            {
                AppDefinition.parseYesNo(propertyValue, false);
            }
            else if (line.equals("bld"))
            {
                AppDefinition.parseYesNo(propertyValue, false);
            }
            else if (line.equals("und"))
            {
                AppDefinition.parseYesNo(propertyValue, false);
            }
            else if (line.equals("stk"))
            {
                AppDefinition.parseYesNo(propertyValue, false);
            }
            else
            {
                // Any key not matched above goes to the inherited setProperty, including a key
                // whose value is empty.
                setProperty(line, propertyValue);
            }
        }
    }

    @Override
    public String getKind()
    {
        // Kind string attached to every validation error this class reports.
        return "FCTab";
    }
}
