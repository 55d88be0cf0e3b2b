/*
 * Icon size choices; AppListUtils maps each of them, together with the layout mode, to a text size
 * dimension.
 */
package com.brinetia.mobileclient.appmain.applist;

public enum AppIconSize {
	Small,
	Medium,
	Large,
	Default
}
