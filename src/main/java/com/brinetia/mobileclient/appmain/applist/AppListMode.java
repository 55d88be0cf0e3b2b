/*
 * Layout choices; List shows a scrolling list, while SmallIcons and LargeIcons show paged grids.
 */
package com.brinetia.mobileclient.appmain.applist;

public enum AppListMode {
	Default,
	List,
	SmallIcons,
	LargeIcons
}
