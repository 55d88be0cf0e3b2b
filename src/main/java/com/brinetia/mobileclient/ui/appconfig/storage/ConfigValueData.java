/*
 * Holds one configuration value row: the config and app it belongs to, the user or org unit it
 * applies to, its environment and its value. The two constructors take their arguments in
 * different orders, and the five-argument one leaves configId null. The getters for org unit,
 * config id and app id return "" for null; the org unit getter also stores that "" in the field.
 * toString lists all declared fields by reflection.
 */
package com.brinetia.mobileclient.ui.appconfig.storage;

import app.cache.list.SessionTracer;

import com.brinetia.mobileclient.appmain.AppMain;

import java.lang.reflect.Field;

/**
 * model class for config values
 *
 */
public class ConfigValueData {
    private String userId;
    private String environment;
    private String orgUnit;
    private String value;
    private String appId;
    private String configId;

    public ConfigValueData(String configId, String appId, String userId, String environment, String orgUnit, String value, String enviro) {
        this.configId = configId;
        this.appId = appId;
        this.userId = userId;
        this.environment = environment;
        this.orgUnit = orgUnit;
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getOrgUnit() {
        // Because of the write-back, once this has been read a null org unit shows as "" in
        // toString too.
        return this.orgUnit == null ? (this.orgUnit = "") : this.orgUnit;
    }

    public String getConfigId() {
        // For objects built by the five-argument constructor, this always returns "".
        return this.configId == null ? "" : this.configId;
    }

    public String getAppId() {
        return this.appId == null ? "" : this.appId;
    }

    public String getEnvironment() {
        return this.environment;
    }

    @Override
    public String toString() {
        StringBuilder configValueDescription = new StringBuilder(" ");
        for (Field field : ConfigValueData.class.getDeclaredFields()) {
            configValueDescription.append(field.getName()).append(" : ");
            try {
                configValueDescription.append(field.get(this));
            } catch (IllegalAccessException ex) {
                AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, "Exception thrown in toString method of configValueDataObject  " + ex);
                ex.printStackTrace();
            }
            configValueDescription.append(" ");
        }
        return configValueDescription.toString();
    }
    /**
     * Arguments come in the order user, value, app, environment, org unit, unlike the first
     * constructor. configId is not set and stays null.
     */
    public ConfigValueData(String userId, String value, String appId, String environment, String orgUnit){
        this.userId = userId;
        this.environment = environment;
        this.orgUnit = orgUnit;
        this.value = value;
        this.appId=appId;
    }
}
