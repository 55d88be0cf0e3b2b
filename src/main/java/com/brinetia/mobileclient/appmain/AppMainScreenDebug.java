/*
 * Debug variant of the main app list screen. It adds context-menu actions to force a download or
 * refresh app versions, an options item that opens preferences, and a history of opened app ids.
 * The history is loaded from default shared preferences under ApplicationHistory before the base
 * onCreate runs. It is updated and saved on each list click, and it is listed in the context menu,
 * where picking an entry starts the matching visible app.
 */
package com.brinetia.mobileclient.appmain;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.engine.AppInfo;
import app.engine.SearchHistory;
import app.util.Services;

import com.brinetia.mobileclient.screens.Prefs;

public class AppMainScreenDebug extends AppMainScreen {
	private SearchHistory history = null;

	private static final int historyMenuGroup = 32;
	private static final int menuItemPrefs = 16;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Items are matched by title text, so these strings must stay identical to the ones added
		// in onCreateContextMenu.
		if (item.getTitle().equals("Force Download App")) {
			startApplication(info.position, true);
			return true;
		} else if (item.getTitle().equals("Update App Versions")) {
			// The app list is refreshed, then this screen finishes and starts again so the list is
			// rebuilt; afterwards control falls through to the base handler.
			applications = Services.logger.refreshAppList(AppMain.appRepository, null, true);
			Intent i = new Intent(this, AppMainScreenDebug.class);
			finish();
			startActivity(i);
		} else if (item.getGroupId() == historyMenuGroup) {
			for (int i = 0; i < visibleApplications.size(); i++) {
				if (visibleApplications.get(i).getId().equals(item.getTitle())) {
					startApplication(i, false);
					return true;
				}
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		history = new SearchHistory(prefs.getString("ApplicationHistory", ""));
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, v.getId(), 0, "Force Download App");
		menu.add(0, v.getId(), 0, "Update App Versions");
		if(history != null) history.addToMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem mi = menu.add(0, menuItemPrefs, Menu.NONE, "Prefs");
		mi.setTitle("Prefs");
		return true;
	}

	@Override
	public void onItemClick(AdapterView list, View view, int selected, long id) {
		super.onItemClick(list, view, selected, id);
		AppInfo app = visibleApplications.get(selected);
		history.addEntry(app.getId());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("ApplicationHistory", history.toString());
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		edit.commit();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == menuItemPrefs) {
			Intent intent = new Intent(this, Prefs.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onStart() {
		super.onStart();
	}
}
