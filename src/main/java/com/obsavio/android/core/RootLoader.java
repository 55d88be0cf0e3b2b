/*
 * Completion step of the layout stage. It starts the layout thread and queues init actions once
 * images load. It prepares the root's action tree, then initializes data sources with a callback
 * that reloads them, and finally restores saved fragment state.
 */
package com.obsavio.android.core;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;

class RootLoader implements Runnable {

    final RuntimeManager runtimeManager;
    final RootView container;

    RootLoader(RuntimeManager runtimeManager, RootView container) {
        this.runtimeManager = runtimeManager;
        this.container = container;
    }

    @Override
    public void run() {
        runtimeManager.startLayoutThread();

        // Called in async task
        runtimeManager.runOnInitActions(container);

        runtimeManager.scheduleActions(container);

        DataSourceInitializer dataSourceInitializer = new DataSourceInitializer(container);
        dataSourceInitializer.setOnDone(new AfterLoadCallback(this));
        dataSourceInitializer.execThreaded();

        ((WireFragment) WireFragment.getInstance()).restoreState();
    }

}
