/*
 * Defines a label control whose text, font family, font size and colours are formulas. The
 * constructor registers the designer properties and a Click event, and loadProperties fills the
 * formula sources and style flags from colon-separated entries. checkFormulas parses each source
 * into its ItemHolder and checks the result type. applyColors then evaluates those items for a
 * client session and stores each result in the session's handler map under the control name plus
 * the property name. Both methods finish by delegating to ItemBase.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ItemBase;
import app.flow.step.VerticalPosition;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;

public class FormulaLabel extends ItemBase {
    public boolean bold;

    public boolean underline;

    public boolean italic;

    // 0 = left, 1 = right, 2 = center
    public int justification;

    /**
     * Holds an entry of VerticalPosition.positions, chosen by name in the constructor and in
     * loadProperties.
     */
    public String verticalAlign;

    // Formula Properties

    public String fontSize;

    public String fontFamily;

    public String foregroundColor;

    public String backgroundColor;

    public String text;

    /**
     * Read from the dial key; it is not a formula and applyColors does not evaluate it.
     */
    public boolean dialable;

    /**
     * Each holder receives the parsed item for the matching source string in checkFormulas, and
     * applyColors evaluates what it holds.
     */
    public ItemHolder textFormula;

    public ItemHolder fontFamilyFormula;

    public ItemHolder fontSizeFormula;

    public ItemHolder foregroundFormula;

    public ItemHolder backgroundFormula;

    public FormulaLabel() {
        super();
        bold = false;
        underline = false;
        italic = false;
        justification = 0;
        // Starts at the top position, while loadProperties maps any va value other than b or t to
        // middle rather than top.
        verticalAlign = VerticalPosition.positions[VerticalPosition
                .indexOfPosition("top", true)];
        fontSize = "";
        fontFamily = "";
        foregroundColor = "";
        backgroundColor = "";
        text = "";
        dialable = false;
        textFormula = new ItemHolder();
        fontFamilyFormula = new ItemHolder();
        fontSizeFormula = new ItemHolder();
        foregroundFormula = new ItemHolder();
        backgroundFormula = new ItemHolder();
        // Arguments: property name, kind, flags
        properties
                .add(new ControlProperty("Text",
                        6, 0));
        properties.add(new ControlProperty("FontSize",
                6, 0));

        properties.add(new ControlProperty("FontFamily",
                6, 0));
        properties.add(new ControlProperty("ForegroundColor",
                6, 0));
        // Only BackgroundColor is marked special; kinds 6, 7 and 1 fall in category 1 and kind 3
        // in category 2.
        properties.add(new ControlProperty("BackgroundColor",
                6, 0, true));
        properties.add(new ControlProperty("Bold",
                3, 0));
        properties.add(new ControlProperty("Italic",
                3, 0));
        properties.add(new ControlProperty("Underline",
                3, 0));
        properties.add(new ControlProperty("Justification",
                7, 0));
        properties.add(new ControlProperty("Dialable",
                3, 0));
        properties.add(new ControlProperty("VerticalAlign",
                1, 0));
        // Registers Click as the control's event; bordered is turned off here, whereas
        // FormulaPanel turns it on.
        flags.add(new ControlEvent("Click"));
        bordered = false;

    }

    /**
     * Collects all parse and type errors into one string rather than stopping at the first, so
     * every faulty formula is reported in one pass.
     */
    @Override
    public String checkFormulas(AppDefinition app, String prefix) {
        StringBuilder sb = new StringBuilder();
        // errorPos and errorLen are shared by all five parses; each pair is read only by the error
        // call right after its own parse.
        IntHolder errorPos = new IntHolder();
        IntHolder errorLen = new IntHolder();

        // Parse result: 0 = parsed, 1 = fall back to a default, other = parse error.
        // Result type 1 is a string, 2 a number.
        {
            int err = FormulaParser.parseCore(app, text, null, textFormula,
                    errorPos, errorLen);
            // Code 1 takes the item already held by app.evalContext as the fallback formula.
            if (err == 1)
                textFormula.item = app.evalContext.item;
            else if (err != 0) {
                // Passes the error code, the source text and the position and length the parser
                // reported.
                AppDefinition.appendFormulaError(sb, prefix, "", this
                        .getKind(), name, StringUtils.formatString(Messages
                        .getMessage("FormulaSpecProperty"), "Text"), err, text,
                        errorPos.value, errorLen.value);
            } else if (textFormula.item.getResultType() != Value.TEXT) {
                // Reached only when parsing succeeded; a formula of the wrong type adds a
                // validation message naming the property and the expected type.
                AppDefinition.appendValidationError(sb, prefix, "", this
                        .getKind(), name, StringUtils.format(Messages
                        .getMessage("ValidErr_FormulaResWrongType"),
                        new String[] {
                        StringUtils.formatString(Messages
                                .getMessage("FormulaSpecProperty"), "Text"),
                        Messages.getMessage("TypeString") }));
            }
        }
        {
            int err = FormulaParser.parseCore(app, fontFamily, null,
                    fontFamilyFormula, errorPos, errorLen);
            if (err == 1)
                fontFamilyFormula.item = app.evalContext.item;
            else if (err != 0) {
                AppDefinition.appendFormulaError(sb, prefix, "", this
                        .getKind(), name, StringUtils.formatString(Messages
                        .getMessage("FormulaSpecProperty"), "FontFamily"), err,
                        fontFamily, errorPos.value, errorLen.value);
            } else if (fontFamilyFormula.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(sb, prefix, "", this
                        .getKind(), name, StringUtils.format(Messages
                        .getMessage("ValidErr_FormulaResWrongType"),
                        new String[] {
                        StringUtils.formatString(Messages
                                .getMessage("FormulaSpecProperty"),
                                "FontFamily"), Messages
                                .getMessage("TypeString") }));
            }
        }
        {
            int err = FormulaParser.parseCore(app, fontSize, null,
                    fontSizeFormula, errorPos, errorLen);
            // FontSize falls back differently from the other four: code 1 reparses the literal -1
            // into the holder, the type check is skipped, and the return code of that reparse is
            // not checked.
            if (err == 1)
                FormulaParser.parseCore(app, "-1", null, fontSizeFormula,
                        errorPos, errorLen);
            else if (err != 0) {
                AppDefinition.appendFormulaError(sb, prefix, "", this
                        .getKind(), name, StringUtils.formatString(Messages
                        .getMessage("FormulaSpecProperty"), "FontSize"), err,
                        fontSize, errorPos.value, errorLen.value);
            } else if (fontSizeFormula.item.getResultType() != Value.NUMBER) {
                // Font size must evaluate to a number, unlike the other four formulas, which must
                // give text.
                AppDefinition.appendValidationError(sb, prefix, "", this
                        .getKind(), name, StringUtils.format(Messages
                        .getMessage("ValidErr_FormulaResWrongType"),
                        new String[] {
                        StringUtils.formatString(Messages
                                .getMessage("FormulaSpecProperty"), "FontSize"),
                        Messages.getMessage("TypeNumber") }));
            }
        }
        {
            int err = FormulaParser.parseCore(app, foregroundColor, null,
                    foregroundFormula, errorPos, errorLen);
            if (err == 1)
                foregroundFormula.item = app.evalContext.item;
            else if (err != 0) {
                AppDefinition.appendFormulaError(sb, prefix, "", this
                        .getKind(), name, StringUtils.formatString(Messages
                        .getMessage("FormulaSpecProperty"), "ForegroundColor"),
                        err, foregroundColor, errorPos.value, errorLen.value);
            } else if (foregroundFormula.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(sb, prefix, "", this
                        .getKind(), name, StringUtils.format(Messages
                        .getMessage("ValidErr_FormulaResWrongType"),
                        new String[] {
                        StringUtils.formatString(Messages
                                .getMessage("FormulaSpecProperty"),
                                "ForegroundColor"), Messages
                                .getMessage("TypeString") }));
            }
        }
        {
            // Same three-way handling as Text: fallback item, parse error, or a type check against
            // text.
            int err = FormulaParser.parseCore(app, backgroundColor, null,
                    backgroundFormula, errorPos, errorLen);
            if (err == 1)
                backgroundFormula.item = app.evalContext.item;
            else if (err != 0) {
                AppDefinition.appendFormulaError(sb, prefix, "", this
                        .getKind(), name, StringUtils.formatString(Messages
                        .getMessage("FormulaSpecProperty"), "BackgroundColor"),
                        err, backgroundColor, errorPos.value, errorLen.value);
            } else if (backgroundFormula.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(sb, prefix, "", this
                        .getKind(), name, StringUtils.format(Messages
                        .getMessage("ValidErr_FormulaResWrongType"),
                        new String[] {
                        StringUtils.formatString(Messages
                                .getMessage("FormulaSpecProperty"),
                                "BackgroundColor"), Messages
                                .getMessage("TypeString") }));
            }
        }

        // Give base class a chance.
        sb.append(super.checkFormulas(app, prefix));
        // Base class messages were appended with no separator; the result is empty when no formula
        // had a problem and the base added nothing.
        return sb.toString();
    }

    public int getJustification() {
        return justification;
    }

    public boolean getBold() {
        return bold;
    }

    public boolean getDialable() {
        return dialable;
    }

    public boolean getItalic() {
        return italic;
    }

    public boolean getUnderline() {
        return underline;
    }

    /**
     * Depends on a prior checkFormulas, because it evaluates the items that method stored in the
     * five holders.
     */
    @Override
    public boolean applyColors(ClientSession sess) {
        // Calculate current formula values and store them in the session
        // entry. On failure, show the error and stop.

        PageHolder ph = new PageHolder();

        // Evaluation order is Text, FontFamily, FontSize, ForegroundColor, BackgroundColor; the
        // first failure adds one error line and returns false, and entries already stored for
        // earlier properties stay in the map.
        if (textFormula.item.calculate(sess, ph) != 0) {
            // The error line fills the EvalFormulaErr message with the FormulaSpecProperty
            // message, which in turn is filled with the property name.
            sess.addErrorLine(StringUtils.formatString(
                    Messages.lookupMessage(0, "EvalFormulaErr"), StringUtils
                            .formatString(Messages
                                    .lookupMessage(0, "FormulaSpecProperty"), "Text")));
            return false;
        }
        // Key example: a control named Title stores its text result under Title.Text.
        sess.clientState.handlers.put(name + ".Text", ph.page);

        if (fontFamilyFormula.item.calculate(sess, ph) != 0) {
            sess.addErrorLine(StringUtils.formatString(
                    Messages.lookupMessage(0, "EvalFormulaErr"), StringUtils
                            .formatString(Messages
                                    .lookupMessage(0, "FormulaSpecProperty"),
                                    "FontFamily")));
            return false;
        }
        sess.clientState.handlers.put(name + ".FontFamily", ph.page);

        if (fontSizeFormula.item.calculate(sess, ph) != 0) {
            sess.addErrorLine(StringUtils.formatString(
                    Messages.lookupMessage(0, "EvalFormulaErr"), StringUtils
                            .formatString(Messages
                                    .lookupMessage(0, "FormulaSpecProperty"),
                                    "FontSize")));
            return false;
        }
        // Font size is stored as the whole result page, not converted to a string as
        // FormulaIndexedLabel does.
        sess.clientState.handlers.put(name + ".FontSize", ph.page);

        if (foregroundFormula.item.calculate(sess, ph) != 0) {
            sess.addErrorLine(StringUtils.formatString(
                    Messages.lookupMessage(0, "EvalFormulaErr"), StringUtils
                            .formatString(Messages
                                    .lookupMessage(0, "FormulaSpecProperty"),
                                    "ForegroundColor")));
            return false;
        }
        sess.clientState.handlers.put(name + ".ForegroundColor", ph.page);

        if (backgroundFormula.item.calculate(sess, ph) != 0) {
            sess.addErrorLine(StringUtils.formatString(Messages
                    .lookupMessage(0, "EvalFormulaErr"), StringUtils.formatString(
                    Messages.lookupMessage(0, "FormulaSpecProperty"),
                    "BackgroundColor")));
            return false;
        }
        sess.clientState.handlers.put(name + ".BackgroundColor", ph.page);

        // The base class applyColors runs only after all five formulas succeed, and its result
        // becomes this method's result.
        return super.applyColors(sess);
    }

    /**
     * FormulaIndexedLabel replaces this method entirely with its own key handling.
     */
    public void loadProperties(ArrayList<String> props) {

        for (int i = 0; i < props.size(); i++) {
            String vals = props.get(i);
            String prop;
            // Entries have the form key:value; with no colon the whole entry is the key and the
            // value is empty, and an entry starting with a colon is skipped.
            int split = vals.indexOf(':');
            if (split == -1) {
                prop = vals;
                vals = "";
            } else if (split == 0) {
                continue;
            } else {
                prop = vals.substring(0, split);
                vals = vals.substring(split + 1);
            }
            // Text, font and colour values are unquoted and kept as formula sources for
            // checkFormulas; keys not matched below go to setProperty.
            if (prop.equals("txt"))
                text = AppDefinition.unquote(vals);
            else if (prop.equals("fsz"))
                fontSize = AppDefinition.unquote(vals);
            else if (prop.equals("ffm"))
                fontFamily = AppDefinition.unquote(vals);
            else if (prop.equals("fgc"))
                foregroundColor = AppDefinition.unquote(vals);
            else if (prop.equals("bkc"))
                backgroundColor = AppDefinition.unquote(vals);
            else if (prop.equals("itl"))
                italic = AppDefinition.parseYesNo(vals, false);
            else if (prop.equals("bld"))
                bold = AppDefinition.parseYesNo(vals, false);
            else if (prop.equals("und"))
                underline = AppDefinition.parseYesNo(vals, false);
            else if (prop.equals("jst")) {
                // Case is ignored; a value other than l, r or c leaves justification as it was.
                if (vals.toLowerCase().equals("l"))
                    justification = 0;
                else if (vals.toLowerCase().equals("r"))
                    justification = 1;
                else if (vals.toLowerCase().equals("c"))
                    justification = 2;
            } else if (prop.equals("dial"))
                dialable = AppDefinition.parseYesNo(vals, false);
            else if (prop.equals("va")) {
                // b and t, in either case, select bottom and top; every other value, including an
                // empty one, selects middle.
                if (vals.toLowerCase().equals("b"))
                    verticalAlign = VerticalPosition.positions[VerticalPosition
                            .indexOfPosition("bottom", true)];
                else if (vals.toLowerCase().equals("t"))
                    verticalAlign = VerticalPosition.positions[VerticalPosition
                            .indexOfPosition("top", true)];
                else
                    verticalAlign = VerticalPosition.positions[VerticalPosition
                            .indexOfPosition("middle", true)];
            } else
                setProperty(prop, vals);
        }
    }

    @Override
    public String getKind() {
        // Kind name passed into every error message built by checkFormulas.
        return "FCLabel";
    }

}
