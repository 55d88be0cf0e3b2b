package com.obsavio.android.datasources.salesforce;

import android.os.Handler;

import com.obsavio.android.action.ActionRunner;
import com.obsavio.android.container.RootView;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.datasources.JsonDataSourceProvider;

/**
 * Provider for salesforce data sources.
 */
public class SalesforceDataSource extends JsonDataSourceProvider {

    //#######################################################################
    // Initialization
    //#######################################################################
    /**
     * Creates a new Salesforce JSON data source
     * @param dataSource The data source
     */
    public SalesforceDataSource(DataSource dataSource) {
        // refresh and downloadAuthenticated below do nothing for this provider.
        super(dataSource);
    }

    //#######################################################################
    // Data Source
    //#######################################################################
    /**
     * No op for salesforce data sources
     */
    @Override
    public void refresh() {
        // TODO Add in support for refresh here
    }

    /**
     * No op for salesforce data sources
     */
    @Override
    public void downloadAuthenticated(String uri, String username, ActionRunner onSuccess, ActionRunner onFailure, Handler actionHandler) {
        // TODO Add in support for download here
    }

    /**
     * These actions are not currently supported for Salesforce callouts.
     */
    @Override
    public void execute(RootView rv, String actionName, String source) {
        // The non-silent overload delegates to the silent one, so both throw.
        execute(rv, actionName, source, false);
    }

    /**
     * These actions are not currently supported for Salesforce callouts.
     */
    @Override
    public void execute(RootView rv, String actionName, String source, boolean silent) {
        // Every execute call fails with a RuntimeException, whatever the value of silent.
        throw new RuntimeException("Salesforce datasource types are not currently supported.");
    }
}
