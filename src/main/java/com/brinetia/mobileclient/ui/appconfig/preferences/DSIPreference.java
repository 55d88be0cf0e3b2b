/*
 * Base class for the configuration preference rows: each row holds a ConfigItem model, a
 * currentValue string and a displayText string, and binds the two strings into optional TextViews
 * in its layout. Callers must call setModel before syncFromModel, because every subclass casts
 * model to its own setting type and copies fields into currentValue. onBindView then shows the
 * result, and each subclass sets its own layout and names an editing fragment.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.appconfig.models.ConfigItem;

public abstract class DSIPreference extends Preference {

    /**
     * A non-static inner class, so an instance needs an enclosing DSIPreference; the subclasses
     * here override syncFromModel without throwing it.
     */
    public class ConfigException extends Exception {}
    TextView currentValueView = null;
    TextView displayTextView = null;

    protected ConfigItem model = null;

    protected String currentValue;
    protected String displayText;
    private String rawValue;

    public DSIPreference(Context context) {
        super(context);
    }

    /**
     * Setting the value does not rebind the row; the new text appears the next time onBindView
     * runs.
     */
    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getDisplayText() {
        return this.displayText;
    }

    public String getRawValue() {
        return rawValue;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Both views are looked up on every bind, and each is optional, so a layout missing one
        // simply skips that text.
        currentValueView = (TextView) view.findViewById(R.id.pref_current_value);
        if (currentValueView != null) {
            currentValueView.setText(currentValue);
        }
        displayTextView = (TextView) view.findViewById(R.id.pref_display_text);
        if (displayTextView != null) {
            displayTextView.setText(displayText);
        }
    }

    public ConfigItem getModel() {
        return this.model;
    }

    /**
     * A null model or one of the wrong setting type throws at runtime inside the implementations.
     */
    public abstract void syncFromModel() throws ConfigException;

    public String getCurrentValue() {
        return currentValue;
    }

    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }

    public void setModel( ConfigItem model ) {
        this.model = model;
    }
}
