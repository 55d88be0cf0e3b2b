/*
 * Layout task that reloads each data source registered on the root container, reaching the map
 * through the callback's root loader.
 */
package com.obsavio.android.core;

import com.obsavio.android.container.Container;

class DataSourceLoadTask extends LayoutTask {

    final AfterLoadCallback afterLoadCallback;

    DataSourceLoadTask(AfterLoadCallback afterLoadCallback, Container container) {
        super(container);
        this.afterLoadCallback = afterLoadCallback;
    }

    @Override
    protected void execute() {
        // Keys come from the data-source map, and each one is looked up again with findDataSource
        // before reload.
        for (String key : afterLoadCallback.rootLoader.container.getDataSourceMap().keySet()) {
            afterLoadCallback.rootLoader.container.findDataSource(key).reload();
        }
    }

}
