package com.obsavio.android.container;

import android.os.Bundle;

public interface ContainerLifecycle {
    public void onStart();
    public void onResume();
    public void onPause();
    public void onStop();
    public void onDestroy();
    /**
     * Receives the fragment's saved instance state, possibly null, when the wire is created and
     * again from WireFragment.restoreState.
     */
    public void onCreate(Bundle savedInstanceState);
}
