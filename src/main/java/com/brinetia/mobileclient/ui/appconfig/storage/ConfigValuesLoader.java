/*
 * Reads a UTF-16 JSON file of configuration values and passes each value to AppConfigDataSource.
 * loadFile resolves the file under the app's other-storage location, reads it into one string and
 * hands it to parseConfigJson, which parses from the first brace. parseRoot walks the org unit and
 * user nodes, parseEntries walks each node's entities, and parseEnvironments walks each entity's
 * environments. storeValue then adds each value with the file version held in the version field.
 * After both nodes are done, parseRoot saves the values and the version under the file's
 * environment, so the whole root must parse before anything is saved.
 */
package com.brinetia.mobileclient.ui.appconfig.storage;

import app.cache.list.StorageLocation;
import app.login.ClientSession;
import app.scanner.FileStorage;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConfigValuesLoader parses ConfigValues for Apps and save into database
 */
public class ConfigValuesLoader {
    String version;
    private ClientSession appContext = AppMain.appRepository;
    AppConfigDataSource configStore;
    /**
     * Nothing in this class changes it, so charsetName always gives UTF-16LE.
     */
    private boolean littleEndian = true;

    public ConfigValuesLoader() {
        configStore = new AppConfigDataSource();
    }


    /**
     * Node names read from the JSON. Names starting with @ hold attributes such as ids, values and
     * the version.
     */
    static String userConfigValuesKey = "UserConfigValues";
    static String environmentConfigsListKey = "EnvironmentConfigsList";
    static String environmentConfigValuesKey = "EnvironmentConfigValues";
    static String orgUnitConfigValuesKey = "OrgUnitConfigValues";
    static String configValueEntityKey = "ConfigValueEntity";
    static String idKey = "@id";
    static String configValuesKey = "ConfigValues";
    static String configElementValueKey = "ConfigElementValue";
    static String valueKey = "@value";
    static String versionKey = "@version";

    private void parseConfigJson(String data, String defaultEnvironment) throws JSONException {
        // Anything before the first brace is dropped, such as a leading U+FEFF that Java's
        // UTF-16LE decoder keeps. With no brace at all, nothing is parsed or saved.
        int begin = data.indexOf("{");
        if (begin != -1) {
            data = data.substring(begin).trim();
            JSONObject object = new JSONObject(data);
            // An empty default environment is stored as *GlobalValues. A null one throws
            // NullPointerException here.
            String environment = defaultEnvironment.equals("") ? "*GlobalValues" : defaultEnvironment;
            parseRoot(object, environment, begin);
        }
    }

    public void loadFile(String fileName, String defaultEnvironment) throws IOException, JSONException {
        File file = new File(FileStorage.getFullPath(appContext,
                fileName, StorageLocation.OTHER));
        // A missing file is not an error: the call returns without parsing or saving anything.
        if (file.exists()) {
            FileInputStream inputStream = new FileInputStream(file);
            String data = this.readStream(inputStream);
            parseConfigJson(data,defaultEnvironment);

        }
    }

    private String charsetName() {
        return littleEndian ? "UTF-16LE" : "UTF-16";
    }

    /*
       Parse config values. The root node holds a version for the whole file
       and nodes for org unit and user values, each with 0 or more entries.
     */
    private void parseRoot(JSONObject root, String defaultEnvironment, int offset) throws JSONException {
        // getString and get throw JSONException when a key is absent, so @version and both value
        // nodes must be present. A node holding something other than an array or object is
        // ignored.
        version = root.getString(versionKey);
        Object orgUnitConfigValuesObj = root.get(orgUnitConfigValuesKey);
        if (orgUnitConfigValuesObj instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) orgUnitConfigValuesObj).length(); i++) {
                parseEntries(((JSONArray) orgUnitConfigValuesObj).get(i), ConfigValueKeyType.KeyValueIdType_OrgUnit, defaultEnvironment, false);
            }
        else if (orgUnitConfigValuesObj instanceof JSONObject) {
            parseEntries(orgUnitConfigValuesObj, ConfigValueKeyType.KeyValueIdType_OrgUnit, defaultEnvironment, false);
        }
        Object userConfigValuesObj = root.get(userConfigValuesKey);
        if (userConfigValuesObj instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) userConfigValuesObj).length(); i++) {
                parseEntries(((JSONArray) userConfigValuesObj).get(i), ConfigValueKeyType.KeyValueIdType_User, defaultEnvironment, false);
            }
        else if (userConfigValuesObj instanceof JSONObject) {
            parseEntries(userConfigValuesObj, ConfigValueKeyType.KeyValueIdType_User, defaultEnvironment, false);
        }
        // Reached only if both nodes parsed without a JSONException, since one would leave this
        // method first.
        configStore.saveConfigValues(defaultEnvironment);
        configStore.saveConfigValuesVersion(defaultEnvironment, version);
    }

    private enum ConfigValueKeyType {
        KeyValueIdType_OrgUnit,
        KeyValueIdType_User
    }

    private void parseEntries(Object rawObject, ConfigValueKeyType keyIdType, String environment, boolean elementParsed) throws JSONException {
        JSONObject jo = new JSONObject(rawObject.toString());
        Object jentities = elementParsed ? rawObject : jo.get(configValueEntityKey);
        JSONObject entities = jo;
        if (jentities instanceof JSONObject) {
            entities = (JSONObject) jentities;
        } else {
            for (int i = 0; i < ((JSONArray) jentities).length(); i++) {
                parseEntries(((JSONArray) jentities).get(i), keyIdType, environment, true);
            }
        }

        // Entities without @id are skipped. An entity with one must hold an EnvironmentConfigsList
        // object with an EnvironmentConfigValues key, or get or the cast throws.
        if (entities.has(idKey)) {
            String id = entities.get(idKey).toString();
            JSONObject environmentConfigsList = (JSONObject) entities.get(environmentConfigsListKey);
            Object environmentConfigValues = environmentConfigsList.get(environmentConfigValuesKey);
            parseEnvironments(environmentConfigValues, id, keyIdType, environment);

        }
    }

    private void parseEnvironments(Object environmentObj, String id, ConfigValueKeyType keyIdType, String environment) throws JSONException {
        JSONArray environmentArray = new JSONArray();
        if (environmentObj instanceof JSONArray) environmentArray =  (JSONArray) environmentObj;
        else environmentArray.put(environmentObj);
        for (int i = 0; i < environmentArray.length(); i++) {
            // its easier to treat it as an array in both cases
            JSONObject environmentObjening = environmentArray.getJSONObject(i);
            // enviro is the environment named by this entry. It is passed along with the file-wide
            // environment that is used for saving.
            String enviro = environmentObjening.get(idKey).toString();
            Object configValuesObj = environmentObjening.get(configValuesKey);
            // An environment whose ConfigValues is not an object, such as an empty string, is
            // skipped. Inside it, ConfigElementValue may be one object or an array, and anything
            // else is ignored.
            if (configValuesObj == null ||
                    !(configValuesObj instanceof JSONObject)) {
                continue;
            }
            configValuesObj = ((JSONObject) configValuesObj).get(configElementValueKey);
            if (configValuesObj instanceof JSONArray) {
                for (int j = 0; j < ((JSONArray) configValuesObj).length(); j++) {
                    JSONObject configValue = ((JSONArray) configValuesObj).getJSONObject(j);
                    storeValue(configValue, id, keyIdType, enviro, environment);
                }
            } else if (configValuesObj instanceof JSONObject) {
                storeValue((JSONObject) configValuesObj, id, keyIdType, enviro,environment);
            }
        }
    }

    /**
     * The entity id fills one slot according to keyIdType. A user id is kept even if empty, while
     * an empty org unit id leaves orgUnit null, so that value carries neither a user nor an org
     * unit.
     */
    private void storeValue(JSONObject eo, String id, ConfigValueKeyType keyIdType, String enviro, String environment) throws JSONException {
        String configId = eo.get(idKey).toString(); //config id
        String value = eo.getString(valueKey);
        String orgUnit = null;
        String user = null;
        switch (keyIdType) {
            case KeyValueIdType_User:
                user = id;
                break;
            case KeyValueIdType_OrgUnit:
                if (id.length() > 0)
                    orgUnit = id;
                break;
        }
        // A failing add is printed and skipped, and the remaining values of the file are still
        // processed.
        try {
            configStore.addConfigValue(orgUnit, user, configId, value, enviro,environment, version);
        } catch (Exception e) {
            System.out.println("Error creating configuration" + e);
            e.printStackTrace();
        }
    }

    /**
     * readLine drops line terminators and the lines are joined with nothing between them, so lines
     * a and b become ab. Closing the reader also closes the file stream.
     */
    private String readStream(FileInputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader( new InputStreamReader(stream, charsetName()));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

}
