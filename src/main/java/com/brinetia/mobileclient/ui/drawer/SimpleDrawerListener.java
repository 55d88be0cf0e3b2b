package com.brinetia.mobileclient.ui.drawer;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Empty bodies for the a and b callbacks so subclasses override only what they need.
 */
public abstract class SimpleDrawerListener implements DrawerLayout.DrawerListener {

    @Override
    public void a(View drawerView) {
    }

    @Override
    public void b(View drawerView) {
    }

}
