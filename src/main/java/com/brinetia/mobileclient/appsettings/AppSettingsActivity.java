/*
 * Shows the app's settings screen. onCreate swaps the action bar title for a custom title view.
 * onCreateOptionsMenu inflates the main menu, keeps it in a static field and puts
 * MainSettingsFragment into the content area. Tapping the "menusettings" entry there pushes
 * MenuItemsFragment, which lists one switch per menu item. Each switch is saved in the default
 * SharedPreferences under the item's id as a string, the same kind of key MenuFilter looks up. The
 * settings list appears only after the options menu has been created, because that is where the
 * first fragment is added.
 */
package com.brinetia.mobileclient.appsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.brinetia.mobileclient.honeywell.R;

public class AppSettingsActivity extends AppCompatActivity {
    /**
     * Static so the static nested MenuItemsFragment can read it. It stays null until
     * onCreateOptionsMenu has run, and is cleared again in onDestroy.
     */
    private static Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Home icon and title are both hidden so that only the custom view set below is shown in
        // the bar.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = getLayoutInflater();
        // Inflated without a parent; the full-size layout params are supplied when the view is set
        // as the custom view.
        View v = mInflater.inflate(R.layout.app_settings_title_bar, null);

        // set the custom view
        getSupportActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        ((Toolbar)v.getParent()).setContentInsetsAbsolute(0, 0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference so a destroyed activity's Menu is not reused;
        // MenuItemsFragment then inflates its own copy of the menu.
        optionsMenu = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Captured before inflating so MenuItemsFragment can read the same items later.
        optionsMenu=menu;
        // Inflate the menu to add items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, optionsMenu);

        // The fragment is placed here, after the menu exists, not in onCreate. Using replace means
        // a repeated call swaps the fragment instead of stacking a second one.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(android.R.id.content, new MainSettingsFragment());
        ft.commit();

        // Returning false keeps the menu from being displayed; its items are inflated only so they
        // can be read.
        return false;
    }

    public static class MainSettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener {

        Preference menuPreference=null;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.appsettings);

            // The appsettings XML must hold a preference keyed "menusettings"; if it does not,
            // findPreference returns null and the next line throws.
            menuPreference = findPreference("menusettings");
            menuPreference.setOnPreferenceClickListener(this);

        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only that key is handled here; returning false leaves any other preference to its
            // default click handling.
            if ("menusettings".equals(preference.getKey())) {
                FragmentManager fm = requireActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(android.R.id.content, new MenuItemsFragment());
                // Adding to the back stack lets Back return to the main settings list.
                ft.addToBackStack("settings");
                ft.commit();
                return true;
            }
            return false;
        }

    }

    /**
     * Builds its screen in code, not from XML, because the switches depend on whatever items the
     * options menu holds.
     */
    public static class MenuItemsFragment extends PreferenceFragmentCompat {
        private SharedPreferences spref=null;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Context context = requireActivity();
            // An empty screen is created and attached first; the switches are added to it in the
            // loop below.
            PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(context);
            setPreferenceScreen(preferenceScreen);

            TypedValue typedValue = new TypedValue();
            // Resolves the preferenceTheme attribute so switches made in code get the same look as
            // preferences inflated from XML.
            context.getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, typedValue.resourceId);
            // Uses the menu captured in onCreateOptionsMenu, or inflates the same menu resource
            // when it has not been captured yet.
            Menu menu=optionsMenu;
            if (menu == null) {
                // PopupMenu is used only to obtain an empty Menu instance; inflating main_menu
                // into it yields the same items the activity would show.
                menu = new PopupMenu(context, new View(context)).getMenu();
                requireActivity().getMenuInflater().inflate(R.menu.main_menu, menu);
            }
            int max = menu.size();
            spref = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());

            // one switch per options menu item, keyed by the item id
            for (int i = 0; i < max; i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem != null) {
                    // The key is the numeric item id as text, for example id 42 becomes the key
                    // "42", which is what MenuFilter looks up.
                    String id = String.valueOf(menuItem.getItemId());

                    SwitchPreferenceCompat menuPreference = new SwitchPreferenceCompat(themeWrapper);
                    menuPreference.setTitle(menuItem.getTitle());
                    menuPreference.setIcon(menuItem.getIcon());
                    menuPreference.setKey(id);
                    // A missing key reads as true, so menu items that were never toggled count as
                    // enabled.
                    menuPreference.setChecked(spref.getBoolean(id, true));
                    getPreferenceScreen().addPreference(menuPreference);
                }
            }
        }

    }

}
