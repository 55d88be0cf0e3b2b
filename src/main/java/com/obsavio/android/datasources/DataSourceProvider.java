package com.obsavio.android.datasources;

import android.os.Handler;

import com.obsavio.android.action.ActionRunner;
import com.obsavio.android.container.RootView;

import java.util.List;
import java.util.Map;

/**
 * Interface defining the contract for a DataSourceProvider, the class
 * used by the DataSource that does the actual data gathering work.
 */
public interface DataSourceProvider {

    /**
     * A property that is not tied to a record. DataSource forwards here any name it does not
     * handle itself.
     */
    String getProperty(String property);

    /**
     * An indexed property for a given record
     *
     * @param property the property name
     * @param index    record index
     * @return the result string
     */
    String getIndexedProperty(String property, int index);

    void refresh();

    /**
     * Remove the record at the specified index
     *
     * @param index
     */
    void removeIndex(int index);

    /**
     * Runs a query against source; the view is the container that owns the datasource.
     */
    void execute(RootView view, String source, String query);

    void setAttribute(String key, String value);

    /**
     * When upload is true, DataSource.uploadData passes the data to send in the source position.
     */
    void execute(RootView view, String source, String query, boolean upload);

    void setPostFileInfo(UriDataSource uri);

    /**
     * The base class does not download; it runs failureAction at once.
     */
    void downloadAuthenticated(String uri, String path, ActionRunner successAction, ActionRunner failureAction);

    void downloadAuthenticated(String uri, String path, ActionRunner successAction, ActionRunner failureAction, Handler handler);

    int getResultCount();

    /**
     * Get a readable key:value map that represents data at the provided index in the records currently used by this
     * DataSourceProvider.
     */
    Map<String, String> getValuesMap(int index);

    /**
     * The DataSource can receive events from outside.
     * @param event
     */
    void onEvent(String event);

    List<Object> getResults();

    /**
     * DataSource uses this to pass an interaction response to the provider.
     */
    void setQuery(String query);

    String getSource();

    void setPostContent(String postcontent);

    UriDataSource getPostFileInfo();

}
