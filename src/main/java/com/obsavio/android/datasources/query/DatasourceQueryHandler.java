/*
 * Answers a debug query about the app's registered data sources, taking them from the container's
 * data source map and filtering them by the "name" parameter. A name that equals a data source's
 * key exactly dumps that source's raw result items, and a name that only matches as a wildcard
 * gives a one-object summary per source. The JSON array is built up across all sources, then
 * handed as a string to this handler's own provider through DebugDataSource.parseJson.
 * QueryHandler.doWork calls handle once per query string.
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
 * Debug query handler for getting information about datasources
 */
public class DatasourceQueryHandler extends QueryHandler {

    //#######################################################################
    // Initialization
    //#######################################################################
    /**
     * Creates a new task
     */
    public DatasourceQueryHandler(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public void handle(QueryParameters parameters) {
        Map<String, DataSource> dataSourceMap = ApplicationContext.getInstance().getContainer().getDataSourceMap();

        JSONArray datasourceList = new JSONArray();

        for (String datasourceName : dataSourceMap.keySet()) {
            // This local shadows the handler's dataSource field only inside the loop, so the
            // parseJson call after the loop reaches the field's provider.
            DataSource dataSource = dataSourceMap.get(datasourceName);

            // With no "name" given, the "*" default becomes the wildcard ".*?", so every source
            // gets a summary, unless some source's key is literally "*".
            parameters.setDefault("name", "*");

            // The exact match is tested first, so "name=orders" dumps the raw items of "orders"
            // rather than its summary.
            if (parameters.getString("name").equals(datasourceName)) {

                // Get raw data
                for (Object rawItem : dataSource.getResults()) {
                    JSONObject item = new JSONObject();
                    try {
                        item.put("item", rawItem.toString());
                    } catch (JSONException e) {
                        Logger2.error("DatasourceQueryHandler", e, "JSON error converting raw data source item to JSON: " + e.getMessage());
                    }
                    // The object is appended even when put failed, leaving an empty object in the
                    // array.
                    datasourceList.put(item);
                }

            } else if (parameters.getMatcher("name").matches(datasourceName)) {
                JSONObject item = new JSONObject();

                try {
                    item.put("name", dataSource.getName());
                    // Only the count is reported here, not the items themselves.
                    item.put("results", dataSource.getResultCount());
                    item.put("source", dataSource.getSource());
                    item.put("query", dataSource.getQueryString());
                } catch (JSONException e) {
                    Logger2.error("DatasourceQueryHandler", e, "JSON error converting data source data to JSON: " + e.getMessage());
                }

                datasourceList.put(item);
            }
        }

        ((DebugDataSource)dataSource.getProvider()).parseJson(datasourceList.toString());
    }
}
