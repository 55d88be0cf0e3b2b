/*
 * Turns an app's configuration lines into stored config items. parseConfigItems takes the lines
 * whose first comma-separated field is the keyword config and passes each one's fields to
 * parseConfigItem. After the last line it hands the app id to saveConfigItems on the data source.
 * parseConfigItem reads key:value fields into the item's attributes, fills absent keys with
 * defaults, and adds the item through addConfigItem. Part of the per-item state sits in instance
 * fields that parseConfigItem resets on entry, so one instance handles one item at a time.
 */
package com.brinetia.mobileclient.ui.appconfig.storage;

import app.cache.list.SessionTracer;
import app.engine.AppDefinition;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;
import java.util.Locale;

/**
 * ConfigItemParser parses ConfigItems for an app and stores into  database
 */

public class ConfigItemParser {
    /**
     * These fields live on the instance and are reset at the start of each call, so an item that
     * omits a key gets the initial value rather than the previous item's value.
     */
    String defaultValue, type, level, categorySequence, categoryName;
    String configID = "", description = "";
    int minVal = 0, maxVal = 100, incr = 1, itemSequence;
    /**
     * Each parser owns its own data source. Items added here are saved through this same instance
     * in removeApp.
     */
    AppConfigDataSource store = new AppConfigDataSource();

    public ConfigItemParser() {
    }

    /**
     * Forwards the app id to saveConfigItems. parseConfigItems calls this once, after every config
     * line has been added.
     */
    public void removeApp(String appList) {
        store.saveConfigItems(appList);
        return;
    }

    /**
     * The key is the text before the first colon and the value is everything after it, so desc:a:b
     * yields a:b. Fields without a colon (such as the leading config keyword) and unknown keys are
     * skipped, and a repeated key keeps its last value. For example,
     * config,id:Timeout,min:5,max:60 gives id Timeout, range 5 to 60 and the default increment 1.
     */
    public void parseConfigItem(ArrayList<String> fields, String appId, String environment, double appVersion, String promoLevel) {
        defaultValue = type = level = categorySequence = categoryName = null;
        configID = "";
        description = "";
        minVal = 0;
        maxVal = 100;
        incr = 1;
        itemSequence = 0;
        String helpText = null, onText = null, offText = null, options = null;
        boolean envSpecific = false;
        int version = 0;
        // Filled from the ausero key. Boolean.parseBoolean gives true only for "true" in any
        // letter case, so a missing or different value stays false; env is read the same way.
        boolean accessLevel = false;

        for (int i = 0; i <= fields.size() - 1; i++) {
            String field = fields.get(i);
            int firstColon = field.indexOf(':');
            if (firstColon > -1) {
                String key = field.substring(0, firstColon);
                // id and desc are checked by their own if statements ahead of the else-if chain.
                // The id value is kept raw while desc is unquoted.
                if (key.equals("id"))
                    configID = field.substring(firstColon + 1);
                if (key.equals("desc"))
                    description = AppDefinition.unquote(field.substring(firstColon + 1));
                // In this chain the first matching key wins. The numeric keys ver, sqnce, min, max
                // and incr go through Integer.parseInt, which throws NumberFormatException on text
                // such as 5.5. The loop sits outside the try, so that exception leaves both this
                // method and parseConfigItems.
                if (key.equals("cat"))
                    categoryName = AppDefinition.unquote(field.substring(firstColon + 1));
                else if (key.equals("catsqnce"))
                    categorySequence = field.substring(firstColon + 1);
                else if (key.equals("ht"))
                    helpText = AppDefinition.unquote(field.substring(firstColon + 1));
                else if (key.equals("type"))
                    type = field.substring(firstColon + 1);
                else if (key.equals("level"))
                    level = field.substring(firstColon + 1);
                else if (key.equals("ver"))
                    version = Integer.parseInt(field.substring(firstColon + 1));
                else if (key.equals("sqnce"))
                    itemSequence = Integer.parseInt(field.substring(firstColon + 1));
                else if (key.equals("min"))
                    minVal = Integer.parseInt(field.substring(firstColon + 1));
                else if (key.equals("max"))
                    maxVal = Integer.parseInt(field.substring(firstColon + 1));
                else if (key.equals("incr"))
                    incr = Integer.parseInt(field.substring(firstColon + 1));
                else if (key.equals("def"))
                    defaultValue = AppDefinition.unquote(field.substring(firstColon + 1));
                else if (key.equals("on"))
                    onText = AppDefinition.unquote(field.substring(firstColon + 1));
                else if (key.equals("off"))
                    offText = AppDefinition.unquote(field.substring(firstColon + 1));
                else if (key.equals("env"))
                    envSpecific = Boolean.parseBoolean(field.substring(firstColon + 1));
                else if (key.equals("items"))
                    options = field.substring(firstColon + 1);
                else if (key.equals("ausero"))
                    accessLevel = Boolean.parseBoolean(field.substring(firstColon + 1));
            }
        }

        // Only the store call is guarded. A failing add is printed and logged with the app id, the
        // item is dropped, and the caller moves on to the next line.
        try {
            store.addConfigItem(configID, description, appId, helpText, envSpecific,
                    environment, level, type, categoryName, categorySequence, version, itemSequence,
                    minVal, maxVal, incr, defaultValue, appVersion, onText, offText,
                    accessLevel, promoLevel, options);
        } catch (Exception e) {
            e.printStackTrace();
            AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "Error in parsing ConfigItems for app:%s " + e, appId);
            Services.fileOptions.logError(1, "Error in parsing ConfigItems for app " + appId, e);
        }
    }


    /**
     * Parse ConfigItems for an application and store into database
     * @param configStartLines String array containing ConfigItems
     * @param promoLevel  PromoLevel
     * @param environment Environment
     * @param appId       Application ID
     * @throws Exception return Exception if any error is there in parsing Applications
     */
    public void parseConfigItems(ArrayList<String> configStartLines,  String promoLevel, String environment,String appId,String version)
            throws Exception {
        // A null list logs nothing and never reaches removeApp, so nothing is saved for the app.
        if (configStartLines== null)
            return;
        String message =  String.format(Locale.getDefault(),
                "Parsing ConfigItems for App :%s version %s for Environment:%s  in Promolevel:%s ",
                appId, version, environment, promoLevel);
        AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations,message);
        Services.fileOptions.logError(3,message,null);

        for(String line:configStartLines) {
            // Fetch each field of Configuration Item
            ArrayList<String> itemComponents = AppDefinition.splitFields(line, ',');
            // Lines whose first field is anything other than config are ignored.
            String keyWord = itemComponents.get(0);
            if (keyWord.equals("config")) {
                // The version string is parsed again for each config line; for example, "1.2"
                // becomes 1.2. A null or non-numeric version throws out of this method before any
                // further item is parsed.
                parseConfigItem(itemComponents, appId, environment,Double.parseDouble(version),  promoLevel);
            }
        }
        // Runs once after the loop, so saving happens only if every line parsed without an
        // uncaught exception.
        removeApp(appId);
    }


}
