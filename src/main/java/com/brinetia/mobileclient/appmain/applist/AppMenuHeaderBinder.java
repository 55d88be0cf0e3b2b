/*
 * Fills the app menu header view from a header style: the logo, title background and divider
 * colors, title text, color and font. When notifications are enabled it also shows the message
 * center with an unread badge. It reads global state from AppMain.appRepository and
 * ClientSession.unreadCount.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.list.RepositoryFile;
import app.login.ClientSession;
import app.util.StringUtils;
import app.image.source.BitmapResolver;
import app.image.source.ImageResolver;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;

public class AppMenuHeaderBinder {

	public void bind(AppMenuItemStyle appMenuStyle, View headerView, BitmapResolver imageLoader, 
			ImageResolver<Typeface> typefaceCache, boolean showRefresh, boolean footerEnabled) {

		final ImageView logo = headerView.findViewById(R.id.icon);
		RepositoryFile logoFile = appMenuStyle.getIcon();
		// A file named "DEFAULT." leaves the layout's logo as it is. Any other file shows the
		// bitmap from getCached, and a miss hides the logo. With no file, a non-empty style name
		// shows the bundled logo, and otherwise the logo is hidden.
		if (logoFile != null) {
			if (logoFile.getFileName().equals("DEFAULT.")) {
			} else {
				Bitmap bitmap = imageLoader.getCached(appMenuStyle.getIcon()
						.getFileName());
				if (bitmap == null) {
					logo.setVisibility(View.GONE);
				} else {
					logo.setImageBitmap(bitmap);
				}
			}
		} else if (!StringUtils.isEmpty(appMenuStyle.getName())) {
			logo.setImageResource(R.drawable.dsimainlogo);
		} else {
			logo.setVisibility(View.GONE);
		}

		headerView.findViewById(R.id.app_menu_title_bg).setBackgroundColor(
				appMenuStyle.getBackgroundColor());
		headerView.findViewById(R.id.divider).setBackgroundColor(
				appMenuStyle.getDividerColor());
		// A null title hides the title view, while an empty string still shows it with empty text.
		if (appMenuStyle.getTitle() == null) {
			headerView.findViewById(R.id.app_menu_title).setVisibility(View.GONE);
		} else {
			TextView headerText = headerView
					.findViewById(R.id.app_menu_title);
			headerText.setText(appMenuStyle.getTitle());
			headerText.setTextColor(appMenuStyle.getTitleColor());
			if (!StringUtils.isEmpty(appMenuStyle.getFontName())) {
				// Creates the typeface by family name through the platform rather than through the
				// font resolver passed in; Android falls back to a default family when the name is
				// unknown.
				headerText.setTypeface(Typeface.create(appMenuStyle.getFontName(), Typeface.NORMAL));
			}
		}

		// When notifications are off, the message center views keep the visibility set in the
		// layout.
		if (AppMain.appRepository.isNotificationEnabled()) {
			headerView.findViewById(R.id.msgcenter_view).setVisibility(View.VISIBLE);
			ImageButton icon = headerView.findViewById(R.id.msgcenter_icon);
			icon.setVisibility(View.VISIBLE);
			TextView iconBadge = headerView.findViewById(R.id.msgcenter_badge_icon);
			if (ClientSession.unreadCount == 0) {
				// INVISIBLE at zero keeps the badge's space reserved, so the icon does not shift
				// when a count appears.
				iconBadge.setVisibility(View.INVISIBLE);
			} else {
				iconBadge.setVisibility(View.VISIBLE);
				iconBadge.setText(String.valueOf(ClientSession.unreadCount));
			}
		}

		@SuppressWarnings("unused")
		ImageView refresh = headerView.findViewById(R.id.app_menu_refresh);

	}

}
