/*
 * Logs on against a HostServer, then checks the app configuration screens. AppConfigActivity's
 * list must have one row more than the app list. A DSITextPreference opened as a fragment must
 * show its model's value and store edits in the default SharedPreferences under its key. The
 * second test writes two ConfigValues rows straight into the config database and checks that
 * AppConfigDataSource returns the row for the override user. Each test starts its own host and
 * stops it in finally.
 */
package com.brinetia.mobileclient.ui.appconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.ScreensTestSupport;
import com.brinetia.mobileclient.ui.appconfig.activity.AppConfigActivity;
import com.brinetia.mobileclient.ui.appconfig.models.TextSetting;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSITextPreference;
import com.brinetia.mobileclient.ui.appconfig.storage.AppConfigDataSource;
import com.brinetia.mobileclient.ui.appconfig.storage.ConfigDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.HostServer;

/**
 * Job 6: app configuration lists the user's apps; a text setting's editor (a BaseConfigFragment)
 * shows its value and stores the value typed under the setting's key.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigSettingTest {

    @Test
    public void textSettingTypedIsStoredUnderItsKey() throws Exception {
        HostServer host = ScreensTestSupport.startHost();
        try {
            ScreensTestSupport.logOn(host, "jdoe", "secret");
            // Built without the log-on intent. The wait for rows in the apps list gives the count
            // that the config list is compared with.
            AppMainScreen list = Robolectric.buildActivity(AppMainScreen.class).setup().get();
            ScreensTestSupport.idleUntil(() -> list.findViewById(R.id.apps) != null
                    && ((ListView) list.findViewById(R.id.apps)).getAdapter().getCount() > 0);
            int apps = ((ListView) list.findViewById(R.id.apps)).getAdapter().getCount();

            AppConfigActivity config = Robolectric.buildActivity(AppConfigActivity.class,
                    new Intent(list, AppConfigActivity.class)).setup().get();
            // The config list must hold exactly one row more than the apps list.
            assertEquals(apps + 1, config.getListView().getAdapter().getCount());

            // The preference is set up by hand: a model with value "Hello" is synced in, then the
            // key is set to Display_7, the same key the final assertion reads.
            DSITextPreference pref = new DSITextPreference(config);
            pref.setModel(new TextSetting("7", "Greeting", "Display", "Hello"));
            pref.syncFromModel();
            pref.setDisplayText("Greeting");
            pref.setKey("Display_7");
            config.onPreferenceStartFragment(null, pref);
            // Opening the fragment posts to the main looper, so the looper is idled before the
            // field is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            EditText field = config.findViewById(R.id.clearable_edit);
            assertEquals("Hello", field.getText().toString());
            // setText alone must store the value; nothing confirms the edit before the preference
            // is read.
            field.setText("Good day");

            assertEquals("Good day", PreferenceManager.getDefaultSharedPreferences(config).getString("Display_7", null));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aUsersOverrideRowGivesTheSettingItsValue() throws Exception {
        HostServer host = ScreensTestSupport.startHost();
        try {
            ScreensTestSupport.logOn(host, "jdoe", "secret");
            SQLiteDatabase db = new ConfigDatabaseHelper(AppMain.context).getWritableDatabase();
            String insert = "INSERT INTO ConfigValues (ConfigID, AppID, UserID, Environment, OrgUnit, OverrideUser, Value) VALUES (?,?,?,?,?,?,?)";
            // Two rows for config 7 of APP1 that differ only in OverrideUser, with values stored
            // quoted. The lookup for jdoe must return the unquoted override "Good day" rather than
            // the blank-user "Hello".
            db.execSQL(insert, new Object[] {"7", "APP1", "", "", "", "", "\"Hello\""});
            db.execSQL(insert, new Object[] {"7", "APP1", "", "", "", "jdoe", "\"Good day\""});
            db.close();

            assertEquals("Good day", new AppConfigDataSource().getConfigValue(AppMain.appRepository, "APP1", "", "7", "jdoe", ""));
        } finally {
            host.stop();
        }
    }
}
