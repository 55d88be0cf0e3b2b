/*
 * After data-source initialization, queues a layout-thread task that reloads each data source of
 * the loader's root.
 */
package com.obsavio.android.core;

class AfterLoadCallback implements Runnable {

    final RootLoader rootLoader;

    AfterLoadCallback(RootLoader rootLoader) {
        this.rootLoader = rootLoader;
    }

    @Override
    public void run() {
        rootLoader.runtimeManager.queueCallback(new DataSourceLoadTask(this, rootLoader.container));
    }

}
