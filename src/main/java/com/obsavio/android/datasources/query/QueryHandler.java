package com.obsavio.android.datasources.query;

import com.obsavio.android.core.WireTask;
import com.obsavio.android.datasources.DataSource;

/**
 * Base class for debug query handlers
 */
public abstract class QueryHandler extends WireTask<String, Void, Void> {

    //#######################################################################
    // Instance Data Members
    //#######################################################################
    /** The data source */
    final DataSource dataSource;

    //#######################################################################
    // Initialization
    //#######################################################################
    /**
     * Creates a new query handler
     * @param dataSource The datasource
     */
    QueryHandler(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Handles query requests.  Concrete implementors override this instead of runInBackground
     */
    protected abstract void handle(QueryParameters parameters);

    //#######################################################################
    // Query Handling
    //#######################################################################
    /**
     * Parses each query string and hands it to the handler
     */
    @Override
    protected Void doWork(String... params) {
        // Each query string is parsed and handled on its own, so a single run with several strings
        // sends one result per string, in order.
        for (String param : params) {
            QueryParameters query = new QueryParameters(param);
            // handle() runs here, inside runInBackground, not in onTaskResult.
            handle(query);
        }

        return null;
    }

    @Override
    protected void onTaskResult(Void unused) {
        super.onTaskResult(unused);
    }
}
