/*
 * Holds the header style and the grid item style, which the factory builds together and the
 * controller reads.
 */
package com.brinetia.mobileclient.appmain.applist;

public class AppListStyles {

	public AppListStyles(AppMenuItemStyle menuStyle, AppGridItemStyle gridItemStyle) {
		this.menuStyle = menuStyle;
		this.gridStyle = gridItemStyle;
	}

	public AppMenuItemStyle getMenuStyle() {
		return menuStyle;
	}

	public AppGridItemStyle getGridStyle() {
		return gridStyle;
	}

	private AppMenuItemStyle menuStyle;
	private AppGridItemStyle gridStyle;

}
