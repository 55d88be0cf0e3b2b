/*
 * Extends the formula label with integer Line, Index and Percentage settings. Its loadProperties
 * reads colon-separated key/value entries, handling the three new keys and the label's styling
 * keys itself and passing any other key to setProperty. Its applyColors evaluates the font family,
 * font size and foreground colour formulas and writes the results straight back into the inherited
 * fields, stopping at the first failure.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;

final public class FormulaIndexedLabel extends FormulaLabel {
    public FormulaIndexedLabel() {
        super();
        // Kind 2 puts each of these three properties in category 2 of ControlProperty.getCategory.
        properties
                .add(new ControlProperty("Line", 2,
                        0));
        properties.add(new ControlProperty("Index",
                2, 0));
        properties.add(new ControlProperty("Percentage",
                2, 0));
    }

    private int line;

    private int index;

    private int percentage;

    @Override
    public void loadProperties(ArrayList<String> props) {
        for (int i = 0; i < props.size(); i++) {
            String vals = props.get(i);
            String prop;
            // An entry without a colon becomes a key with an empty value, and an entry starting
            // with a colon has no key and is skipped.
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

            if (prop.equals("ln")) {
                try {
                    line = Integer.parseInt(vals);
                } catch (Exception e) {
                    line = 0;
                }
            } else if (prop.equals("in")) {
                try {
                    index = Integer.parseInt(vals);
                } catch (Exception e) {
                    index = 0;
                }
            } else if (prop.equals("pc")) {
                // A value that is not an integer sets 50 here, unlike the 0 used for ln and in; if
                // no pc entry appears at all, percentage keeps its field default of 0.
                try {
                    percentage = Integer.parseInt(vals);
                } catch (Exception e) {
                    percentage = 50;
                }
            } else if (prop.equals("txt"))
                text = AppDefinition.unquote(vals);
            else if (prop.equals("ffm"))
                fontFamily = AppDefinition.unquote(vals);
            else if (prop.equals("fsz"))
                fontSize = AppDefinition.unquote(vals);
            else if (prop.equals("itl"))
                italic = AppDefinition.parseYesNo(vals, false);
            else if (prop.equals("bld"))
                bold = AppDefinition.parseYesNo(vals, false);
            else if (prop.equals("und"))
                underline = AppDefinition.parseYesNo(vals, false);
            else if (prop.equals("jst")) {
                // Case is ignored, so jst:R gives 1, and any other value leaves justification
                // unchanged; keys absent from this chain, such as dial and va, reach setProperty.
                if (vals.toLowerCase().equals("l"))
                    justification = 0;
                else if (vals.toLowerCase().equals("r"))
                    justification = 1;
                else if (vals.toLowerCase().equals("c"))
                    justification = 2;
            } else if (prop.equals("bkc"))
                backgroundColor = AppDefinition.unquote(vals);
            else if (prop.equals("fgc"))
                foregroundColor = AppDefinition.unquote(vals);
            else
                setProperty(prop, vals);
        }
    }

    public int getIndex() {
        return index;
    }

    public int getLine() {
        return line;
    }

    public int getPercentage() {
        return percentage;
    }

    @Override
    public boolean applyColors(ClientSession sess) {
        {
            // One holder is reused for all three formulas, and each result is read immediately
            // after its own calculate call.
            PageHolder ph = new PageHolder();
            // FontFamily
            if (fontFamilyFormula.item.calculate(sess, ph) != 0) {
                sess.addErrorLine(StringUtils.formatString(
                        Messages.lookupMessage(0, "EvalFormulaErr"), StringUtils
                                .formatString(Messages
                                        .lookupMessage(0, "FormulaSpecProperty"),
                                        "FontFamily")));
                return false;
            }
            // From here fontFamily holds the evaluated text instead of the formula source that
            // checkFormulas parsed.
            fontFamily = ph.page.text;
            // FontSize
            if (fontSizeFormula.item.calculate(sess, ph) != 0) {
                sess.addErrorLine(StringUtils.formatString(
                        Messages.lookupMessage(0, "EvalFormulaErr"), StringUtils
                                .formatString(Messages
                                        .lookupMessage(0, "FormulaSpecProperty"),
                                        "FontSize")));
                // Returning here leaves fontFamily already replaced by its evaluated text.
                return false;
            }
            // The numeric result is kept as a string via String.valueOf.
            fontSize = String.valueOf(ph.page.number);
            // ForegroundColor
            if (foregroundFormula.item.calculate(sess, ph) != 0) {
                sess.addErrorLine(StringUtils.formatString(Messages
                        .lookupMessage(0, "EvalFormulaErr"), StringUtils
                        .formatString(Messages
                                .lookupMessage(0, "FormulaSpecProperty"),
                                "ForegroundColor")));
                return false;
            }
            foregroundColor = ph.page.text;
        }
        // Unlike FormulaLabel.applyColors, this neither stores entries in the session's handlers
        // nor calls the base applyColors, so Text and BackgroundColor are not evaluated here.
        return true;
    }

}
