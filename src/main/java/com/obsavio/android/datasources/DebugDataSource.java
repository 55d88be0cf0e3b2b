/*
 * Serves debug information by choosing a query-handler task from the source name ("variables",
 * "log", "datasources", "views" or "preferences") and running it threaded, with the query as its
 * only argument. The JSON loading it inherits is exposed through parseJson, which clears earlier
 * results before loading the new string.
 */
package com.obsavio.android.datasources;

import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireTask;
import com.obsavio.android.datasources.query.DatasourceQueryHandler;
import com.obsavio.android.datasources.query.LogQueryHandler;
import com.obsavio.android.datasources.query.PreferencesQueryHandler;
import com.obsavio.android.datasources.query.VariablesQueryHandler;
import com.obsavio.android.datasources.query.ViewsQueryHandler;
import com.obsavio.android.util.Logger2;

/**
 * Special data source providing debug information.
 */
public class DebugDataSource extends JsonDataSourceProvider implements DataSourceProvider {

    public DebugDataSource(DataSource context) {
        super(context);

    }


    @Override
    public void execute(RootView view, String source, String query) {
        execute(view, source, query, false);

    }

    public void parseJson(String json) {
        // The results are cleared first, so a parse starts from an empty list.
        results.clear();
        loadFromString(json);
    }


    @Override
    public void execute(RootView view, String source, String query, boolean upload) {

        // An upload request is logged as an error, but the source is still dispatched below.
        if (upload == true) {
            Logger2.error("DebugDataSource", "The `debug` datasource does not support being provided data.");
        }
        WireTask<String, Void, Void> t = null;
        if ("variables".equalsIgnoreCase(source)) {
            t = new VariablesQueryHandler(context);
        } else if ("log".equalsIgnoreCase(source)) {
            t = new LogQueryHandler(context);
        } else if ("datasources".equalsIgnoreCase(source)) {
            t = new DatasourceQueryHandler(context);
        } else if ("views".equalsIgnoreCase(source)) {
            t = new ViewsQueryHandler(context);
        } else if ("preferences".equalsIgnoreCase(source)) {
            t = new PreferencesQueryHandler(context);
        } else {
            // An unknown source logs and returns, so no task is started.
            Logger2.error("DebugDataSource", "Unknown `debug` datasource source: " + source);
            return;
        }
        // The query is wrapped as the task's single string argument.
        t.execThreaded(new String[]{query});
    }

}
