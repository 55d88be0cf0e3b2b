/*
 * Assembles an app list. It reads the display size and orientation, builds the header and grid
 * styles from the theme and repository, and constructs the controller, which sets the activity's
 * content view. It then writes the footer title and subtitle from settings. footerEnabled feeds
 * only the grid style, while the controller takes footer visibility from settings.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Display;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.engine.AppInfo;
import app.cache.list.RepositoryList;
import app.cache.list.ThemeConfig;

import java.util.List;

public class AppListFactory {
	public static final AppListController createAppList(
			Activity parentActivity, ThemeConfig themeConfig,
			List<AppInfo> apps, AppListMode layoutMode,
			AppIconSize iconSize, AppListSettings settings,
			RepositoryList repository, boolean footerEnabled,
			SwipeRefreshLayout.OnRefreshListener onRefreshAction) {
		@SuppressWarnings("deprecation")
		Display display = parentActivity.getWindowManager().getDefaultDisplay();
		Configuration config = parentActivity.getResources().getConfiguration();
		// Width and height come from the default display in pixels, paired with the current
		// configuration's orientation.
		ScreenMetrics metrics = new ScreenMetrics(display.getWidth(), display.getHeight(), config.orientation);
		AppListStyles appListStyles = createItemStyles(themeConfig, repository, footerEnabled);
		AppListController listController = new AppListController(parentActivity, metrics, apps, 
				appListStyles, layoutMode, iconSize, settings, onRefreshAction);
		listController.setFooterText(settings.getFooterTitle(),	settings.getFooterSubtitle());
		return listController;
	}

	public static final AppListStyles createItemStyles(ThemeConfig themeConfig, RepositoryList repository, boolean footerEnabled) {
		AppListStyleBuilder builder = new AppListStyleBuilder();
		// The header style is built before the grid style; both read the same theme and
		// repository.
		return new AppListStyles(
				builder.buildMenuStyle(themeConfig, repository),
				builder.buildGridStyle(themeConfig, repository, footerEnabled));
	}
}
