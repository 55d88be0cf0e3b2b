/*
 * Holds one configuration item definition, with one field per column of the ConfigItems table. The
 * constructor copies its arguments into package-private fields that have no setters, and the
 * getters read them back. Several string getters turn null into an empty string. Two of them, for
 * category sequence and access level, also store that empty string back into the field, so later
 * reads and toString see "" instead of null. toString lists every declared field by reflection.
 */
package com.brinetia.mobileclient.ui.appconfig.storage;

import app.cache.list.SessionTracer;

import com.brinetia.mobileclient.appmain.AppMain;

import java.lang.reflect.Field;

/**
 * ConfigItem is the model class of ConfigItems.This stores all the data of ConfigItems in ConfigManagement
 */

public class ConfigItemData {
    String configId;
    String description;
    String appId;
    String helpText;
    boolean envSpecific;
    String environment;
    String accessLevel;
    String controlType;
    String categoryName;
    String categorySequence;
    int itemSequence;
    int minValue;
    int maxValue;
    int increment;
    String defaultValue;
    double appVersion;
    String onText;
    String offText;
    boolean userConfigurable;
    String promoLevel;
    String options;

    /**
     * The parameter list is in the same order as the arguments ConfigItemParser passes to
     * addConfigItem. The userconfigurable argument is stored in userConfigurable.
     */
    public ConfigItemData(String configId, String description, String appId, String helpText, boolean envSpecific, String environment,
                          String accessLevel, String controlType, String categoryName, String categorySequence, int version, int itemSequence, int minValue,
                          int maxValue, int increment, String defaultValue, double appVersion, String onText, String offText,
                          boolean userconfigurable, String promoLevel, String options) {
        this.configId = configId;
        this.description = description;
        this.appId = appId;
        this.helpText = helpText;
        this.envSpecific = envSpecific;
        this.environment = environment;
        this.accessLevel = accessLevel;
        this.controlType = controlType;
        this.categoryName = categoryName;
        this.categorySequence = categorySequence;
        this.itemSequence = itemSequence;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.increment = increment;
        this.defaultValue = defaultValue;
        this.appVersion = appVersion;
        this.onText = onText;
        this.offText = offText;
        this.userConfigurable = userconfigurable;
        this.promoLevel = promoLevel;
        this.options = options;
    }


    public String getAppId() {
        return appId;
    }

    public double getAppVersion() {
        return this.appVersion;
    }

    public String getCategoryName() {
        return this.categoryName;
    }

    /**
     * Unlike getEnvironment, this replaces a null in the field itself, so after the first call the
     * field holds "" for good.
     */
    public String getCategorySequence() {
        return this.categorySequence == null
                ? (this.categorySequence = "")
                : this.categorySequence;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns "" for null but leaves the field null, so toString still prints null for it.
     */
    public String getEnvironment() {
        return this.environment == null ? "" : this.environment;
    }

    public String getHelpText() {
        return this.helpText == null ? "" : this.helpText;
    }

    public String getConfigId() {
        return this.configId;
    }

    public int getIncrement() {
        return this.increment;
    }

    /**
     * Same write-back as getCategorySequence: a null access level becomes "" in the field.
     */
    public String getAccessLevel() {
        return this.accessLevel == null
                ? (this.accessLevel = "")
                : this.accessLevel;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public int getMinValue() {
        return this.minValue;
    }

    public String getOffText() {
        return this.offText == null ? "" : this.offText;
    }

    public String getOnText() {
        return this.onText == null ? "" : this.onText;
    }

    public String getOptions() {
        return this.options == null ? "" : this.options;
    }

    public String getPromoLevel() {
        return this.promoLevel == null ? "" : this.promoLevel;
    }

    public int getItemSequence() {
        return this.itemSequence;
    }

    public String getControlType() {
        return this.controlType;
    }

    public boolean isEnvSpecific() {
        return this.envSpecific;
    }

    @Override
    public String toString() {
        StringBuilder itemDescription = new StringBuilder(" ");
        // getDeclaredFields promises no particular order, so the field order in the output can
        // vary. Each entry reads as "name : value" followed by two spaces.
        for (Field field : ConfigItemData.class.getDeclaredFields()) {
            itemDescription.append(field.getName()).append(" : ");
            try {
                // append(Object) writes "null" for null fields and the text form of boxed
                // primitives; for example, an appVersion of 1.5 appears as 1.5.
                itemDescription.append(field.get(this));
            } catch (IllegalAccessException ex) {
                AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, "Exception thrown in toString method of ConfigItemDataObject  " + ex);
                ex.printStackTrace();
            }
            itemDescription.append("  ");
        }
        return itemDescription.toString();
    }

    public boolean isUserConfigurable() {
        return this.userConfigurable;
    }
}
