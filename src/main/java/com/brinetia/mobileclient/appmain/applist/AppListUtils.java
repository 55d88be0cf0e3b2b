/*
 * Static helpers for sizing the layout and resolving repository files. They pick a text size
 * resource from the mode and icon size, and compute a column width from the screen width and the
 * configured column count. They also build a map from lower-case base names to repository files
 * for app titles and theme assets.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.content.Context;
import android.content.res.Configuration;

import app.engine.AppInfo;
import app.cache.list.RepositoryFile;
import app.cache.list.RepositoryList;
import app.cache.list.ThemeConfig;
import app.util.StringUtils;

import com.brinetia.mobileclient.honeywell.R;

import java.util.HashMap;
import java.util.List;

public class AppListUtils {
	public static float getTextSize(Context context, AppListMode layoutMode, AppIconSize iconSize) {
		return context.getResources().getDimension(
				AppListUtils.getTextSizeRes(layoutMode, iconSize));
	}

	/**
	 * SmallIcons uses the small-icon dimens, with Default treated as medium. LargeIcons and List
	 * share the large-icon dimens, with Default treated as small. Any other mode returns 0.
	 */
	public static int getTextSizeRes(AppListMode layoutMode, AppIconSize iconSize) {

		if (layoutMode == AppListMode.SmallIcons) {
			switch (iconSize) {
			case Small:
				return R.dimen.smallIcons_smallTextsize;
			case Medium:
				return R.dimen.smallIcons_mediumTextsize;
			case Large:
				return R.dimen.smallIcons_largeTextsize;
			case Default:
				return R.dimen.smallIcons_mediumTextsize;
			}
		} else if (layoutMode == AppListMode.LargeIcons
				|| layoutMode == AppListMode.List) {
			switch (iconSize) {
			case Small:
				return R.dimen.largeIcons_smallTextsize;
			case Medium:
				return R.dimen.largeIcons_mediumTextsize;
			case Large:
				return R.dimen.largeIcons_largeTextsize;
			case Default:
				return R.dimen.largeIcons_smallTextsize;
			}
		}
		return 0;
	}

	/**
	 * Divides the screen width by the column count plus one, using integer division, so 1080px
	 * with 4 columns gives 1080/5 = 216. List mode takes the large-icon branch.
	 */
	public static int getColumnWidth(Context context,
			ScreenMetrics screenMetrics, AppListMode layoutMode) {

		if (layoutMode == AppListMode.SmallIcons) {
			if (screenMetrics.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				return screenMetrics.getWidth()
						/ (context.getResources().getInteger(
								R.integer.smallIconsColumnCount_port) + 1);
			} else {
				return screenMetrics.getWidth()
						/ (context.getResources().getInteger(
								R.integer.smallIconsColumnCount_land) + 1);
			}
		} else {
			if (screenMetrics.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				return screenMetrics.getWidth()
						/ (context.getResources().getInteger(
								R.integer.largeIconsColumnCount_port) + 1);
			} else {
				return screenMetrics.getWidth()
						/ (context.getResources().getInteger(
								R.integer.largeIconsColumnCount_land) + 1);
			}
		}

	}

	/**
	 * For each app, the stripped title is looked up in the repository; empty or unknown names are
	 * skipped, and a match also sets that app's config field. A null item list skips that step.
	 * Theme fonts and images are then added. A later entry with the same lower base name replaces
	 * an earlier one.
	 */
	public static HashMap<String, RepositoryFile> buildItemMap(
			List<AppInfo> items, ThemeConfig theme, RepositoryList repository) {
		HashMap<String, RepositoryFile> itemMap = new HashMap<String, RepositoryFile>();

		if (items != null) {
			for (AppInfo ai : items) {
				String name = RepositoryFile
						.stripWrapper(ai.getTitle());
				if (StringUtils.isEmpty(name)) {
					continue;
				}
				RepositoryFile rf = repository.getEntry(name);
				if (rf == null) {
					continue;
				}
				itemMap.put(rf.getLowerBaseName(), rf);
				ai.config = rf;
			}
		}

		String[] fonts = theme.getFontsAndImages();
		for (String f : fonts) {
			RepositoryFile rf = repository.getEntry(RepositoryFile
					.stripWrapper(f));
			if (rf == null)
				continue;
			itemMap.put(rf.getLowerBaseName(), rf);
		}

		return itemMap;
	}
}
