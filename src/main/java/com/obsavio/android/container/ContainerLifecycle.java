package com.obsavio.android.container;

import android.os.Bundle;

public interface ContainerLifecycle {
    public void onStart();
    public void onResume();
    public void onPause();
    public void onStop();
    public void onDestroy();
    /**
     * Writes the container's state into the given Bundle for later restore.
     */
    public void saveState(Bundle outState);
}
