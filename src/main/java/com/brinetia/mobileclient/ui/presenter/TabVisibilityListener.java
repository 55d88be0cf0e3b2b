/*
 * Callback for a tab page's visibility change, used by the tabs container to hide indicators and
 * move the selection.
 */
package com.brinetia.mobileclient.ui.presenter;

interface TabVisibilityListener {
   void onTabVisibilityChanged(int index, boolean value);
}
