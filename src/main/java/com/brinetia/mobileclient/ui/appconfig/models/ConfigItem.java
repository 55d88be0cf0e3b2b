/*
 * Base type that the setting models extend: it holds an entry's identity, its display text, a
 * string value and two flags, all reached through plain accessors that do no validation.
 */
package com.brinetia.mobileclient.ui.appconfig.models;

/**
 * Shared state for one configuration entry. Subclasses fill key, label and category in their
 * own constructors.
 */
public abstract class ConfigItem {
    protected String key;
    protected String label;
    protected String category;
    protected String summary;
    /**
     * value stays null until setValue or a subclass writes it; the subclass constructors here keep
     * the selection in their own fields instead.
     */
    protected String value;
    /**
     * Both flags start false; SwitchSetting.setChecked sets modified to true when the checked
     * state actually changes.
     */
    protected boolean modified = false;
    protected boolean enabled = false;

    public String getCategory() {
        return this.category;
    }

    public void setValue(String val) {
        this.value = val;
    }
    
    public String getLabel() {
        return label;
    }

    public String getValue() {
        return this.value;
    }

    public String getKey() {
        return key;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
    
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSummary() {
        return summary;
    }
}
