/*
 * Defines a container control whose text is a formula and which also checks a formula for its
 * border colour. checkFormulas parses the text and border sources into their holders, then appends
 * the errors that CompositeControl reports. applyColors evaluates the text for a client session,
 * stores it in the session's handler map and then defers to the base class. loadProperties reads
 * txt and bcktrans entries and passes other keys to setProperty.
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
import java.util.HashMap;

public class FormulaPanel extends CompositeControl {
    public String text;

    private boolean backgroundTransparent;

    public ItemHolder textFormula;

    public FormulaPanel() {
        super();
        text = "";
        backgroundTransparent = false;
        textFormula = new ItemHolder();
        // Panels start bordered, unlike FormulaLabel, which turns the border off.
        bordered = true;
        // Arguments: property name, kind, flags
        properties
                .add(new ControlProperty("Text",
                        6, 0));
        // Kind 6 puts Text in category 1, and kind 3 puts BackgroundTransparent in category 2.
        properties.add(new ControlProperty("BackgroundTransparent",
                3, 0));
    }

    @Override
    public void countName(HashMap<String, Integer> names) {
        // After the base call, each direct child is asked to count its names, so a nested
        // FormulaPanel repeats this for its own children.
        super.countName(names);
        for (int i = 0; i < children.size(); i++)
            children.get(i).countName(names);
    }

    public boolean getBackgroundTransparent() {
        return backgroundTransparent;
    }

    @Override
    public String checkFormulas(AppDefinition app, String prefix) {
        StringBuilder sb = new StringBuilder();
        IntHolder errorPos = new IntHolder();
        IntHolder errorLen = new IntHolder();

        // Parse result: 0 = parsed, 1 = fall back to the default parser,
        // other = parse error. Result type 1 is a string.
        {
            int err = FormulaParser.parseCore(app, text, null, textFormula,
                    errorPos, errorLen);
            if (err == 1)
                textFormula.item = app.evalContext.item;
            else if (err != 0) {
                AppDefinition.appendFormulaError(sb, prefix, "", this
                        .getKind(), name, StringUtils.formatString(Messages
                        .getMessage("FormulaSpecProperty"), "Text"), err, text,
                        errorPos.value, errorLen.value);
            } else if (textFormula.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(sb, prefix, "", this
                        .getKind(), name, StringUtils.format(Messages
                        .getMessage("ValidErr_FormulaResWrongType"),
                        new String[] {
                        StringUtils.formatString(Messages
                                .getMessage("FormulaSpecProperty"), "Text"),
                        Messages.getMessage("TypeString") }));
            }
        }
        // Check border formula.
        {
            // The source string bordersColorFormula and its holder bordersColorField come from the
            // base class; on code 1 the holder takes app.evalContext.item, and a parsed formula
            // must give text.
            int err = FormulaParser.parseCore(app, bordersColorFormula, null,
                    bordersColorField, errorPos, errorLen);
            if (err == 1)
                bordersColorField.item = app.evalContext.item;
            else if (err != 0) {
                // The border messages use lookupMessage with 0 where the Text block uses
                // getMessage.
                AppDefinition.appendFormulaError(sb, prefix, "", this
                        .getKind(), name, StringUtils.formatString(Messages
                        .lookupMessage(0, "FormulaSpecProperty"), "BordersColor"),
                        err, bordersColorFormula, errorPos.value, errorLen.value);
            } else if (bordersColorField.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(sb, prefix, "", this
                        .getKind(), name, StringUtils.format(Messages
                        .lookupMessage(0, "ValidErr_FormulaResWrongType"),
                        new String[] {
                        StringUtils.formatString(Messages
                                .lookupMessage(0, "FormulaSpecProperty"),
                                "BordersColor"), Messages
                                .lookupMessage(0, "TypeString") }));
            }
        }

        // This is a panel, it has children...
        String childErrors = super.checkFormulas(app, prefix);
        // Child errors are joined with a newline only when this panel already has messages: own A
        // plus child B gives A newline B, and with no own messages the result is just B.
        if (!StringUtils.isEmpty(childErrors)) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(childErrors);
        }

        return sb.toString();
    }

    @Override
    public boolean applyColors(ClientSession sess) {
        // Calculate current formula value and store it in the session entry.
        // On failure, show the error and stop.

        PageHolder ph = new PageHolder();
        // Only the text formula is evaluated here; on failure an error line is added and false is
        // returned before the base applyColors runs.
        if (textFormula.item.calculate(sess, ph) != 0) {
            sess.addErrorLine(StringUtils.formatString(
                    Messages.lookupMessage(0, "EvalFormulaErr"), StringUtils
                            .formatString(Messages
                                    .lookupMessage(0, "FormulaSpecProperty"), "Text")));
            return false;
        }
        // Stored under the control name plus .Text, for example Box.Text for a panel named Box.
        sess.clientState.handlers.put(name + ".Text", ph.page);

        return super.applyColors(sess);
    }

    public void loadProperties(ArrayList<String> props) {

        for (int i = 0; i < props.size(); i++) {
            String vals = props.get(i);
            int split = vals.indexOf(':');
            // Stricter than FormulaLabel: entries with no colon, a leading colon or nothing after
            // the colon are skipped, so txt: leaves text unchanged.
            if (split < 1 || split == vals.length() - 1)
                continue;
            String prop = vals.substring(0, split);
            vals = vals.substring(split + 1);
            if (prop.equals("txt")) {
                text = AppDefinition.unquote(vals);
            } else if (prop.equals("bcktrans")) {
                backgroundTransparent = AppDefinition.parseYesNo(vals, false);
            } else
                setProperty(prop, vals);
        }
    }

    @Override
    public String getKind() {
        // Kind name used in this panel's error messages.
        return "FCPanel";
    }

}
