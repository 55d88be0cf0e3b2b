/*
 * Drives a text label on a BorderedTextView. Text, colors, font and alpha come from formulas in
 * applyStyle, while borders, justification, vertical alignment and a dial-on-tap mode are set
 * directly. Horizontal and vertical alignment share one gravity value, so changing either one
 * reapplies both, from properties.justification and the given vertical position. Click handling
 * switches among three states: dialing the label's text, the screen's shared click listener when a
 * Click action resolved, or not clickable. Named property reads and writes cover Dialable,
 * Borders, Justification and VerticalAlign, and every other name goes to TextPresenter.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;

import app.flow.step.AlignmentOptions;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.flow.step.VerticalPosition;
import app.form.controls.FormulaLabel;
import app.image.source.ImageResolver;
import app.scanner.DiagnosticLog;
import app.util.StringUtils;

import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;
import com.brinetia.mobileclient.ui.view.BorderedTextView;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.component.TitleComponent;

import java.util.Locale;
import java.util.Stack;

/**
 * Label on a BorderedTextView. properties.justification holds the horizontal alignment name,
 * properties.verticalAlign the vertical one, and bordered whether it has borders.
 */
public class LabelPresenter extends TextPresenter<TitleComponent> {
    private boolean bordered;
    private final FormulaLabel model;
    private boolean dialable;
    private BorderedTextView textView;
    private boolean hasClickListener = false;

    public LabelPresenter(FormulaLabel label, BorderedTextView textView, ControlContext context, Stack<NamedSelector> stack, int formIndex) {
        super(context, textView, label, formIndex);
        this.model = label;
        this.textView = textView;
        this.textView.setTag(properties);
        if (properties.resolveWithStack("Click", label, stack)) {
            hasClickListener = true;
            // hasClickListener records this so that setDialable(false) can restore the shared
            // listener later.
            this.textView.setOnClickListener(context.getAltClickListener());
        }
        final boolean bold = label.getBold();
        final boolean italic = label.getItalic();
        final boolean underline = label.getUnderline();
        // Starts with empty text styled by the packed bold, italic and underline flags.
        textView.setText(TextStyleUtils.buildStyledText("", TextStyleUtils.packStyleFlags(bold, italic, underline)));

        bordered = label.isBordered();
        dialable = label.getDialable();
        applyStyle(true);
        applyVisible(properties.isShown(context.getControlRegistry().usesBaseDimensions()));
        // Called after the Click listener is attached, so a dialable label replaces that listener
        // with the dial listener.
        setDialable(label.getDialable());
        //Indicate that Layer and bordered properties were set
        applyBordersThickness(label.layer);
        applyBorders(label.isBordered());

        final int just = label.getJustification();
        // Horizontal alignment is set before the vertical one, because applyVerticalAlign reads
        // properties.justification.
        setJustificationIndex(just);
        setBold(label.getBold());
        setItalic(label.getItalic());
        setUnderline(label.getUnderline());
        applyVerticalAlign(label.verticalAlign);
    }

    private boolean applyJustification(String str) {
        // Matching is case-insensitive through Locale.US lowercasing, and empty or unmatched text
        // leaves the alignment unchanged while still returning true. Index 0 is left, 1 is right
        // and 2 is center, as setJustificationIndex maps them.
        if (!StringUtils.isEmpty(str)) {
            if (str.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[0])) {
                setJustificationIndex(0);
            } else if (str.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[2])) {
                setJustificationIndex(2);
            } else if (str.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[1])) {
                setJustificationIndex(1);
            }
        }
        return true;
    }

    private boolean applyStyle(boolean forRefresh) {
        // With forRefresh true the result is always true, while &= still runs every formula.
        boolean dirty = true;
        dirty &= applyStringFormulasFor("Text");
        dirty &= applyStringFormulasFor("BackgroundColor");
        dirty &= applyStringFormulasFor("ForegroundColor");
        dirty &= applyStringFormulasFor("FontFamily");
        dirty &= applyNumericFormulasFor("FontSize");
        dirty &= applyStringFormulasFor("BordersColor");
        dirty &= applyNumericFormulasFor("Alpha");
        return forRefresh ? true : dirty;
    }

    private boolean setDialable(boolean dialable) {
        this.dialable = dialable;
        if (dialable) {
            textView.setClickable(true);
            textView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // A tap dials the trimmed label text with "tel:+" prefixed, so "123" becomes
                    // "tel:+123"; blank text does nothing.
                    String number = getText().trim();
                    if (!number.equals("")) {
                        Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL);
                        phoneCallIntent.setData(Uri.parse("tel:+" + number));
                        try {
                            ((Activity) host).startActivity(phoneCallIntent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            // When no app handles the dial intent, the listener is removed from
                            // this view, so later taps do nothing.
                            v.setOnClickListener(null);
                        }
                    }
                }
            });
        } else if (hasClickListener) {
            // Turning dialing off restores the shared click listener if a Click action resolved;
            // otherwise the label is made non-clickable.
            textView.setClickable(true);
            textView.setOnClickListener(host.getAltClickListener());
        } else {
            textView.setClickable(false);
            textView.setOnClickListener(null);
        }
        return true;
    }

    private boolean isDialable() {
        return dialable;
    }

    @Override
    protected final boolean hasBorders() {
        return bordered;
    }

    @Override
    protected boolean applyBordersColor(String value) {
        // The view gets the parsed color, while properties keep the raw string for reads.
        textView.setBorderColor(ColorParser.parseColor(value, -1));
        properties.bordersColor = value;
        return true;
    }

    @Override
    protected final ItemBase getControlModel() {
        return model;
    }

    @Override
    public Double getPropertyAsNumber(String propertyName) {
        if (!isValidPropertyName(propertyName)) return 0.0;
        if (propertyName.equals("Dialable")) {
            return booleanToNumber(isDialable());
        } else if (propertyName.equals("Borders")) {
                return booleanToNumber(hasBorders());
        }
        return super.getPropertyAsNumber(propertyName);
    }

    @Override
    public String getPropertyAsString(String propertyName) {
        if (propertyName.equals("Justification")) {
            return properties.justification;
        } else if(propertyName.equals("VerticalAlign")) {
            return properties.verticalAlign;
        }
        return super.getPropertyAsString(propertyName);
    }

    @Override
    protected boolean setJustificationIndex(int index) {
        switch (index) {
            // Any index other than 0, 1 or 2 is logged and returns false, leaving gravity and
            // properties untouched.
            default:
                DiagnosticLog.logError(LabelPresenter.class.getSimpleName() + " " + getControlModel().getLabel() + " Invalid justification value: " + index);
                return false;
            case 0:
                textView.setGravity(Gravity.LEFT);
                properties.justification = "left";
                break;
            case 2:
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                properties.justification = "center";
                break;
            case 1:
                textView.setGravity(Gravity.RIGHT);
                properties.justification = "right";
                break;

        }

        // setGravity above replaced the whole gravity and dropped its vertical part, so the
        // current vertical alignment is reapplied.
        applyVerticalAlign(properties.verticalAlign);
        return true;
    }

    @Override
    public final boolean refreshControl(boolean preserveFocus) {
        // Only the formulas rerun, and a refresh always reports true.
        return applyStyle(true);
    }

    @Override
    public boolean setPropertyAsNumber(String property, Double value) {
        // Numeric writes are validated first and rejected with false when they fail.
        if (!isValidNumericProperty(property, value)) {
            return false;
        }
        if (property.equals("Dialable")) {
            return setDialable(isNonZero(value));
        } else if (property.equals("Borders")) {
            return applyBorders(isNonZero(value));
        }
        return super.setPropertyAsNumber(property, value);
    }

    @Override
    public boolean setPropertyAsString(String property, String value) {
        if (!isValidPropertyName(property)){
            return false;
        }
        if (property.equals("Justification")) {
            applyJustification(value);
            return true;
        } else if (property.equals("VerticalAlign")){
            applyVerticalAlign(value);
            return true;
        }
        return super.setPropertyAsString(property, value);
    }

    @Override
    protected TitleComponent createProperties(ItemBase controlModel, int formIndex, ImageResolver<Typeface> typefaceResolver, float defaultFontSize) {
        // Supplies a TitleComponent as this presenter's properties object.
        return new TitleComponent(controlModel, formIndex, typefaceResolver, defaultFontSize);
    }

    @Override
    protected final boolean applyBorders(boolean value) {
        bordered = value;
        textView.setBordered(value);
        return true;
    }

    @Override
    protected boolean applyBordersThickness(int thickness) {
        textView.setBorderThickness(thickness);
        properties.strokeWidth = thickness;
        // Left padding equals the thickness, which moves the text past the left border line; top,
        // right and bottom padding are set to 0.
        textView.setPadding(thickness,0,0,0);
        return true;
    }

    private void applyVerticalAlign(String verticalAlign){
        int horizontalAlign;

        // The horizontal part comes from the stored name: alignments[2] gives center,
        // alignments[1] gives right, and anything else gives left.
        if(properties.justification.equals(AlignmentOptions.alignments[2])){
            horizontalAlign = Gravity.CENTER_HORIZONTAL;
        }
        else if (properties.justification.equals(AlignmentOptions.alignments[1])) {
            horizontalAlign = Gravity.RIGHT;
        }else{
            horizontalAlign = Gravity.LEFT;
        }

        // The vertical match ignores case: positions[1] gives bottom, positions[2] gives center,
        // and anything else gives top. For example, justification alignments[1] with positions[2]
        // yields RIGHT | CENTER_VERTICAL.
        if(verticalAlign.equalsIgnoreCase(VerticalPosition.positions[1])){
            textView.setGravity(horizontalAlign | Gravity.BOTTOM);
        }else if(verticalAlign.equalsIgnoreCase(VerticalPosition.positions[2])){
            textView.setGravity(horizontalAlign | Gravity.CENTER_VERTICAL);
        }else{
            textView.setGravity(horizontalAlign | Gravity.TOP);
        }
        // The given string is stored even when it matched no position and the gravity fell back to
        // top.
        properties.verticalAlign = verticalAlign;
    }
}
