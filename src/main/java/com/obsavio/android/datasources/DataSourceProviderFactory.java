/*
 * A lazily created singleton that maps a providertype string, ignoring case, to a new provider
 * bound to the given DataSource. A null or unrecognised type returns null, and DataSource's
 * constructor turns that into an exception. Several keys can map to one class.
 */
package com.obsavio.android.datasources;

import com.obsavio.android.datasources.salesforce.SalesforceDataSource;

public class DataSourceProviderFactory {

    private static DataSourceProviderFactory instance;

    private DataSourceProviderFactory() {
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static DataSourceProviderFactory getInstance() {
        if (instance == null) {
            instance = new DataSourceProviderFactory();
        }
        return instance;
    }

    public DataSourceProvider createProvider(DataSource context, String type) {

        if ("json".equalsIgnoreCase(type)) {
            return new JsonDataSourceProvider(context);
        } else if ("rws".equalsIgnoreCase(type)) {
            return new StudioOAuthDataSource(context);
        } else if ("sql".equalsIgnoreCase(type)) {
            return new SqlDataSource(context);
        } else if ("xml".equalsIgnoreCase(type)) {
            return new XmlDataSourceProvider(context);
        } else if ("twitter".equalsIgnoreCase(type)) {
            return new TwitterDataSourceProvider(context);
        } else if ("camera".equalsIgnoreCase(type)) {
            return new CameraDataSource(context);
        } else if ("debug".equalsIgnoreCase(type)) {
            return new DebugDataSource(context);
        } else if ("contacts".equalsIgnoreCase(type)) {
            return new ContactsDataSource(context);
        } else if ("salesforce".equalsIgnoreCase(type)) {
            return new SalesforceDataSource(context);
        } else if ("text".equalsIgnoreCase(type)) {
            return new TextDataSource(context);
        } else if ("parse".equalsIgnoreCase(type)) {
            return new ParseDataSourceProvider(context);
        } else if ("location".equalsIgnoreCase(type)) {
            return new LocationDataSourceProvider(context);
        } else if ("recordSet".equalsIgnoreCase(type)) {
            return new RecordsetDataSource(context);
        }  else if ("push".equalsIgnoreCase(type)) {
            return new JsonDataSourceProvider(context);
        } else {
            return null;
        }
    }
}
