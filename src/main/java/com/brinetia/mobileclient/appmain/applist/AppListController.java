/*
 * Builds the app menu screen inside an activity in one of two layouts. List mode uses a scrolling
 * list with swipe-to-refresh, and SmallIcons or LargeIcons use pages of icon grids in a ViewPager
 * with a line page indicator. The constructor sets the activity's content view, so the view
 * lookups that follow depend on it running first. It also creates the bitmap and font resolvers
 * that are shared by the list or grid adapters and the header binder. pageScroller is assigned
 * only in the List, SmallIcons and LargeIcons branches. applyLayout later recomputes the column
 * width and page size from fresh screen metrics and the footer's actual visibility.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.net.paths.PathProvider;
import app.engine.AppInfo;
import app.marker.Messages;
import app.cache.list.RepositoryFile;
import app.cache.list.StorageLocation;
import app.scanner.FeatureFlags;
import app.image.source.BitmapResolver;
import app.image.source.DirectoryBitmapSource;
import app.image.source.FileBitmapSource;
import app.image.source.FontSource;
import app.image.source.ImageResolver;
import app.image.source.ResourceBitmapSource;
import app.image.source.WeakImageCache;

import com.brinetia.mobileclient.honeywell.R;

import java.util.List;

public class AppListController {
	private BitmapResolver imageLoader;
	private ImageResolver<Typeface> typefaceCache;
	private AppListFooter footer;
	private AppListScrollHelper pageScroller;
	private AppListMode layoutMode;
	private float textSize;
	private AppIconSize iconSize;
	/**
	 * 0 until the first D-pad down press in the list, then 1, so the selection setup in
	 * scrollToItem runs once per controller.
	 */
	private int keyFocusDone = 0;

	public AppIconSize getIconSize() {
		return iconSize;
	}

	private LinePageIndicator gridPageIndicator;

	public AppListController(Activity activity, ScreenMetrics screenMetrics,
			final List<AppInfo> items, AppListStyles appListStyles,
			AppListMode layoutMode, AppIconSize iconSize,
			AppListSettings settings, SwipeRefreshLayout.OnRefreshListener onRefreshAction) {
		this.layoutMode = layoutMode;
		this.iconSize = iconSize;
		this.textSize = AppListUtils.getTextSize(activity, layoutMode, iconSize);

		RepositoryFile background = appListStyles.getGridStyle().getImage();
		// Three bitmap sources are registered: the repository directory, the grid background file,
		// and a bundled drawable resource.
		imageLoader = new BitmapResolver(new WeakImageCache<>());
		imageLoader.addSource(new DirectoryBitmapSource(new PathProvider()
				.buildBasePath(StorageLocation.REPOSITORY)));
		imageLoader.addSource(new FileBitmapSource(new PathProvider()
				.buildBasePath(StorageLocation.REPOSITORY)
				+ (background == null ? "" : background.getFileName())));
		imageLoader.addSource(new ResourceBitmapSource(R.drawable.redx, activity
				.getResources()));
		typefaceCache = new ImageResolver<Typeface>(new WeakImageCache<Typeface>(),
				new FontSource(new PathProvider()
						.buildBasePath(StorageLocation.REPOSITORY)));

		// True only in list mode; it is passed to the header binder as its showRefresh argument.
		boolean showFooter = false;
		if (layoutMode == AppListMode.List) {
			activity.setContentView(R.layout.app_main_list);
			showFooter = true;

			AppMenuListAdapter apps = new AppMenuListAdapter(activity,
					R.layout.app_menu_item, textSize, imageLoader, typefaceCache);
			apps.setItems(items);
			apps.setStyle(appListStyles.getGridStyle());
			final ListView listView = activity.findViewById(R.id.apps);
			listView.setAdapter(apps);
			listView.setOnItemClickListener((AdapterView.OnItemClickListener) activity);
			listView.setOnItemLongClickListener((AdapterView.OnItemLongClickListener) activity);

			listView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the first DPAD_DOWN triggers the selection setup. Returning false lets
					// the list still handle every key normally.
					if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && keyFocusDone == 0) {
						int currentPos = listView.getSelectedItemPosition();
						keyFocusDone = 1;
						scrollToItem(listView, currentPos);
					}
					return false;
				}
			});

			// Indicate to swipe to refresh
			SwipeRefreshLayout swipeLayout = activity.findViewById(R.id.swipe_layer);
			swipeLayout.setOnRefreshListener(onRefreshAction);
			swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
					android.R.color.holo_blue_dark,
					android.R.color.holo_orange_light, 
					android.R.color.holo_red_light);

			pageScroller = new AppListScrollHelper(listView);

			if (FeatureFlags.featureEnabled) {
				activity.registerForContextMenu(listView);
			}

		} else if (layoutMode == AppListMode.SmallIcons || layoutMode == AppListMode.LargeIcons) {
			activity.setContentView(R.layout.app_main_grid);

			// The page size comes from one of eight integer resources, chosen by icon mode,
			// orientation and whether the footer is on.
			int pageSize = computeIconsPerPage(activity, screenMetrics,
					settings.isFooterEnabled());

			int itemLayout;
			if (layoutMode == AppListMode.SmallIcons) {
				itemLayout = R.layout.app_grid_item;
			} else {
				itemLayout = R.layout.app_grid_item_large;
			}

			// The column width is derived from the screen width and the configured column count
			// for this mode and orientation.
			AppGridPagerAdapter adapter = new AppGridPagerAdapter(activity, settings,
					AppListUtils.getColumnWidth(activity, screenMetrics,
							layoutMode), screenMetrics, items, itemLayout,
					textSize, imageLoader, typefaceCache);
			adapter.setColumnsPerPage(pageSize);
			adapter.setItemStyle(appListStyles.getGridStyle());
			ViewPager pager = activity.findViewById(R.id.pager);

			pageScroller = new AppListScrollHelper(pager);
			pager.setAdapter(adapter);

			gridPageIndicator = activity.findViewById(R.id.grid_page_indicator);
			gridPageIndicator.setViewPager(pager);
			// The indicator is both bound to the pager and registered as its page change listener,
			// so it follows swipes.
			pager.setOnPageChangeListener(gridPageIndicator);

			if (appListStyles != null) {
				View content = activity.findViewById(android.R.id.content);
				content.setBackgroundColor(appListStyles.getGridStyle().getPanelColor());
			}
		}

		// The footer is found from the window's root view, so both layouts must contain the footer
		// ids; its visibility follows settings, not the factory's footerEnabled.
		footer = new AppListFooter(activity.getWindow().getDecorView().getRootView(), 
				Messages.getString(0, "PromoLevel"),
				Messages.getString(0, "Environment"));
		footer.setFooterVisible(settings.isFooterEnabled());

		if (appListStyles != null) {
			new AppMenuHeaderBinder().bind(appListStyles.getMenuStyle(), activity.findViewById(R.id.app_menu_header),
					imageLoader, typefaceCache, showFooter, settings.isFooterEnabled());
		}

		footer.setFooterBackground(appListStyles.getMenuStyle()
				.getBackgroundColor());
	}

	public void refresh() {
		pageScroller.refresh();
	}

	/**
	 * Clears focus first so no earlier selection remains. The selector, touch-mode focus and
	 * selection are then applied in a posted runnable, which runs after the current key event has
	 * been handled.
	 */
	private void scrollToItem(final ListView listView, final int position) {
		listView.clearFocus(); // prevent existing selection
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelector(R.drawable.list_view_selector);
				listView.requestFocusFromTouch();
				listView.setSelection(position);
				listView.requestFocus();
				listView.setDrawSelectorOnTop(true);
			}
		});
	}

	/**
	 * Any mode other than SmallIcons uses the large-icon values, and any orientation other than
	 * landscape uses the portrait values.
	 */
	private int computeIconsPerPage(Context activity, ScreenMetrics screenMetrics, boolean footerEnabled) {
		if (layoutMode == AppListMode.SmallIcons) {
			if (screenMetrics.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (footerEnabled) {
					return activity.getResources().getInteger(R.integer.iconsPerPageSmallIcons_land_withFooter);
				} else {
					return activity.getResources().getInteger(R.integer.iconsPerPageSmallIcons_land_noFooter);
				}
			} else {
				if (footerEnabled) {
					return activity.getResources().getInteger(R.integer.iconsPerPageSmallIcons_port_withFooter);
				} else {
					return activity.getResources().getInteger(R.integer.iconsPerPageSmallIcons_port_noFooter);
				}
			}
		} else {
			if (screenMetrics.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (footerEnabled) {
					return activity.getResources().getInteger(R.integer.iconsPerPageLargeIcons_land_withFooter);
				} else {
					return activity.getResources().getInteger(R.integer.iconsPerPageLargeIcons_land_noFooter);
				}
			} else {
				if (footerEnabled) {
					return activity.getResources().getInteger(R.integer.iconsPerPageLargeIcons_port_withFooter);
				} else {
					return activity.getResources().getInteger(R.integer.iconsPerPageLargeIcons_port_noFooter);
				}
			}
		}
	}
	
	/**
	 * Returns early once the scroller reports the layout as applied. Otherwise it recomputes sizes
	 * from the given metrics and the footer's current visibility, then refreshes the list or
	 * pager.
	 */
	public void applyLayout(Context activity, ScreenMetrics screenMetrics) {
		if (pageScroller.isLayoutApplied()) {
			return;
		}
		pageScroller.setColumnWidth(AppListUtils.getColumnWidth(activity, screenMetrics, layoutMode));
		int pageSize = computeIconsPerPage(activity, screenMetrics, footer.isFooterVisible());
		pageScroller.setPageSize(pageSize);
		pageScroller.refresh();
	}

	public AppListMode getLayoutMode() {
		return layoutMode;
	}

	public void setFooterText(String title, String subtitle) {
		footer.setFooterText(title, subtitle);
	}
}
