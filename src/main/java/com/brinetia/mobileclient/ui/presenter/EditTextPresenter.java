/*
 * Binds a FormTextBox model to a DSIEditText view and keeps a BorderComponent, set as the view's
 * tag, as the record of current property values. The constructor attaches listeners only for the
 * events the model resolves, then applyModelProperties pushes every model property onto the view.
 * After that, properties are read and written by name through the getPropertyAs and setPropertyAs
 * methods. Most setters change the native EditText and store the value on state, and most getters
 * read state back. Names not handled here fall through to Presenter.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import app.flow.step.AlignmentOptions;
import app.flow.step.InputMode;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.flow.step.VerticalPosition;
import app.util.Services;
import app.util.StringUtils;
import app.form.controls.FormTextBox;

import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.MaxLengthInputFilter;
import com.brinetia.mobileclient.ui.TextStyle;
import com.brinetia.mobileclient.ui.component.BorderComponent;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSIEditText;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

public class EditTextPresenter extends Presenter {


    private final FormTextBox model;
    private BorderComponent state;
    private DSIEditText editText;

    private boolean gotFocus = false;
    private boolean lostFocus = false;
    /**
     * Remembered so setKeyboardType can switch password mode back on after it changes the input
     * type.
     */
    private boolean passwordMode = false;

    public EditTextPresenter(FormTextBox model, DSIEditText view, ControlContext context,
            Stack<NamedSelector> controlStack, int formIndex) {
        super(context);

        this.model = model;
        this.editText = view;

        // The font size comes from the view's current text size, converted from pixels to sp.
        state = new BorderComponent(model, formIndex, 52, context.getTypefaceProvider(),
                TextStyle.pxToSp(editText.getTextSize(), editText.getContext()));
        view.setTag(state);

        state.borders = model.isBordered();

        // Clears only the caps-characters flag, so entry isn't forced to upper case, and keeps
        // every other input-type bit.
        view.setInputType(view.getInputType() & ~InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        // This is the same input-sources condition that also makes the field scannable below.
        view.setScanOnly(model.getInputSources() == 3);

        // The key-press listener is attached only when the KeyPress event resolves against the
        // model and control stack.
        if (state.resolveWithStack("KeyPress", model, controlStack))
        {
            editText.setOnKeyPressListener(context.getEditTextFocusListener());
        }

        lostFocus = (state.resolve("LostFocus", model));
        gotFocus = (state.resolve("GotFocus", model));
        // A single shared focus listener serves both events, so it is attached if either one
        // resolves.
        if (gotFocus || lostFocus)
        {
            editText.setOnFocusChangeListener(context.getOuterFocusListener());
        }
        if (state.resolve("Scanned", model) || (model.getInputSources() == 3))
        {
            editText.setScannable(true);
            editText.editable = true;
            editText.setLaunchScannerOnClickListener(context.getDoneClickListener());

            // The DataWedge listener is added only when that service is installed, and only for
            // scannable fields.
            if (Services.fileOptions.isDataWedgeInstalled())
            {
                editText.setDataWedgeListener(context.getFocusListener());
            }
        }

        if (state.resolveWithStack("Changed", model, controlStack))
        {
            editText.setOnTextChangedListener(context.getEditTextWatcher());
        }


        applyModelProperties();

        // Key-press handling is turned off only after all model properties have been applied.
        view.setKeyPressEnabled(false);

    }

    /**
     * Rebuilds the filter array without any existing MaxLengthInputFilter, so repeated calls
     * replace the limit instead of stacking it. A limit of zero or less, or on == false, leaves no
     * length filter. state.maxLength still records the requested number: setting -5 stores -5 with
     * no limit.
     */
    private void setMaxLength(int maxLength, boolean on) {
        EditText nativeView = DSIEditText.findEditText(editText);

        ArrayList<InputFilter> filters = new ArrayList<InputFilter>();

        for (InputFilter filter : nativeView.getFilters()) {
            if (!(filter instanceof MaxLengthInputFilter)) {
                filters.add(filter);
            }
        }

        if (on && (maxLength > 0)) {
            filters.add(new MaxLengthInputFilter(maxLength));
        }

        InputFilter[] items = new InputFilter[filters.size()];
        filters.toArray(items);
        nativeView.setFilters(items);

        state.maxLength = maxLength;
    }

    /**
     * Order matters here. setPassword runs before setKeyboardType, which reapplies passwordMode.
     * setJustification runs before setVerticalAlign, which builds gravity from
     * state.justification. Borders are applied before their thickness.
     */
    private void applyModelProperties() {
        setText(model.text);

        applyVisible(state.isShown(host.getControlRegistry().usesBaseDimensions()));
        applyEnabled(state.isEnabledFor(host.getControlRegistry().usesBaseDimensions()));

        applyBorders(model.bordered);
        applyBordersThickness(model.layer);
        // The argument false only affects the returned value, which is ignored here. Every formula
        // is applied either way.
        isStyleComplete(false);

        setPassword(model.isPassword());
        setMultiline(model.isMultiline());
        setReadOnly(model.readOnly);
        setKeyboardType(model.getKeyboardType().getName());


        // model.justification is used as an index into AlignmentOptions.alignments.
        setJustification(AlignmentOptions.alignments[model.justification]);

        int maxLength = model.maxLength;
        // A non-positive model limit doesn't touch the filters at all.
        if (maxLength > 0) {
            setMaxLength(maxLength, true);
        }
        setBold(model.bold);
        setItalic(model.italic);
        setTextTransform(model.underline);
        setVerticalAlign(model.verticalAlign);
    }

    /**
     * Height is the larger of 52 and the text height plus vertical padding. For example, text 40 +
     * padding 20 gives 60, while text 30 + padding 10 gives 52. Layout is redone only if
     * setMinHeight accepts the value and it differs from the current height.
     */
    private void updateHeight() {
        int height = Math.max(52, Presenter
                .measureTextHeight(state.style.getTypeface(), state.style.getPixelSize(editText.getContext()))
                + editText.getVerticalPadding());

        int origHeight = getHeight();

        if (state.setMinHeight(height) && height != origHeight) {
            setLayoutHeight(height);
        }
    }

    /**
     * An empty value resets to white (-1 as ARGB) and records "default", which applyBorders
     * treats as nothing to reapply. A value that can't be parsed also falls back to -1. MULTIPLY
     * with white leaves the drawable's own colors unchanged.
     */
    private void tintBackground(String value) {


        int color;
        if (StringUtils.isEmpty(value)) {
            // empty value - reset to default
            color = Color.WHITE;
            state.backgroundColor = "default";
        } else {
            // try to parse passed color
            color = ColorParser.parseColor(value, Color.WHITE);
            state.backgroundColor = value;
        }

        // getBackground can return null. The resulting exception lands in the catch, which
        // replaces the background with plain white.
        try {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            editText.getBackground().setColorFilter(filter);
        } catch (Exception e) {
            // background can't be tinted - just set white color
            editText.setBackgroundColor(Color.WHITE);
            state.backgroundColor = "default";
        }
    }

    /**
     * The non-short-circuit &= makes every formula run even after one fails. Passing true forces
     * the result to true. Passing false returns whether all succeeded.
     */
    private boolean isStyleComplete(boolean value) {
        Boolean res = true;

        res &= applyStringFormulasFor("Text");
        res &= applyStringFormulasFor("BackgroundColor");
        res &= applyStringFormulasFor("ForegroundColor");
        res &= applyStringFormulasFor("FontFamily");
        res &= applyNumericFormulasFor("FontSize");
        res &= applyStringFormulasFor("HintText");
        res &= applyStringFormulasFor("HintTextColor");
        res &= applyStringFormulasFor("BordersColor");
        res &= applyNumericFormulasFor("Alpha");

        return (value ? true : res);
    }

    /**
     * Only the multi-line flag is toggled. The remaining input-type bits stay as they were.
     */
    private void setMultiline(boolean on) {
        EditText nativeView = DSIEditText.findEditText(editText);

        int inputType = nativeView.getInputType();
        if (on) {
            nativeView.setInputType(inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            nativeView.setInputType(inputType & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        state.multiline = on;
    }

    /**
     * Turning password off removes the transformation only when it is a
     * PasswordTransformationMethod, so any other transformation is kept.
     */
    private void setPassword(boolean password) {
        EditText nativeView = DSIEditText.findEditText(editText);
        if (password) {
            passwordMode = password;
            editText.setPasswordModeOn(password);
        } else {
            passwordMode = false;
            if (nativeView.getTransformationMethod() instanceof PasswordTransformationMethod)
                nativeView.setTransformationMethod(null);
        }

        state.password = password;
    }

    /**
     * Read-only works by removing focusability, so the user can't focus the field to type. Text
     * can still be set from code.
     */
    private void setReadOnly(boolean readOnly) {
        EditText nativeView = DSIEditText.findEditText(editText);

        ArrayList<InputFilter> filters = new ArrayList<InputFilter>();

        for (InputFilter filter : nativeView.getFilters()) {
            filters.add(filter);
        }

        if (readOnly) {
            nativeView.setFocusable(false);
            nativeView.setFocusableInTouchMode(false);
        } else {
            nativeView.setFocusable(true);
            nativeView.setFocusableInTouchMode(true);
        }

        InputFilter[] items = new InputFilter[filters.size()];
        filters.toArray(items);
        nativeView.setFilters(items);

        state.readOnly = readOnly;
    }

    /**
     * The horizontal part comes from state.justification: index 2 gives centre, index 1 gives
     * right, anything else gives left. The vertical part uses positions index 1 for bottom and
     * index 2 for centre, with every other value giving top. For example, alignments[1] with
     * positions[2] gives RIGHT | CENTER_VERTICAL.
     */
    private void setVerticalAlign(String alignment) {
        int defaultJust;
        // justification is compared case-sensitively because setJustification stores it
        // lowercased. The vertical value is matched ignoring case.
        if (state.justification.equals(AlignmentOptions.alignments[2])) {
            defaultJust = Gravity.CENTER_HORIZONTAL;
        } else if (state.justification.equals(AlignmentOptions.alignments[1])) {
            defaultJust = Gravity.RIGHT;
        } else {
            defaultJust = Gravity.LEFT;
        }

        if (alignment.equalsIgnoreCase(VerticalPosition.positions[1])) {
            editText.setGravity(defaultJust | Gravity.BOTTOM);
        } else if (alignment.equalsIgnoreCase(VerticalPosition.positions[2])) {
            editText.setGravity(defaultJust | Gravity.CENTER_VERTICAL);
        } else {
            editText.setGravity(defaultJust | Gravity.TOP);
        }

        state.verticalAlign = alignment;
    }

    @Override
    protected final boolean applyBorders(boolean value) {
        state.borders = value;

        if (value) {
            editText.showBorder();
        } else {
            editText.hideBorder();
        }

        // "default" is the marker tintBackground sets for no custom tint. Any other value
        // is tinted again after the border changes.
        if (!state.backgroundColor.equals("default"))
        {
            tintBackground(state.backgroundColor);
        }
        return true;
    }

    @Override
    protected boolean applyBordersColor(String value) {
        // An unparseable border colour falls back to white, but the raw string is still stored.
        editText.setBorderColor(ColorParser.parseColor(value, Color.WHITE));
        state.bordersColor = value;
        return true;
    }

    @Override
    protected ItemBase getControlModel() {
        return model;
    }

    /**
     * The typeface and height are refreshed only when setFontName reports a change. The method
     * returns true either way.
     */
    protected boolean setFontFamily(String fontFamily) {
        if (state.style.setFontName(fontFamily)) {
            editText.setTypeface(state.style.getTypeface());

            updateHeight();
        }

        return true;
    }

    @Override
    public Double getPropertyAsNumber(String property) {
        // Unknown names give 0.0 rather than null or a call to the base class.
        if (!this.isValidPropertyName(property)) {
            return 0.0;
        }

        if (property.equals("Borders")) {
            return booleanToNumber(state.borders);
        } else if (property.equals("ReadOnly")) {
            return booleanToNumber(state.readOnly);
        } else if (property.equals("MaximumLength")) {
            return (double) (state.maxLength);
        } else if (property.equals("Password")) {
            return booleanToNumber(state.password);
        } else if (property.equals("Multiline")) {
            return booleanToNumber(state.multiline);
        } else if (property.equals("Bold")) {
            return booleanToNumber(state.style.isBold());
        } else if (property.equals("Italic")) {
            return booleanToNumber(state.style.isItalic());
        } else if (property.equals("Underline")) {
            return booleanToNumber(state.style.isUnderlined());
        } else {
            return super.getPropertyAsNumber(property);
        }
    }

    @Override
    public String getPropertyAsString(String property) {
        if (!this.isValidPropertyName(property)) {
            return null;
        }

        if (property.equals("Text")) {
            // Text is read live from the view rather than from state.text, so it includes what the
            // user typed.
            return editText.getText();
        } else if (property.equals("HintText")) {
            return state.hintText;
        } else if (property.equals("HintTextColor")) {
            return state.hintTextColor;
        } else if (property.equals("FontFamily")) {
            return state.style.getFontName();
        } else if (property.equals("FontSize")) {
            // The size is truncated, so 14.5 is reported as "14".
            return String.valueOf((int) (state.style.getSize()));
        } else if (property.equals("Justification")) {
            return state.justification;
        } else if (property.equals("KeyboardType")) {
            return state.keyboardType;
        } else if (property.equals("InputSources")) {
            return editText.getInputSource();
        } else if (property.equals("VerticalAlign")) {
            return state.verticalAlign;
        } else {
            return super.getPropertyAsString(property);
        }
    }

    @Override
    public View getView() {
        return editText;
    }

    @Override
    public boolean setPropertyAsNumber(String property, Double number) {
        if (!this.isValidNumericProperty(property, number)) {
            return false;
        }

        if (property.equals("Borders")) {
            // Borders treats any non-zero value as true. The other boolean properties need exactly
            // 1, so 2 turns Borders on but turns Password off.
            return applyBorders(isNonZero(number));
        } else if (property.equals("MaximumLength")) {
            setMaxLength(number.intValue(), true);
            return true;
        } else if (property.equals("Password")) {
            setPassword(number == 1);
            return true;
        } else if (property.equals("Multiline")) {
            setMultiline(number == 1);
            return true;
        } else if (property.equals("ReadOnly")) {
            setReadOnly(number == 1);
            return true;
        } else if (property.equals("Bold")) {
            return setBold(number == 1);
        } else if (property.equals("Italic")) {
            return setItalic(number == 1);
        } else if (property.equals("Underline")) {
            return setTextTransform(number == 1);
        } else if (property.equals("FontSize")) {
            // The number is handed over as a string, e.g. 12.0 becomes "12.0", which setFontSize
            // parses back.
            return setFontSize(String.valueOf(number));
        } else {
            return super.setPropertyAsNumber(property, number);
        }
    }

    @Override
    public boolean setPropertyAsString(String property, String value) {
        if (!this.isValidPropertyName(property)) {
            return false;
        }

        if (property.equals("HintText")) {
            setHintText(value);
            return true;
        } else if (property.equals("HintTextColor")) {
            setHintTextColor(value);
            return true;
        } else if (property.equals("BackgroundColor")) {
            tintBackground(value);
            return true;
        } else if (property.equals("ForegroundColor")) {
            // If parsing throws, the text colour becomes black and state records "default" instead
            // of the raw value.
            try {
                setForegroundColor(ColorParser.parseColor(value, Color.BLACK));
                state.foregroundColor = value;
            } catch (Exception e) {
                // can't parse color string - just set black color
                setForegroundColor((Integer) null);
                state.foregroundColor = "default";
            }
            return true;
        } else if (property.equals("Text")) {
            return setText(value);
        } else if (property.equals("FontFamily")) {
            return setFontFamily(value);
        } else if (property.equals("FontSize")) {
            return setFontSize(value);
        } else if (property.equals("KeyboardType")) {
            return setKeyboardType(value);
        } else if (property.equals("Justification")) {
            return setJustification(value);
        } else if (property.equals("VerticalAlign")) {
            setVerticalAlign(value);
            return true;
        } else {
            return super.setPropertyAsString(property, value);
        }
    }

    /**
     * InputMode masks the current input type. A result that is exactly TYPE_CLASS_NUMBER gets a
     * digits key listener in place of setInputType. In both cases password mode is set again
     * afterwards and the normalised mode name is stored.
     */
    private boolean setKeyboardType(String value) {
        int type = editText.getInputType();

        InputMode keybVals = new InputMode(value);

        if (keybVals.applyMask(type) == InputType.TYPE_CLASS_NUMBER) {
            editText.setDigitsKeyListener();
        } else {
            editText.setInputType(keybVals.applyMask(type));
        }

        editText.setPasswordModeOn(passwordMode);

        state.keyboardType = keybVals.getName();

        return true;
    }

    private void setHintTextColor(String value) {
        try {
            // This default is used when the value can't be parsed. Exceptions are only logged, and
            // state.hintTextColor keeps its previous value.
            int color = ColorParser.parseColor(value, -2894893);

            EditText nativeView = DSIEditText.findEditText(editText);
            nativeView.setHintTextColor(color);
            state.hintTextColor = value;

        } catch (Exception e) {
            Services.fileOptions.logError(1, "Can't parse color", e);
        }
    }

    /**
     * A null colour means black.
     */
    protected boolean setForegroundColor(Integer color) {
        editText.setTextColor(color == null ? Color.BLACK : color);
        return true;
    }

    @Override
    protected boolean applyBordersThickness(int value) {
        editText.setBorderThickness(value);
        state.strokeWidth = value;
        return true;
    }

    /**
     * Only underline is handled here. The current text is restyled only when the underline flag
     * actually changes.
     */
    protected boolean setTextTransform(boolean value) {
        if (state.style.setUnderlined(value)) {
            editText.setText(state.style.applyStyle(editText.getText()));
        }

        return true;
    }

    private void setHintText(String value) {
        EditText nativeView = DSIEditText.findEditText(editText);
        nativeView.setHint(value);
        state.hintText = value;
    }

    /**
     * A null, empty or unparseable string leaves size at 0, which is still passed to setSize. The
     * view's size and height change only if setSize reports a change.
     */
    protected boolean setFontSize(String fontSize) {
        float size = 0;
        try {
            if ((fontSize != null) && (fontSize.length() > 0)) {
                size = Float.parseFloat(fontSize);
            }
        } catch (Exception e) {
        }

        if (state.style.setSize(size)) {
            editText.setTextSize(state.style.getSizeUnit(), state.style.getSize());

            updateHeight();
        }

        return true;
    }

    /**
     * Values are lowercased with Locale.US so that locale-specific casing, such as the Turkish
     * dotted i, can't break matching. For an unmatched value the gravity stays as it was, but the
     * value is still stored. justification must be stored before setVerticalAlign, because that
     * call rebuilds the gravity from it.
     */
    private boolean setJustification(String justification) {
        if (justification.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[0])) {
            editText.setGravity(Gravity.LEFT | Gravity.TOP);
        } else if (justification.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[2])) {
            editText.setGravity(Gravity.CENTER);
        } else if (justification.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[1])) {
            editText.setGravity(Gravity.RIGHT | Gravity.TOP);
        }
        state.justification = justification.toLowerCase(Locale.US);
        setVerticalAlign(state.verticalAlign);

        return true;
    }


    /**
     * New text takes the bold, italic and underline flags of the text currently in the view. A
     * null value is shown as empty, but state.text stores the null.
     */
    protected boolean setText(String value) {
        String text = editText.getText();

        Spannable spannedText = TextStyleUtils.buildStyledText(value == null ? "" : value,
                TextStyleUtils.packStyleFlags(TextStyleUtils.isBold(text),
                        TextStyleUtils.isItalic(text),
                        TextStyleUtils.isUnderlined(text)));

        // A read-only field is made editable for the write and then locked again, so
        // state.readOnly stays true afterwards.
        if (state.readOnly) {
            setReadOnly(false);
            editText.setText(spannedText);
            setReadOnly(true);
        } else {
            editText.setText(spannedText);
        }

        state.text = value;
        return true;
    }

    /**
     * The typeface is rebuilt only when the italic flag changes.
     */
    protected boolean setItalic(boolean value) {
        if (state.style.setItalic(value)) {
            editText.setTypeface(state.style.getTypeface());
        }

        return true;
    }

    /**
     * The typeface is rebuilt only when the bold flag changes.
     */
    protected boolean setBold(boolean value) {
        if (state.style.setBold(value)) {
            editText.setTypeface(state.style.getTypeface());
        }

        return true;
    }

}
