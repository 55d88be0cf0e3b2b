package com.brinetia.mobileclient.ui.drawer;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Empty bodies for the opened and closed callbacks so subclasses override only what they need.
 */
public abstract class SimpleDrawerListener implements DrawerLayout.DrawerListener {

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

}
