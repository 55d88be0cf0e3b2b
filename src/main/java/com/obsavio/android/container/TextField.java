/*
 * A Container that wraps a single EditText: applyAttributes registers the field's properties, and
 * applyLayout builds the EditText once from attributes and those properties, then attaches
 * return-key, text-change and focus listeners. Text moves in both directions: user edits go into
 * the "text" attribute and run the onchange action, while accept and setText push values into the
 * view. getAttributeValue and accept expose TEXT, ENCODEDTEXT and FIELDCOLOR case-insensitively.
 * Focus changes run ongotfocus or onlostfocus actions against currentTarget, which
 * resolveFocusTarget picks during layout. applyLayout reads properties such as color, kbtype and
 * characterlimit, so applyAttributes has to have registered them first.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obsavio.android.WireFragment;
import com.obsavio.android.action.Action;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.properties.BooleanProperty;
import com.obsavio.android.properties.ColorProperty;
import com.obsavio.android.properties.ContainerProperty;
import com.obsavio.android.properties.IntegerProperty;
import com.obsavio.android.properties.ListValidatedProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;
import com.obsavio.android.properties.ActionProperty;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A Container holding a single EditText that applyLayout configures from attributes and
 * properties.
 */
public class TextField extends Container {

    // constants
    private static final String TAG = "TextField";

    /**
     * Keys shared by propertyManager and by the attribute checks in applyLayout; applyLayout tests
     * "color" and "background" with hasAttribute before reading the property of the same name.
     */
    private static final String TAG_COLOR = "color";
    private static final String TAG_IS_PASSWORD = "password";

    /**
     * "background" is also where FIELDCOLOR ends up: getAttributeValue reads it and accept writes
     * it through the superclass.
     */
    private static final String TAG_BACKGROUND_COLOR = "background";
    private static final String TAG_PLACEHOLDER_COLOR = "placeholdercolor";
    /**
     * Its registered default is -1, and setCharacterLimit ignores any value of zero or less, so no
     * length filter is installed unless a positive limit is set.
     */
    private static final String TAG_CHARACTER_LIMIT = "characterlimit";

    private static final String TAG_KEYBOARD_TYPE = "kbtype";
    private static final String TAG_RETURN_KEY_TYPE = "returnkeytype";

    private static final String TAG_AUTO_CORRECT = "autocorrect";
    private static final String TAG_MULTILINE = "multiline";

    /**
     * Null until the first applyLayout, or until setTextView sets it. getText, count, setEnabled
     * and setText check for null before using it.
     */
    private EditText textView;

    /**
     * Starts as this field. resolveFocusTarget may replace it with another container, and the
     * focus action strings are then read against that container and run on it.
     */
    private Container currentTarget = this;

    /**
     * Set in applyLayout from the "focusnext" attribute before setupEditor runs, so
     * configureReturnKeyListener sees the resolved value.
     */
    Container nextFocusTarget = null;

    /**
     * toString returns the attribute spelling, so NUMPAD answers "numberpad". All constants are
     * passed to the kbtype ListValidatedProperty.
     */
    private enum KeyboardType {
        DECIMALPAD("decimalpad"),
        DEFAULT("default"),
        NUMPAD("numberpad"),
        PHONEPAD("phonepad"),
        EMAIL("emailaddress");

        private final String attributeValue;

        KeyboardType(final String attributeValue) {
            this.attributeValue = attributeValue;
        }

        @Override
        public String toString() {
            return attributeValue;
        }
    }

    /**
     * applyImeOptions maps each constant to the EditorInfo IME action of the same name. DONE is
     * both the property default and the fallback for null.
     */
    private enum ReturnKeyType {
        GO("go"),
        SEARCH("search"),
        SEND("send"),
        DONE("done"),
        NEXT("next");

        private final String attributeValue;

        ReturnKeyType(final String attributeValue) {
            this.attributeValue = attributeValue;
        }

        @Override
        public String toString() {
            return attributeValue;
        }
    }

    public TextField(Context context) {
        super(context);
    }

    /**
     * Installs at most one editor listener. With an onreturnkeypressed action, the listener runs
     * it for DONE, GO, SEARCH, SEND and NEXT. Without one, the listener only moves focus on NEXT,
     * and only when returnkeytype is NEXT and nextFocusTarget was already set. Otherwise no
     * listener is attached and the EditText keeps its default editor handling.
     */
    private void configureReturnKeyListener() {
        final Action action = (Action) propertyManager.getObject("onreturnkeypressed");
        // An identity comparison works because getObject returns the stored enum constant.
        final boolean performRegularNavigationNext = ReturnKeyType.NEXT == propertyManager.getObject(TAG_RETURN_KEY_TYPE);

        if (action != null) {

            // configure onreturnkeypressed
            final Container target = findContainer(propertyManager.readString("onreturnkeypressedtarget"));

            textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    notifyUserActivity();
                    // Stays false unless the action runs without throwing, so a failed action lets
                    // the default editor handling proceed.
                    boolean outcome = false;

                    // Any other id, such as one from a hardware Enter key, returns false so the
                    // default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                            || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND) {
                        try {
                            getRootView().getActionManager().runAction(action, TextField.this, null, target);
                            outcome = true;
                        } catch (Exception e) {
                            Logger2.error(TAG, e, "Couldn't run onreturnkeypressed action: %s.", e.getMessage());
                        }
                    }

                    // On NEXT the same action runs first. The focus move sits inside the try
                    // block, so it is skipped when the action throws.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        try {
                            getRootView().getActionManager().runAction(action, TextField.this, null, target);
                            if (nextFocusTarget != null) {
                                nextFocusTarget.requestFocus();
                            }
                            outcome = true;
                        } catch (Exception e) {
                            Logger2.error(TAG, e, "Couldn't run onreturnkeypressed action: %s.", e.getMessage());
                        }
                    }
                    return outcome;
                }
            });
        } else if (performRegularNavigationNext && nextFocusTarget != null) {
            textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    notifyUserActivity();

                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        ViewGroup nextGroup = nextFocusTarget;
                        if (nextGroup != null) {
                            nextGroup.requestFocus();
                        }
                        // Consuming NEXT stops the EditText's own forward-focus search from moving
                        // focus a second time.
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Builds the InputType bitmask from kbtype, autocorrect, password and multiline. For example,
     * EMAIL with autocorrect false gives CLASS_TEXT|VARIATION_EMAIL_ADDRESS|NO_SUGGESTIONS. NUMPAD
     * with password true gives CLASS_NUMBER|NUMBER_VARIATION_PASSWORD. PHONEPAD with password true
     * adds nothing, because it is neither a text nor a number class.
     */
    private void applyInputType() {
        if (textView != null) {

            KeyboardType keyboardType = (KeyboardType) propertyManager.getObject(TAG_KEYBOARD_TYPE);
            keyboardType = keyboardType == null ? KeyboardType.DEFAULT : keyboardType;

            int type;
            // number classes accept the numeric password variation
            boolean isNumber = false;
            // Starts true so that EMAIL, which sets neither flag in the switch, is still treated
            // as text.
            boolean isText = true;

            switch (keyboardType) {
                case NUMPAD:
                    type = InputType.TYPE_CLASS_NUMBER;
                    isNumber = true;
                    isText = false;
                    break;
                case PHONEPAD:
                    isNumber = false;
                    isText = false;
                    type = InputType.TYPE_CLASS_PHONE;
                    break;
                case EMAIL:
                    type = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
                    break;
                case DECIMALPAD:
                    type = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
                    isNumber = true;
                    isText = false;
                    break;
                case DEFAULT:
                default:
                    type = InputType.TYPE_CLASS_TEXT;
                    isText = true;
                    break;
            }

            // autocorrect defaults to true, so suggestions are turned off only when it is
            // explicitly false.
            if (isText && !propertyManager.getBoolean(TAG_AUTO_CORRECT)) {
                type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            }

            // Password is checked before multiline, so a multiline password field never gets
            // TYPE_TEXT_FLAG_MULTI_LINE.
            if (propertyManager.getBoolean(TAG_IS_PASSWORD)) {
                if (isText) {
                    type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                } else if (isNumber) {
                    type |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                }
            } else if (isText && propertyManager.getBoolean(TAG_MULTILINE)) {
                type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }
            textView.setInputType(type);
        }
    }

    /**
     * Each setup step reads its properties at call time, so all of them must be registered before
     * applyLayout calls this.
     */
    private void setupEditor() {
        configureReturnKeyListener();
        setupTextWatcher();
        setupFocusListener();
    }

    /**
     * Reports user activity, keeps the EditText's focus in step with the event, and then runs the
     * matching focus action through dispatchFocusAction.
     */
    private void setupFocusListener() {
        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                notifyUserActivity();

                if (hasFocus && textView != null) {
                    textView.requestFocus();
                } else if (!hasFocus) {
                    textView.clearFocus();
                }
                dispatchFocusAction(hasFocus);
            }
        });
    }

    /**
     * Runs after the focusnext check in applyLayout, so the IME action it sets replaces the one
     * set there.
     */
    private void applyImeOptions() {
        ReturnKeyType keyType = (ReturnKeyType) propertyManager.getObject(TAG_RETURN_KEY_TYPE);
        keyType = keyType == null ? ReturnKeyType.DONE : keyType;

        switch (keyType) {
            case GO:
                textView.setImeOptions(EditorInfo.IME_ACTION_GO);
                break;
            case SEARCH:
                textView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                break;
            case SEND:
                textView.setImeOptions(EditorInfo.IME_ACTION_SEND);
                break;
            case DONE:
                textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                break;
            case NEXT:
                textView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                break;

        }
    }

    /**
     * The watcher is attached only when an onchange action exists. A later onchange value has no
     * effect because this runs only once per built view.
     */
    private void setupTextWatcher() {
        final Action changeAction = (Action) propertyManager.getObject("onchange");
        if (changeAction != null) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    notifyUserActivity();
                    // A callback with empty text and zero start, before and count changed nothing,
                    // so it returns early. User activity has already been reported by then.
                    if (TextUtils.isEmpty(s) && start == 0 && before == 0 && count == 0) {
                        return;
                    }

                    // only run the action if the text differs from the stored one
                    if (!TextUtils.equals(getAttributeManager().getString("text", TextField.this), s)) {
                        try {
                            // The attribute is stored before the action runs, so the action reads
                            // the new text through the attribute.
                            getAttributeManager().setAttribute("text", s.toString());

                            getRootView().getActionManager().runAction(changeAction, TextField.this, null, TextField.this);
                        } catch (Exception e) {
                            Logger2.error(TAG, e, "Couldn't run onchange action %s: %s.", changeAction, e.getMessage());
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * @param gotFocus - whether or not we gained/lost focus
     * @return the action to run the OnFocus/OnLostFocus action, null if the appropriate
     * action isn't found.
     */
    private String getFocusAction(boolean gotFocus) {
        // Presence is checked on this field's attribute, but the value is read with currentTarget
        // as the context container.
        if (getAttribute("ongotfocus") != null && gotFocus) {
            return getFocusActionStringForGotFocus();
        } else if (getAttribute("onlostfocus") != null && !gotFocus) {
            return getFocusActionStringForLostFocus();
        }
        return null;
    }

    /**
     * currentTarget is passed as the context, and it can differ from this after
     * resolveFocusTarget.
     */
    private String getFocusActionStringForGotFocus() {
        return getAttributeManager().getString("ongotfocus", currentTarget);
    }

    private String getFocusActionStringForLostFocus() {
        return getAttributeManager().getString("onlostfocus", currentTarget);
    }

    /**
     * Registers this field with the root view and resolves currentTarget from the
     * got/lost focus target attributes.
     */
    private void resolveFocusTarget() {
        // Assigns this field as the root view's connector each time it is called; applyLayout
        // calls it once, when the view is built.
        getRootView().connector = this;
        String targetString = null;

        // gotfocustarget wins when both attributes exist, and the single resolved target serves
        // both got-focus and lost-focus actions.
        if (currentTarget.getAttribute("gotfocustarget") != null) {
            targetString = currentTarget.getAttributeManager().getString("gotfocustarget", currentTarget);
        } else if (currentTarget.getAttribute("lostfocustarget") != null) {
            targetString = currentTarget.getAttributeManager().getString("lostfocustarget", currentTarget);
        }
        if (targetString != null) {
            currentTarget = findContainer(targetString);
        }
    }

    /**
     * Anything other than "right" or "center", null included, gives LEFT. For example, alignment
     * "center" with valignment null gives CENTER_HORIZONTAL|CENTER_VERTICAL, which equals
     * Gravity.CENTER.
     */
    private int horizontalGravity(final String textAlignment) {
        int first;

        if ("right".equals(textAlignment)) {
            first = Gravity.RIGHT;
        } else if ("center".equals(textAlignment)) {
            first = Gravity.CENTER_HORIZONTAL;
        } else {
            first = Gravity.LEFT;
        }
        return first;
    }

    /**
     * Set the vertical alignment for the text in the TextView.
     *
     * @param verticalAlignment "top", "bottom", or anything else for center
     * @return the vertical Gravity
     */
    private int verticalGravity(String verticalAlignment) {
        if ("top".equals(verticalAlignment)) {
            return Gravity.TOP;
        } else if ("bottom".equals(verticalAlignment)) {
            return Gravity.BOTTOM;
        } else {
            return Gravity.CENTER_VERTICAL;
        }
    }

    /**
     * Run a focus action against the current target.
     *
     * @param action The action to run
     */
    private void runFocusAction(final String action) {
        // Runs with currentTarget's variables and passes this field as the final argument. Errors
        // are logged and not rethrown.
        try {
            currentTarget.getRootView().getActionManager().runAction(action, currentTarget, currentTarget.getVariables(), this);
        } catch (Exception e) {
            Logger2.error(TAG, e, "There was an error running capture action %s: %s.", action, e.getMessage());
        }
    }

    /**
     * Run the "onreturnkeypressed" action against its target.
     *
     * @return Whether the action is successful or not
     */
    public boolean runReturnKeyAction() {
        // Reads the action and target fresh on every call and does not check which key was
        // pressed, unlike the listener.
        final Action action = (Action) propertyManager.getObject("onreturnkeypressed");
        final Container target = findContainer(propertyManager.readString("onreturnkeypressedtarget"));

        try {
            getRootView().getActionManager().runAction(action, TextField.this, null, target);
            return true;
        } catch (Exception e) {
            Logger2.error(TAG, e, "Couldn't run onreturnkeypressed action: %s.", e.getMessage());
        }
        return false;
    }

    @Override
    public String getAttributeValue(String attribute) {

        // These three names match the ones accept handles, so reads and writes use the same
        // vocabulary.
        if ("TEXT".equalsIgnoreCase(attribute)) {
            return getText();
        } else if ("ENCODEDTEXT".equalsIgnoreCase(attribute)) {
            try {
                // URLEncoder turns spaces into "+" and a literal plus into "%2B", so only spaces
                // change here: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc". This branch reads
                // the EditText directly rather than going through getText.
                return URLEncoder.encode(textView.getText().toString(), "UTF-8").replaceAll("\\+", "%20");
            } catch (UnsupportedEncodingException e) {
                Logger2.error(TAG, e, "We don't support UTF-8.  Or, something has gone horribly wrong: %s", e.getMessage());
            }
            // An encoding failure yields an empty string.
            return "";
        } else if ("FIELDCOLOR".equalsIgnoreCase(attribute)) {
            return super.getAttributeValue("background");
        } else {
            return super.getAttributeValue(attribute);
        }
    }

    @Override
    public void applyAttributes() {
        super.applyAttributes();

        // Each color setter also pushes the value into the EditText, so a later property write
        // updates the visible field.
        propertyManager.addProperty(new ColorProperty(TAG_COLOR, Property.Access.ReadWrite, Color.BLACK) {
            @Override
            public void setValue(Integer value) {
                super.setValue(value);
                textView.setTextColor(value);
            }
        });

        propertyManager.addProperty(new ColorProperty(TAG_BACKGROUND_COLOR, Property.Access.ReadWrite, Color.TRANSPARENT) {
            @Override
            public void setValue(Integer value) {
                super.setValue(value);
                textView.setBackgroundColor(value);
            }
        });

        propertyManager.addProperty(new ColorProperty(TAG_PLACEHOLDER_COLOR, Property.Access.ReadWrite, Color.GRAY) {
            @Override
            public void setValue(Integer value) {
                super.setValue(value);
                textView.setHintTextColor(value);
            }
        });

        // -1 is the "no limit" default, because setCharacterLimit acts only on positive values.
        propertyManager.addProperty(new IntegerProperty(TAG_CHARACTER_LIMIT, Property.Access.ReadOnly, -1) {

        });

        propertyManager.addProperty(new ListValidatedProperty(TAG_KEYBOARD_TYPE, Property.Access.ReadOnly, KeyboardType.DEFAULT, KeyboardType.values()));
        propertyManager.addProperty(new ListValidatedProperty(TAG_RETURN_KEY_TYPE, Property.Access.ReadOnly, ReturnKeyType.DONE, ReturnKeyType.values()));
        propertyManager.addProperty(new BooleanProperty(TAG_AUTO_CORRECT, Property.Access.ReadOnly, true));
        propertyManager.addProperty(new BooleanProperty(TAG_IS_PASSWORD, Property.Access.ReadOnly, false));
        propertyManager.addProperty(new BooleanProperty(TAG_MULTILINE, Property.Access.ReadWrite, false));
        propertyManager.addProperty(new ActionProperty("onreturnkeypressed", Property.Access.ReadOnly, this));
        propertyManager.addProperty(new ActionProperty("onchange", Property.Access.ReadOnly, this));
        propertyManager.addProperty(new StringProperty("onreturnkeypressedtarget", Property.Access.ReadOnly));
        // Its default is the parent container, but applyLayout resolves focus order from the raw
        // "focusnext" attribute instead.
        propertyManager.addProperty(new ContainerProperty("focusnext", Property.Access.ReadOnly, getParentContainer()));

        // Computed live from the EditText length and not stored; it is 0 before the view exists.
        propertyManager.addProperty(new IntegerProperty("count", Property.Access.ReadOnly) {
            @Override
            public Integer getValue() {
                if (textView == null) {
                    return 0;
                }
                return textView.getText().length();
            }
        });
    }

    /**
     * Returns the live text once the view exists, and the stored "text" attribute before that.
     */
    String getText() {
        if (textView != null) {
            return textView.getText().toString();
        }
        return getAttributeManager().getString("text", this);
    }

    public EditText getTextView() {
        return textView;
    }

    @Override
    public void applyLayout() {
        super.applyLayout();

        if (textView == null) {
            // The EditText is created only once, so later calls to applyLayout keep the existing
            // view and its listeners.
            textView = new EditText(WireFragment.currentActivity);
            textView.setLayoutParams(new WireLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            AttributeManager attributeManager = getAttributeManager();
            String font = attributeManager.getString("font", this);
            String text = attributeManager.getString("text", this);
            String size = attributeManager.getString("size", this);
            String alignment = attributeManager.getString("alignment", this);
            String verticalAlignment = attributeManager.getString("valignment", this);
            String leftInset = attributeManager.getString("leftinset", this);
            String rightInset = attributeManager.getString("rightinset", this);
            String placeholder = attributeManager.getString("placeholder", this);

            // Null text and null placeholder both become empty strings, so no value from an
            // earlier build is left behind.
            if (text != null) {
                textView.setText(text);
            } else {
                textView.setText("");
            }

            if (placeholder != null) {
                textView.setHint(placeholder);
            } else {
                textView.setHint("");
            }

            // 12 is the fallback size. An unparseable size is logged and the fallback kept. The
            // one-argument setTextSize interprets the value in scaled pixels.
            float fontSize = 12.0f;
            if (size != null) {
                try {
                    fontSize = Float.parseFloat(size);
                } catch (Exception e) {
                    Logger2.error(TAG, e, "Invalid value for Font. Only numeric values are supported: %s", e.getMessage());
                }
            }
            textView.setTextSize(fontSize);

            // fieldcolor takes precedence over background: when present, it is written into the
            // background property and then applied. With neither attribute the field is
            // transparent.
            if (attributeManager.hasAttribute(TAG_BACKGROUND_COLOR) && !attributeManager.hasAttribute("fieldcolor")) {
                textView.setBackgroundColor(propertyManager.getInt(TAG_BACKGROUND_COLOR));
            } else if (attributeManager.hasAttribute("fieldcolor")) {
                propertyManager.setProperty(TAG_BACKGROUND_COLOR, attributeManager.getString("fieldcolor", this));
                textView.setBackgroundColor(propertyManager.getInt(TAG_BACKGROUND_COLOR));
            } else {
                textView.setBackgroundColor(Color.TRANSPARENT);
            }

            if (attributeManager.hasAttribute(TAG_COLOR)) {
                textView.setTextColor(propertyManager.getInt(TAG_COLOR));
            } else {
                textView.setTextColor(Color.BLACK);
            }

            // currentText, when present, replaces the text set from the "text" attribute above.
            if (attributeManager.hasAttribute("currentText")) {
                textView.setText(getAttributeManager().getString("currentText", this));
            }

            // insets are either a percentage of the width or a device-scaled value
            int lInset = 0;
            // A value like "10%" with a width of 300 gives 10 * 0.01 * 300 = 30 px. A plain "8"
            // goes through DeviceMatcher.toPixels. A lone "%" has index 0 and falls to the plain
            // branch. Parse errors are not caught here, so a non-numeric inset throws out of
            // applyLayout.
            if (leftInset != null) {
                int perLoc = leftInset.indexOf('%');
                if (perLoc > 0)
                    lInset = (int) ((float) (Integer.parseInt(leftInset.substring(0, perLoc)) * 0.01) * getLayoutParams().width);
                else
                    lInset = DeviceMatcher.toPixels(Integer.parseInt(leftInset));
            }

            int rInset = 0;
            if (rightInset != null) {
                int perLoc = rightInset.indexOf('%');
                if (perLoc > 0)
                    rInset = (int) ((float) (Integer.parseInt(rightInset.substring(0, perLoc)) * 0.01) * getLayoutParams().width);
                else
                    rInset = DeviceMatcher.toPixels(Integer.parseInt(rightInset));
            }

            // Insets only pad the left and right; top and bottom padding are zero.
            textView.setPadding(lInset, 0, rInset, 0);

            // The EditText gets fresh params sized to this container's own width and height.
            textView.setLayoutParams(new WireLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.getLayoutParams().height = getLayoutParams().height;
            textView.getLayoutParams().width = getLayoutParams().width;
            textView.setHeight(getLayoutParams().height);
            textView.setWidth(getLayoutParams().width);

            // Resolved before setupEditor so that configureReturnKeyListener can see it.
            nextFocusTarget = findContainer(getAttribute("focusnext"));

            // A field that names itself as next gets DONE. Otherwise forward focus goes to the
            // target view's id.
            if (nextFocusTarget == this) {
                textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else if (nextFocusTarget != null) {
                textView.setNextFocusForwardId(nextFocusTarget.getId());
            }

            // resolveFocusTarget and setupEditor come before applyImeOptions and applyInputType,
            // which read the final property values.
            resolveFocusTarget();
            setupEditor();
            applyImeOptions();
            // Reapplies the color property after the attribute branch above; without a "color"
            // attribute the property default is black, which matches that branch.
            textView.setTextColor(propertyManager.getInt(TAG_COLOR));
            textView.setHintTextColor(propertyManager.getInt(TAG_PLACEHOLDER_COLOR));
            applyInputType();

            int gravity =
                    horizontalGravity(alignment) |
                            verticalGravity(verticalAlignment);

            textView.setGravity(gravity);

            // Applied only when the registered limit is positive.
            setCharacterLimit(propertyManager.getInt(TAG_CHARACTER_LIMIT));

            // The font attribute is used as a family name, with "sans" when it is absent.
            if (font != null) {
                textView.setTypeface(Typeface.create(font, Typeface.NORMAL));
            } else {
                textView.setTypeface(Typeface.create("sans", Typeface.NORMAL));
            }

            // we don't want the top level's layout params being inherited down to us by addView
            WireLayout.LayoutParams lps = (WireLayout.LayoutParams) textView.getLayoutParams();
            // A view can have only one parent, and addView throws IllegalStateException when the
            // child is still attached, so the EditText is detached first.
            ViewGroup oldParent = (ViewGroup) textView.getParent();
            if (oldParent != null) {
                oldParent.removeView(textView);
            }
            addView(textView);
            textView.setLayoutParams(lps);
        }

        // Marks the layout built on every call, including later ones that skip construction.
        setLayoutBuilt(true);
    }

    @Override
    public void onDeviceRotate() {
        // Saves the live text into the attribute before the superclass handles rotation, so a
        // rebuilt field can restore it. An empty field leaves the stored attribute unchanged.
        String text = getText();

        if (text != null && !text.isEmpty()) {
            getAttributeManager().setAttribute("text", text);
        }
        super.onDeviceRotate();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Disabling sets TYPE_NULL, which removes keyboard input, while enabling rebuilds the type
        // from the current properties. The superclass is called whether or not the view exists.
        if (textView != null) {
            if (!enabled) {
                textView.setInputType(InputType.TYPE_NULL);
            } else {
                applyInputType();
            }

            textView.setEnabled(enabled);
            textView.setFocusable(enabled);
            textView.setFocusableInTouchMode(enabled);
        }

        super.setEnabled(enabled);
    }

    /**
     * TextView invokes watchers synchronously inside setText, so when the onchange watcher is
     * installed and the new text differs from the stored attribute, the action runs before the
     * attribute is written below.
     */
    void setText(String text) {
        if(this.textView != null) {
            this.textView.setText(text);
        }
        // The attribute is updated even when no EditText exists yet, so getText and the next
        // applyLayout see the value.
        getAttributeManager().setAttribute("text", text);
    }

    /**
     * Replaces the whole filter array with a single LengthFilter, so any earlier filters are
     * dropped.
     */
    private void setCharacterLimit(Integer characterLimit) {
        if (characterLimit > 0 && textView != null) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(characterLimit);
            textView.setFilters(FilterArray);
        }
    }

    /**
     * Only swaps the reference. Because applyLayout builds and configures only when textView is
     * null, a view set here before layout skips that configuration.
     */
    public void setTextView(final EditText textView) {
        this.textView = textView;
    }

    /**
     * Looks up the got-focus or lost-focus action string and runs it only when one exists.
     */
    private void dispatchFocusAction(final boolean gotFocus) {
        final String action = getFocusAction(gotFocus);
        if (action != null) {
            runFocusAction(action);
        }
    }

    @Override
    public void accept(final String identifier, final String value) {
        if (identifier.equalsIgnoreCase("TEXT")) {
            setText(value);
        } else if (identifier.equalsIgnoreCase("ENCODEDTEXT")) {
            try {
                setText(URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger2.error(TAG, e, "We don't support UTF-8.  Or, something has gone horribly wrong: %s", e.getMessage());
            }
        } else if (identifier.equalsIgnoreCase("FIELDCOLOR")) {
            // FIELDCOLOR is stored as "background", the same key getAttributeValue reads back.
            super.accept("background", value);
        } else {
            super.accept(identifier, value);
        }
    }

    /**
     * The map is not used; only the hint is refreshed from the placeholder attribute. textView is
     * dereferenced without a check, so applyLayout must have built it first.
     */
    @Override
    public void applyAttributes(Map<String, String> attributes) {
        textView.setHint(getAttributeManager().getString("placeholder", this));
    }

    /**
     * Empty override: this field applies no state here.
     */
    @Override
    public void applyState() {

    }
}
