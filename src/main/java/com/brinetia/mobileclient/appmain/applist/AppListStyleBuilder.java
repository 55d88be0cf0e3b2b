/*
 * Turns a theme configuration plus repository lookups into the header style and the grid item
 * style. File and font names pass through RepositoryFile.stripWrapper before they are looked up or
 * stored. Each color is parsed with ColorParser, with a fixed color passed as the second argument
 * for when the theme value is unusable.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.graphics.Color;

import app.cache.list.RepositoryFile;
import app.cache.list.RepositoryList;
import app.cache.list.ThemeConfig;

import com.brinetia.mobileclient.ui.ColorParser;

public class AppListStyleBuilder {

	public AppMenuItemStyle buildMenuStyle(ThemeConfig themeConfig, RepositoryList repository) {

		String theme = themeConfig.getTheme();
		RepositoryFile logo = null;
		// The theme "DEFAULT" gets a placeholder RepositoryFile instead of a repository lookup;
		// any other theme is looked up and may give null, and the header binder then decides from
		// the theme name.
		if (theme != null && theme.equals("DEFAULT")) {
			logo = new RepositoryFile(theme, 0, "");
		} else {
			logo = repository.getEntry(RepositoryFile.stripWrapper(themeConfig
					.getTheme()));
		}
		String font = RepositoryFile.stripWrapper(themeConfig.getHeaderFont());

		AppMenuItemStyle headerStyle = new AppMenuItemStyle();
		headerStyle.setIcon(logo);
		headerStyle.setName(theme);
		headerStyle.setFontName(font);
		headerStyle.setTitle(themeConfig.getTitle());

		// The header falls back to gray for the background and divider, and to white for the
		// title.
		headerStyle.setBackgroundColor(ColorParser.parseColor(
				themeConfig.getHeaderBackgroundColor(),
				Color.GRAY));
		headerStyle.setTitleColor(ColorParser.parseColor(
				themeConfig.getHeaderTextColor(),
				Color.WHITE));
		headerStyle.setDividerColor(ColorParser.parseColor(
				themeConfig.getHeaderDividerColor(),
				Color.GRAY));
		return headerStyle;
	}

	public AppGridItemStyle buildGridStyle(ThemeConfig themeConfig, RepositoryList repository, boolean hasFooter) {
		// May be null when the body image is not in the repository; the controller then builds the
		// background source from the base path alone.
		RepositoryFile image = repository.getEntry(RepositoryFile
				.stripWrapper(themeConfig.getBodyImage()));
		String font = RepositoryFile.stripWrapper(themeConfig.getBodyFont());
		AppGridItemStyle style = new AppGridItemStyle();
		style.setImage(image);
		style.setSeparatorColor(ColorParser.parseColor(
				themeConfig.getBodySeparatorColor(),
				Color.BLACK));
		style.setPanelColor(ColorParser.parseColor(
				themeConfig.getBodyPanelColor(),
				Color.BLACK));
		style.setTextColor(ColorParser.parseColor(
				themeConfig.getBodyTextColor(),
				Color.WHITE));
		// The grid text size is fixed at 10 whatever the theme says.
		style.setTextSize(Float.parseFloat("10f"));
		style.setFont(font);
		style.setHasFooter(hasFooter);
		return style;
	}
}
