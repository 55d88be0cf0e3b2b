/*
 * Lists the property manager's properties as name/value pairs, keeping only keys that match the
 * optional "name" wildcard. The pairs are sent as a JSON array string to this handler's
 * DebugDataSource provider.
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
 * Debug query handler for variables
 */
public class VariablesQueryHandler extends QueryHandler {

    //#######################################################################
    // Initialization
    //#######################################################################
    /**
     * Creates a new task
     */
    public VariablesQueryHandler(DataSource dataSource) {
        super(dataSource);
    }

    //#######################################################################
    // Querying
    //#######################################################################
    @Override
    public void handle(QueryParameters params) {
        Map<String,String> props = ApplicationContext.getInstance().getContainer().getPropertyManager().getProperties();

        JSONArray vars = new JSONArray();
        for (String key : props.keySet()) {
            // A missing "name" gives the ANY matcher, so every property is listed. A pattern with
            // "?" lets that position match zero or one character: "a?c" accepts both "ac" and
            // "abc".
            if (params.getMatcher("name").matches(key)) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("name", key);
                    obj.put("value", props.get(key));
                    // The object is added only after both puts succeed, so failed entries are
                    // dropped and the loop goes on.
                    vars.put(obj);
                } catch (JSONException ex) {
                    Logger2.error("VariablesQueryHandler", ex, "There was a JSON error while converting variables: %s", ex.getMessage());
                }
            }
        }

        ((DebugDataSource)dataSource.getProvider()).parseJson(vars.toString());
    }
}
