/*
 * Marker interface that adds nothing to ViewPager's page change callbacks.
 */
package com.brinetia.mobileclient.appmain.applist;

import androidx.viewpager.widget.ViewPager;

public interface AppListPageListener extends ViewPager.OnPageChangeListener {

}
