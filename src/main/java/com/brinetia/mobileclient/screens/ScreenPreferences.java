/*
 * Preference screen for terminal grid settings (rows, columns, font size, font) and app menu
 * settings (view style, text size). onCreate inflates the XML, binds the preference objects by
 * key, fills summaries and list selections from the config store, and applies localized titles.
 * While resumed it listens to the default SharedPreferences. Each change is mapped by key to a
 * PreferenceKey, copied into the config store and reflected in the summary, then the store is
 * saved. Grid size changes also push a new screen. onResume finishes early when a session change
 * is pending, and a notification launch redirects to the message screens.
 */
package com.brinetia.mobileclient.screens;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import app.login.ClientSession;
import app.marker.Messages;
import app.comm.status.ServerStatus;
import app.util.Services;
import app.util.StringUtils;
import app.scanner.FileStorage;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.applist.AppIconSize;
import com.brinetia.mobileclient.appmain.applist.AppListMode;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.notifications.NotificationMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Activity class for setting the screen grid and app menu display preferences.
 * 
 */
public class ScreenPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private PreferenceCategory screenSettingsCategory, appMenuCategory;
	private ScreenPreferenceDialog rowsDialog, colsDialog, textSizeDialog;
	private ListPreference fontPref;
	private FontPreviewPreference fontPreview;

	// App Menu preferences
	private ListPreference appMenuViewPref, appMenuTextSizePref;
	/**
	 * Enum-to-list-index maps; the indexes must follow the order of the entry arrays built in
	 * setupTitles.
	 */
	private Map<AppListMode, Integer> appMenuViewValues;
	private Map<AppIconSize, Integer> appMenuTextSizeValues;

	// Help label maps
	private HashMap<String, String> appMenuViewLabels, appMenuTextSizeLabels;

	private enum FontFamily {
		DEFAULT, SERIF, SANS_SERIF, MONOSPACE
	};

	/**
	 * Turns a display name into an enum constant by upper-casing and replacing spaces, e.g. "Sans
	 * Serif" becomes SANS_SERIF and then Typeface.SANS_SERIF; any other name makes valueOf throw
	 * IllegalArgumentException.
	 */
	protected static Typeface typefaceFor(String fontName) {
		FontFamily family = FontFamily.valueOf(fontName.toUpperCase(Locale.US)
				.replaceAll(" ", "_"));
		Typeface result = Typeface.DEFAULT;

		switch (family) {
		case DEFAULT:
			result = Typeface.DEFAULT;
			break;
		case SERIF:
			result = Typeface.SERIF;
			break;
		case SANS_SERIF:
			result = Typeface.SANS_SERIF;
			break;
		case MONOSPACE:
			result = Typeface.MONOSPACE;
			break;
		}

		return result;
	}

	/**
	 * Each constant's lower-cased name is a preference key, e.g. TEXT_FONT_PREFERENCE is
	 * "text_font_preference"; onSharedPreferenceChanged maps keys back by upper-casing them, so a
	 * key not listed here throws from valueOf.
	 */
	private enum PreferenceKey {
		SCREEN_ROWS_PREFERENCE, SCREEN_COLS_PREFERENCE, TEXT_SIZE_PREFERENCE, TEXT_FONT_PREFERENCE,
		APP_MENU_VIEW_PREFERENCE, APP_MENU_TEXT_SIZE_PREFERENCE
	}

	/**
	 * Rebuilt on each updateSummaries call; onSharedPreferenceChanged also reads these maps, so
	 * they must exist before the listener is registered.
	 */
	private void fillLabelMaps() {
		appMenuViewLabels = new HashMap<String, String>();
		appMenuViewLabels.put(AppListMode.Default.toString(),
				Messages.getString("AppMenuDefaultIcon"));
		appMenuViewLabels.put(AppListMode.List.toString(),
				Messages.getString("AppMenuIconList"));
		appMenuViewLabels.put(AppListMode.SmallIcons.toString(),
				Messages.getString("AppMenuSmallIcon"));
		appMenuViewLabels.put(AppListMode.LargeIcons.toString(),
				Messages.getString("AppMenuLargeIcon"));

		appMenuTextSizeLabels = new HashMap<String, String>();
		appMenuTextSizeLabels.put("Default",
				Messages.getString("AppMenuDefaultText"));
		appMenuTextSizeLabels.put("Small",
				Messages.getString("AppMenuSmallText"));
		appMenuTextSizeLabels.put("Medium",
				Messages.getString("AppMenuMediumText"));
		appMenuTextSizeLabels.put("Large",
				Messages.getString("AppMenuLargeText"));
	}

	/**
	 * Keys are a mix of literal strings and lower-cased enum names; each cast must match the
	 * preference type declared in the XML.
	 */
	private void bindPreferences() {
		screenSettingsCategory = (PreferenceCategory) findPreference("screen_settings_header");
		rowsDialog = (ScreenPreferenceDialog) findPreference("screen_rows_preference");
		colsDialog = (ScreenPreferenceDialog) findPreference("screen_cols_preference");
		textSizeDialog = (ScreenPreferenceDialog) findPreference("text_size_preference");
		fontPref = (ListPreference) findPreference(PreferenceKey.TEXT_FONT_PREFERENCE
				.name().toLowerCase(Locale.US));
		fontPreview = (FontPreviewPreference) findPreference("sample_font");

		appMenuCategory = (PreferenceCategory) findPreference("app_menu_settings_header");
		appMenuViewPref = (ListPreference) findPreference(PreferenceKey.APP_MENU_VIEW_PREFERENCE
				.name().toLowerCase(Locale.US));
		appMenuTextSizePref = (ListPreference) findPreference(PreferenceKey.APP_MENU_TEXT_SIZE_PREFERENCE
				.name().toLowerCase(Locale.US));
	}

	/**
	 * Selects the list entry matching the stored value. A stored value missing from a map would
	 * make get return null, and unboxing it would throw.
	 */
	private void setupListValues() {
		// map AppListMode/AppIconSize values to their list indexes
		appMenuViewValues = new HashMap<AppListMode, Integer>();
		appMenuViewValues.put(AppListMode.Default, 0);
		appMenuViewValues.put(AppListMode.List, 1);
		appMenuViewValues.put(AppListMode.SmallIcons, 2);
		appMenuViewValues.put(AppListMode.LargeIcons, 3);

		// setValueIndex persists the selected value; this runs in onCreate before onResume
		// registers the change listener, so these writes are not handled as user changes.
		appMenuViewPref
				.setValueIndex(appMenuViewValues
						.get(AppMain.appRepository.configStore.getValue()));

		appMenuTextSizeValues = new HashMap<AppIconSize, Integer>();
		appMenuTextSizeValues.put(AppIconSize.Default, 0);
		appMenuTextSizeValues.put(AppIconSize.Small, 1);
		appMenuTextSizeValues.put(AppIconSize.Medium, 2);
		appMenuTextSizeValues.put(AppIconSize.Large, 3);

		appMenuTextSizePref
				.setValueIndex(appMenuTextSizeValues
						.get(AppMain.appRepository.configStore.getAppMenuTextSize()));
	}

	/**
	 * Display current preference value as summary for related fields. This work
	 * as label for related field in preference page.
	 */
	private void updateSummaries() {
		if (rowsDialog != null)
			rowsDialog.setSummary(Integer.toString(AppMain.appRepository.configStore
					.getScreenRows()));
		if (colsDialog != null)
			colsDialog.setSummary(Integer.toString(AppMain.appRepository.configStore
					.getScreenCols()));
		if (textSizeDialog != null)
			textSizeDialog.setSummary(Integer
					.toString(AppMain.appRepository.configStore.getAppFontHeight()));
		if (fontPref != null) {
			fontPref.setSummary(AppMain.appRepository.configStore.getAppFontName());
		}

		// App Menu
		fillLabelMaps();

		if (appMenuViewPref != null)
			appMenuViewPref
					.setSummary(appMenuViewLabels.get(AppMain.appRepository.configStore
							.getValue().toString()));

		if (appMenuTextSizePref != null)
			appMenuTextSizePref
					.setSummary(appMenuTextSizeLabels
							.get(AppMain.appRepository.configStore
									.getAppMenuTextSize().toString()));
	}

	private void setupTitles() {
		screenSettingsCategory.setTitle(Messages.getString("DisplayGridSettings"));
		rowsDialog.setTitle(Messages.getString("DisplayGridRows"));
		rowsDialog.setDialogTitle(Messages.getString("DisplayGridRows"));
		colsDialog.setTitle(Messages.getString("DisplayGridCols"));
		colsDialog.setDialogTitle(Messages.getString("DisplayGridCols"));
		textSizeDialog.setTitle(Messages.getString("DisplayGridFontSize"));
		textSizeDialog.setDialogTitle(Messages.getString("DisplayGridFontSize"));
		fontPref.setTitle(Messages.getString("DisplayGridFont"));
		fontPref.setDialogTitle(Messages.getString("DisplayGridFont"));

		// App Menu
		appMenuCategory.setTitle(Messages.getString("AppMenuSettings"));
		appMenuViewPref.setTitle(Messages.getString("AppMenuStyle"));
		appMenuViewPref.setDialogTitle(Messages.getString("AppMenuStyle"));
		appMenuTextSizePref.setTitle(Messages.getString("AppMenuTextSize"));
		appMenuTextSizePref.setDialogTitle(Messages.getString("AppMenuTextSize"));

		// Entry order must match the indexes in setupListValues: Default 0, List 1, SmallIcons 2,
		// LargeIcons 3.
		CharSequence[] appMenuViewEntries = {
				Messages.getString("AppMenuDefaultIcon"), Messages.getString("AppMenuIconList"),
				Messages.getString("AppMenuSmallIcon"), Messages.getString("AppMenuLargeIcon") };
		appMenuViewPref.setEntries(appMenuViewEntries);

		CharSequence[] appMenuTextSizeEntries = {
				Messages.getString("AppMenuDefaultText"),
				Messages.getString("AppMenuSmallText"),
				Messages.getString("AppMenuMediumText"),
				Messages.getString("AppMenuLargeText") };
		appMenuTextSizePref.setEntries(appMenuTextSizeEntries);

	}

	/**
	 * Records this class name under "lastActivity" in the FileStorage preferences; called from
	 * onPause.
	 */
	private void saveLastActivity() {
		SharedPreferences preferences = FileStorage.getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("lastActivity", ScreenPreferences.class.getName());
		editor.commit();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.screenpreferences);
		bindPreferences();

		// Summaries are filled before list indexes are set, and titles come last, overriding any
		// titles from the XML with the current language.
		updateSummaries();
		setupListValues();

		// set titles based on current language
		setupTitles();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppMain.inactivityMonitor.recordActivity();
		boolean isHandled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always returns RESULT_OK with an empty intent and is consumed; other keys are
			// left to default handling.
			setResult(RESULT_OK, new Intent());
			finish();
			isHandled = true;
		}

		return isHandled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent lets launchFromNotification in the following onResume read the new
		// intent's extras.
		setIntent(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so changes are handled only while this screen
		// is in the foreground.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		saveLastActivity();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// In case of a pending change in session just finish
		if (ClientSession.pendingCommConfig != null
				|| ClientSession.urlLaunchApp != null) {
			finish();
			return;
		}

		launchFromNotification();
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged
	 * (android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Keys arrive lower-case, e.g. "screen_rows_preference" becomes SCREEN_ROWS_PREFERENCE.
		PreferenceKey prefkey = PreferenceKey
				.valueOf(key.toUpperCase(Locale.US));

		switch (prefkey) {
		case SCREEN_ROWS_PREFERENCE:
			// The fallbacks 16, 30 and 16 below are used only when the key has no stored value.
			int rowValue = sharedPreferences.getInt(key, 16);
			if (rowsDialog != null) {
				rowsDialog.setSummary(String.valueOf(rowValue));
			}
			// refresh display mode
			AppMain.appRepository.configStore.setScreenRows(rowValue);
			AppMain.appRepository.screenManager
					.pushScreen(AppMain.appRepository.configStore.getScreenRows(),
									AppMain.appRepository.configStore.getScreenCols());
			break;

		case SCREEN_COLS_PREFERENCE:
			int colValue = sharedPreferences.getInt(key, 30);
			if (colsDialog != null) {
				colsDialog.setSummary(String.valueOf(colValue));
			}
			// refresh display mode
			AppMain.appRepository.configStore.setScreenCols(colValue);
			AppMain.appRepository.screenManager
					.pushScreen(AppMain.appRepository.configStore.getScreenRows(),
									AppMain.appRepository.configStore.getScreenCols());
			break;

		case TEXT_SIZE_PREFERENCE:
			int textSize = sharedPreferences.getInt(key, 16);
			if (textSizeDialog != null) {
				textSizeDialog.setSummary(String.valueOf(textSize));
			}
			fontPreview.setTextSize(textSize);
			AppMain.appRepository.configStore.setAppFontHeight(textSize);
			break;

		case TEXT_FONT_PREFERENCE:
			String textFont = sharedPreferences.getString(key, "Default");
			if (fontPref != null) {
				fontPref.setSummary(textFont);
			}
			fontPreview.setTypeface(typefaceFor(textFont));
			AppMain.appRepository.configStore.setAppFontName(textFont);
			break;

		case APP_MENU_VIEW_PREFERENCE:
			String appMenuViewValue = sharedPreferences.getString(key,
					AppListMode.Default.toString());
			// parse sets the menu view mode from the string; the summary is then taken from the
			// parsed value rather than the raw string.
			AppMain.appRepository.configStore.parse(appMenuViewValue);

			if (appMenuViewPref != null)
				appMenuViewPref.setSummary(appMenuViewLabels
						.get(AppMain.appRepository.configStore.getValue()
								.toString()));
			break;

		case APP_MENU_TEXT_SIZE_PREFERENCE:
			String appMenuTextSizeValue = sharedPreferences.getString(key,
					AppIconSize.Default.toString());
			AppMain.appRepository.configStore
					.setAppMenuTextSize(appMenuTextSizeValue);

			if (appMenuTextSizePref != null)
				appMenuTextSizePref.setSummary(appMenuTextSizeLabels
						.get(AppMain.appRepository.configStore.getAppMenuTextSize()
								.toString()));
			break;

		}

		// Saved after every handled key, so each change persists at once.
		AppMain.appRepository.configStore.save();
	}

	/**
	 * Acts only when LAUNCH_FROM_NOTIFICATION is true. It resets the pending count and targets the
	 * message center. If NOTIF_ID is present and getNotification returns OK, it targets the detail
	 * screen with that message instead. Any exception is logged, and the center is kept as the
	 * target.
	 */
	private void launchFromNotification() {

		// Check whether the activity has been launched from the notification or
		// the message center screen is to be displayed.
		boolean isNotification = getIntent().getBooleanExtra(
				"LAUNCH_FROM_NOTIFICATION", false);

		if (isNotification) {
			AppMain.setPendingCount(0);
			Intent intent = new Intent();
			intent.setClass(this, NotificationMessageCenterScreen.class);

			// Check whether the NOTIF_ID extra is present in the intent
			// provided.

			String notifId = getIntent().getStringExtra("NOTIF_ID");

			if (!StringUtils.isEmpty(notifId)) {
				NotificationMessage msg = new NotificationMessage(notifId, "U");

				try {
					ServerStatus status = AppMain.appRepository.client
							.getNotification(msg);

					if (status == ServerStatus.OK) {
						intent.setClass(this,
								NotificationMessageDetailScreen.class);
						intent.putExtra("NOTIFICATION_MSG", msg);
					}
				} catch (Exception ex) {
					Services.fileOptions.logError(
							1,
							ScreenPreferences.class.getName()
									+ ":launchActivityCenter ", ex);
				}
			}

			// Starts whichever screen class was set last, then finishes this activity so it does
			// not stay behind the message screen.
			startActivity(intent);

			finish();
		}

	}

}
