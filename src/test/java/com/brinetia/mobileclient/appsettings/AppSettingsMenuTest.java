/*
 * Checks that the app settings screen writes one switch per menu item into SharedPreferences, and
 * that MenuFilter reads those values back. The test opens the menu settings page through its
 * preference's click listener, turns off the switches for log-off and comm settings, and inflates
 * the real main menu. It then filters that menu with the same SharedPreferences and checks that
 * exactly those two items are gone and that communication reads as off.
 */
package com.brinetia.mobileclient.appsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.brinetia.mobileclient.honeywell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Job 3: the app settings screen offers one switch per menu item; a switch turned off there makes
 * MenuFilter leave that item out of the menu and, for comm settings, turns communication off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsMenuTest {

    @Test
    public void switchTurnedOffHidesItsMenuItem() {
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // The options menu is created by hand with a RoboMenu, and the looper is idled so that the
        // first fragment is in place.
        settings.onCreateOptionsMenu(new RoboMenu(settings));
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceFragmentCompat main = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        Preference menuSettings = main.findPreference("menusettings");
        // The listener is called directly instead of clicking a view. It replaces the fragment in
        // android.R.id.content, so the fragment is looked up again after the idle.
        menuSettings.getOnPreferenceClickListener().onPreferenceClick(menuSettings);
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceFragmentCompat items = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Each switch's key is the menu item's resource id written as a decimal string, which is
        // also what MenuFilter looks up.
        SwitchPreferenceCompat logoff = items.findPreference(String.valueOf(R.id.menu_logoff));
        SwitchPreferenceCompat comm = items.findPreference(String.valueOf(R.id.menu_setcomm));
        assertNotNull(logoff);
        // A switch starts checked, so a menu item is shown until its switch is turned off.
        assertTrue(logoff.isChecked());
        logoff.performClick();
        comm.performClick();

        SharedPreferences prefs = logoff.getSharedPreferences();
        // The default of true means that a false result proves false was actually stored.
        assertFalse(prefs.getBoolean(String.valueOf(R.id.menu_logoff), true));
        Menu menu = new RoboMenu(settings);
        settings.getMenuInflater().inflate(R.menu.main_menu, menu);
        int before = menu.size();
        // Filtering the menu inflated from R.menu.main_menu removes items in place.
        MenuFilter.removeDisabledItems(menu, prefs);
        assertNull(menu.findItem(R.id.menu_logoff));
        assertNull(menu.findItem(R.id.menu_setcomm));
        // Exactly two items go, so no other switch was touched.
        assertEquals(before - 2, menu.size());
        assertFalse(MenuFilter.isCommEnabled(prefs));
    }
}
