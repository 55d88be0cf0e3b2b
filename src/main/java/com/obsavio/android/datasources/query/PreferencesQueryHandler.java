/*
 * Lists the container's preferences as name/value pairs, keeping only keys that match the "name"
 * wildcard. The resulting JSON array goes to this handler's provider through
 * DebugDataSource.parseJson.
 */
package com.obsavio.android.datasources.query;

import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.datasources.DebugDataSource;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debug query handler for preferences
 */
public class PreferencesQueryHandler extends QueryHandler {

    //#######################################################################
    // Initialization
    //#######################################################################
    /**
     * Creates a new task
     */
    public PreferencesQueryHandler(DataSource dataSource) {
        super(dataSource);
    }

    //#######################################################################
    // Querying
    //#######################################################################
    @Override
    public void handle(QueryParameters params) {
        Map<String, String> props = ApplicationContext.getInstance().getContainer().getPreferences();

        JSONArray vars = new JSONArray();
        for (String key : props.keySet()) {
            // Without a "name" parameter this is WildcardMatcher.ANY, which matches every key.
            // "name=ui*" becomes the regex "ui.*?", and because String.matches needs the whole key
            // to match, it accepts "ui" and "uiTheme" but not "myui".
            if (params.getMatcher("name").matches(key)) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("name", key);
                    obj.put("value", props.get(key));
                    // This sits inside the try, so a pair whose put fails is left out instead of
                    // being added half-filled.
                    vars.put(obj);
                } catch (JSONException ex) {
                    Logger2.error("PreferencesQueryHandler", ex, "There was a JSON error while converting variables: %s", ex.getMessage());
                }
            }
        }

        ((DebugDataSource)dataSource.getProvider()).parseJson(vars.toString());
    }
}
