/*
 * Models an editable text box. loadProperties turns short key:value lines into display, input and
 * style settings. checkFormulas parses six style and hint strings into formula holders and checks
 * their result types. applyColors evaluates those holders for a session and stores each page in
 * the session's handler map, relying on checkFormulas having filled the holders first.
 * formulaProperties pairs every holder with its property name so applyColors can walk them in a
 * fixed order. Values that are not formulas, such as text and maxLength, are kept as plain fields.
 */
package app.form.controls;

import android.util.Pair;

import app.engine.AppDefinition;
import app.flow.step.ItemBase;
import app.flow.step.InputMode;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class FormTextBox extends ItemBase {
    /**
     * Style flags set from the bld, und and itl lines; all are false by default.
     */
    public boolean bold = false;
    public boolean underline = false;
    public boolean italic = false;

    public boolean readOnly = false;
    /**
     * Set by the jst line to 0, 1 or 2 for l, r or c; any other jst value leaves it unchanged.
     */
    public int justification = 0;
    /**
     * Holds an entry of VerticalPosition.positions found by name; it is top until a va line
     * changes it.
     */
    public String verticalAlign;
    /**
     * Raw formula sources for the style and hint properties; checkFormulas parses each one into
     * the matching holder below.
     */
    public String fontSize;
    public String fontFamily;
    public String foregroundColor;
    public String backgroundColor;
    /**
     * Plain value from txt; it is never parsed as a formula.
     */
    public String text;
    public String hintTextColor;
    public String hintText;
    /**
     * Set from the max line; an unparsable value gives 0, which is also the initial value.
     */
    public int maxLength;
    private boolean password;
    private boolean multiline;
    private InputMode keyboardType;
    /**
     * Stays -1 until an is line supplies a number.
     */
    private int inputSources;
    /**
     * One parsed formula per formula-backed property; applyColors reads their items through
     * formulaProperties.
     */
    private ItemHolder fontFamilyFormula;
    private ItemHolder fontSizeFormula;
    private ItemHolder foregroundColorFormula;
    private ItemHolder backgroundColorFormula;
    private ItemHolder hintTextColorFormula;
    private ItemHolder hintTextFormula;
    /**
     * Fixed list of six holder and property-name pairs. Its order is the order in which
     * applyColors evaluates and stores them, and evaluation stops at the first failure.
     */
    private final List<Pair<ItemHolder, String>> formulaProperties;

    {
        // The instance initializer runs before any constructor body. It gives every string an
        // empty default and creates each holder before it is paired, because each Pair keeps the
        // holder reference that applyColors later reads.
        this.password = false;
        this.multiline = false;
        this.keyboardType = new InputMode();
        this.inputSources = -1;
        this.fontFamilyFormula = new ItemHolder();
        this.fontSizeFormula = new ItemHolder();
        this.foregroundColorFormula = new ItemHolder();
        this.backgroundColorFormula = new ItemHolder();
        this.hintTextColorFormula = new ItemHolder();
        this.hintTextFormula = new ItemHolder();
        this.formulaProperties = new LinkedList<Pair<ItemHolder, String>>();
        // indexOfPosition finds "top" in the positions table and the entry at that index is
        // stored, so the field holds the table's own string rather than the literal.
        this.verticalAlign = VerticalPosition.positions[VerticalPosition.indexOfPosition("top", true)];
        this.text = "";
        this.hintText = "";
        this.fontSize = "";
        this.fontFamily = "";
        this.foregroundColor = "";
        this.backgroundColor = "";
        this.hintTextColor = "";

        // Each name serves both as the error label and as the suffix of the handler key; name box1
        // with FontSize gives box1.FontSize.
        formulaProperties.add(new Pair<ItemHolder, String>(fontFamilyFormula, "FontFamily"));
        formulaProperties.add(new Pair<ItemHolder, String>(fontSizeFormula, "FontSize"));
        formulaProperties.add(new Pair<ItemHolder, String>(foregroundColorFormula, "ForegroundColor"));
        formulaProperties.add(new Pair<ItemHolder, String>(backgroundColorFormula, "BackgroundColor"));
        formulaProperties.add(new Pair<ItemHolder, String>(hintTextColorFormula, "HintTextColor"));
        formulaProperties.add(new Pair<ItemHolder, String>(hintTextFormula, "HintText"));

        this.properties.add(new ControlProperty("TabIndex", 2, 0));
        this.properties.add(new ControlProperty("Text", 1, 0));
        this.properties.add(new ControlProperty("MaximumLength", 2, 0));


        this.properties.add(new ControlProperty("Password", 3, 0));
        this.properties.add(new ControlProperty("ReadOnly", 3, 0));
        this.properties.add(new ControlProperty("Multiline", 3, 0));
        this.properties.add(new ControlProperty("HasFocus", 3, 0));

        this.properties.add(new ControlProperty("FontSize", 6, 0));
        this.properties.add(new ControlProperty("FontFamily", 6, 0));
        this.properties.add(new ControlProperty("ForegroundColor", 6, 0));
        this.properties.add(new ControlProperty("BackgroundColor", 6, 0, true));
        this.properties.add(new ControlProperty("Bold", 3, 0));
        this.properties.add(new ControlProperty("Italic", 3, 0));
        this.properties.add(new ControlProperty("Underline", 3, 0));

        this.properties.add(new ControlProperty("InputSources", 1, 0));
        this.properties.add(new ControlProperty("KeyboardType", 1, 0));
        this.properties.add(new ControlProperty("Justification", 1, 0));
        this.properties.add(new ControlProperty("HintText", 1, 0));
        this.properties.add(new ControlProperty("HintTextColor", 1, 0));
        this.properties.add(new ControlProperty("VerticalAlign", 1, 0));

        flags.add(new ControlEvent("GotFocus"));
        flags.add(new ControlEvent("LostFocus"));
        flags.add(new ControlEvent("Changed"));
        flags.add(new ControlEvent("KeyPress"));
        flags.add(new ControlEvent("Scanned"));
        // Text boxes start with a border; the bordered field is inherited from ItemBase.
        this.bordered = true;
    }

    @Override
    public String checkFormulas(AppDefinition appDefinition,
                                String errorPrefix) {
        StringBuilder errorBuilder = new StringBuilder();
        // All six parses reuse startIndex and endIndex. Each error report reads them right after
        // its own parse, before the next call overwrites them.
        IntHolder startIndex = new IntHolder();
        IntHolder endIndex = new IntHolder();
        // Every property has the same three outcomes: 1 takes appDefinition.evalContext.item,
        // other nonzero codes become a formula error with the span, and 0 leads to a result-type
        // check.
        int i = FormulaParser.parseCore(appDefinition, this.fontFamily, null,
                this.fontFamilyFormula, startIndex, endIndex);
        if (i == 1) {
            fontFamilyFormula.item = appDefinition.evalContext.item;
        } else if (i != 0) {
            AppDefinition.appendFormulaError(errorBuilder,
                    errorPrefix,
                    "", getKind(), this.name, StringUtils
                            .formatString(Messages
                                    .getMessage("FormulaSpecProperty"),
                                    "FontFamily"), i, this.fontFamily,
                    startIndex.value, endIndex.value);
        } else if (!(fontFamilyFormula.item.getResultType() == Value.TEXT)) {
            String[] p = {
                    StringUtils.formatString(Messages
                            .getMessage("FormulaSpecProperty"),
                            "FontFamily"),
                    Messages.getMessage("TypeString")};
            AppDefinition.appendValidationError(errorBuilder,
                    errorPrefix, "", getKind(), this.name,
                    StringUtils.format(Messages
                            .getMessage("ValidErr_FormulaResWrongType"), p));
        }

        // FontSize is the one property checked for Value.NUMBER instead of Value.TEXT.
        i = FormulaParser.parseCore(appDefinition, this.fontSize, null,
                this.fontSizeFormula, startIndex, endIndex);
        // Unlike the other five properties, a return of 1 does not copy evalContext.item. Instead
        // the holder is refilled by parsing the literal -1, and the result code of that second
        // parse is not checked.
        if (i == 1) {
            // no font size given: use -1 as the default
            FormulaParser.parseCore(appDefinition, "-1", null,
                    this.fontSizeFormula, startIndex, endIndex);
        } else if (i != 0) {
            AppDefinition.appendFormulaError(errorBuilder,
                    errorPrefix,
                    "",
                    getKind(),
                    this.name,
                    StringUtils.formatString(
                            Messages.getMessage("FormulaSpecProperty"),
                            "FontSize"), i, this.fontSize, startIndex.value,
                    endIndex.value);
        } else if (!(fontSizeFormula.item.getResultType() == Value.NUMBER)) {
            String[] p = {
                    StringUtils.formatString(Messages
                            .getMessage("FormulaSpecProperty"),
                            "FontSize"),
                    Messages.getMessage("TypeNumber")};
            AppDefinition.appendValidationError(errorBuilder,
                    errorPrefix, "", getKind(), this.name, StringUtils
                            .format(Messages
                                    .getMessage("ValidErr_FormulaResWrongType"),
                                    p));
        }

        i = FormulaParser.parseCore(appDefinition,
                this.foregroundColor, null, this.foregroundColorFormula,
                startIndex, endIndex);
        if (i == 1) {
            this.foregroundColorFormula.item = appDefinition.evalContext.item;
        } else if (i != 0) {
            AppDefinition.appendFormulaError(
                    errorBuilder,
                    errorPrefix,
                    "",
                    getKind(),
                    this.name,
                    StringUtils.formatString(
                            Messages.getMessage("FormulaSpecProperty"),
                            "ForegroundColor"), i, this.foregroundColor,
                    startIndex.value, endIndex.value);
        } else if (!(foregroundColorFormula.item.getResultType() == Value.TEXT)) {
            String[] p = {
                    StringUtils.formatString(Messages
                            .getMessage("FormulaSpecProperty"),
                            "ForegroundColor"),
                    Messages.getMessage("TypeString")};
            AppDefinition.appendValidationError(errorBuilder,
                    errorPrefix, "", getKind(), this.name, StringUtils
                            .format(Messages
                                    .getMessage("ValidErr_FormulaResWrongType"),
                                    p));
        }
        // Background color, hint color and hint text follow the same pattern, each expecting
        // Value.TEXT.
        i = FormulaParser.parseCore(appDefinition,
                this.backgroundColor, null, this.backgroundColorFormula,
                startIndex, endIndex);
        if (i == 1) {
            this.backgroundColorFormula.item = appDefinition.evalContext.item;
        } else if (i != 0) {
            AppDefinition.appendFormulaError(errorBuilder,
                    errorPrefix, "", getKind(), this.name, StringUtils
                            .formatString(Messages
                                    .getMessage("FormulaSpecProperty"),
                                    "BackgroundColor"), i,
                    this.backgroundColor, startIndex.value, endIndex.value);
        } else if (!(backgroundColorFormula.item.getResultType() == Value.TEXT)) {
            String[] p = {
                    StringUtils.formatString(Messages
                            .getMessage("FormulaSpecProperty"),
                            "BackgroundColor"),
                    Messages.getMessage("TypeString")};
            AppDefinition.appendValidationError(errorBuilder,
                    errorPrefix, "", getKind(), this.name, StringUtils
                            .format(Messages
                                    .getMessage("ValidErr_FormulaResWrongType"),
                                    p));
        }
        i = FormulaParser.parseCore(appDefinition,
                this.hintTextColor, null, this.hintTextColorFormula,
                startIndex, endIndex);
        if (i == 1) {
            this.hintTextColorFormula.item = appDefinition.evalContext.item;
        } else if (i != 0) {
            AppDefinition
                    .appendFormulaError(
                            errorBuilder,
                            errorPrefix,
                            "",
                            getKind(),
                            this.name,
                            StringUtils.formatString(
                                    Messages.getMessage("FormulaSpecProperty"),
                                    "HintTextColor"), i, this.hintTextColor,
                            startIndex.value, endIndex.value);
        } else if (!(hintTextColorFormula.item.getResultType() == Value.TEXT)) {
            String[] p = {
                    StringUtils.formatString(Messages
                            .getMessage("FormulaSpecProperty"),
                            "HintTextColor"),
                    Messages.getMessage("TypeString")};
            AppDefinition.appendValidationError(errorBuilder,
                    errorPrefix, "", getKind(), this.name, StringUtils
                            .format(Messages
                                    .getMessage("ValidErr_FormulaResWrongType"),
                                    p));
        }
        i = FormulaParser.parseCore(appDefinition, this.hintText, null,
                this.hintTextFormula, startIndex, endIndex);
        if (i == 1) {
            this.hintTextFormula.item = appDefinition.evalContext.item;
        } else if (i != 0) {
            AppDefinition.appendFormulaError(errorBuilder,
                    errorPrefix,
                    "",
                    getKind(),
                    this.name,
                    StringUtils.formatString(
                            Messages.getMessage("FormulaSpecProperty"),
                            "HintText"), i, this.hintText, startIndex.value,
                    endIndex.value);
        } else if (!(hintTextFormula.item.getResultType() == Value.TEXT)) {
            String[] p = {
                    StringUtils.formatString(Messages
                            .getMessage("FormulaSpecProperty"),
                            "HintText"),
                    Messages.getMessage("TypeString")};
            AppDefinition.appendValidationError(errorBuilder,
                    errorPrefix, "", getKind(), this.name,
                    StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), p));
        }
        // The parent's check is appended directly, with no newline between this control's last
        // error and the parent's first; FormTab and FormWebView add one.
        return errorBuilder.append(super.checkFormulas(appDefinition, errorPrefix)).toString();
    }

    /**
     * Returns -1 unless an is line was loaded.
     */
    public int getInputSources() {
        return this.inputSources;
    }

    public InputMode getKeyboardType() {
        return this.keyboardType;
    }

    public boolean isMultiline() {
        return this.multiline;
    }

    public boolean isPassword() {
        return this.password;
    }

    /**
     * Evaluates one holder and, on success, stores its page under name.property (for example
     * box1.HintText), replacing any earlier page under that key. A nonzero calculate result logs
     * one error line and returns false before anything is stored.
     */
    private boolean evaluateFormula(ClientSession session,
                                    ItemHolder formulaHolder,
                                    String property) {
        PageHolder pageHolder = new PageHolder();
        if (formulaHolder.item.calculate(session, pageHolder) != 0) {
            session.addErrorLine(StringUtils.formatString(
                    Messages.getIndexedMessage(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages
                            .getIndexedMessage(0, "FormulaSpecProperty"), property)));
            return false;
        }
        session.clientState.handlers.put(this.name + "." + property, pageHolder.page);
        // The parent's applyColors runs after every successful property, so one applyColors call
        // on this control invokes it up to six times. Its result becomes this property's result.
        return super.applyColors(session);
    }

    @Override
    public boolean applyColors(ClientSession session) {
        // Stops at the first false; pages already stored for earlier properties stay in the
        // handler map.
        for (Pair<ItemHolder, String> pair : formulaProperties) {
            if (!evaluateFormula(session, pair.first, pair.second)) {
                return false;
            }
        }
        return true;
    }

    public void loadProperties(ArrayList<String> lines) {
        // Each line is split at its first colon: "fsz:12" gives key fsz and value 12. A line with
        // no colon is a key with an empty value, and a line starting with a colon is skipped.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String propertyValue;
            int equalsIndex = line.indexOf(':');
            if (equalsIndex == (-1)) {
                propertyValue = "";
            } else {
                if (equalsIndex == 0) {
                    continue;
                }

                propertyValue = line.substring(equalsIndex + 1);

                line = line.substring(0, equalsIndex);
            }
            if (line.equals("txt")) {
                this.text = AppDefinition.unquote(propertyValue);
            } else if (line.equals("max")) {
                // Any parse failure, including an empty value, falls back to 0 instead of
                // throwing.
                try {
                    this.maxLength = Integer.parseInt(propertyValue);
                } catch (Exception e) {
                    this.maxLength = 0;
                }

            } else if (line.equals("pwd")) {
                // parseYesNo is given false as the fallback for each boolean key.
                this.password = AppDefinition.parseYesNo(propertyValue, false);
            } else if (line.equals("ro")) {
                this.readOnly = AppDefinition.parseYesNo(propertyValue, false);
            } else if (line.equals("ml")) {
                this.multiline = AppDefinition.parseYesNo(propertyValue, false);
            } else if (line.equals("fsz")) {
                // Font and color values are only unquoted here. checkFormulas parses them later,
                // so an invalid formula is reported there, not at load time.
                String fontSize = AppDefinition.unquote(propertyValue);
                this.fontSize = fontSize;
            } else if (line.equals("ffm")) {
                String fontFamily = AppDefinition.unquote(propertyValue);
                this.fontFamily = fontFamily;
            } else if (line.equals("fgc")) {
                String fgc = AppDefinition.unquote(propertyValue);
                this.foregroundColor = fgc;
            } else if (line.equals("bkc")) {
                String bgc = AppDefinition.unquote(propertyValue);

                this.backgroundColor = bgc;
            } else if (line.equals("itl")) {
                this.italic = AppDefinition.parseYesNo(propertyValue, false);
            } else if (line.equals("bld")) {
                this.bold = AppDefinition.parseYesNo(propertyValue, false);
            } else if (line.equals("und")) {
                this.underline = AppDefinition.parseYesNo(propertyValue, false);
            } else if (line.equals("jst")) {
                // Matching lowercases with Locale.US, so L and l both give 0; an unrecognized
                // value keeps the previous justification.
                if (propertyValue.toLowerCase(Locale.US).equals("l")) {
                    this.justification = 0;
                } else if (propertyValue.toLowerCase(Locale.US).equals("r")) {
                    this.justification = 1;
                } else if (propertyValue.toLowerCase(Locale.US).equals("c")) {
                    this.justification = 2;
                }
            } else if (line.equals("is")) {
                // Unlike max, this parse is not guarded. A non-numeric is value throws
                // NumberFormatException out of loadProperties, and the remaining lines are not
                // read.
                this.inputSources = Integer.parseInt(propertyValue);
            } else if (line.equals("ht")) {
                // The hint text and its color are formula sources too; checkFormulas parses them.
                this.hintText = AppDefinition.unquote(propertyValue);
            } else if (line.equals("htc")) {
                this.hintTextColor = AppDefinition.unquote(propertyValue);
            } else if (line.equals("kt")) {
                // The existing keyboard type object is updated in place from the name rather than
                // replaced.
                this.keyboardType.setTypeByName(propertyValue);
            } else if (line.equals("va")) {
                // Only b and t are recognized; any other value, including an empty one, selects
                // middle. Unlike jst, an unknown value therefore does change the setting.
                if (propertyValue.toLowerCase().equals("b")) {
                    this.verticalAlign = VerticalPosition.positions[VerticalPosition.indexOfPosition("bottom", true)];
                } else if (propertyValue.toLowerCase().equals("t")) {
                    this.verticalAlign = VerticalPosition.positions[VerticalPosition.indexOfPosition("top", true)];
                } else {
                    this.verticalAlign = VerticalPosition.positions[VerticalPosition.indexOfPosition("middle", true)];
                }
            } else {
                // Unrecognized keys go to the inherited setProperty.
                setProperty(line, propertyValue);
            }
        }
    }

    @Override
    public String getKind() {
        return "FCTextBox";
    }
}
