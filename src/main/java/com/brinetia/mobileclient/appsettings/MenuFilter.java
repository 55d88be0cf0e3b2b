/*
 * Applies the choices from the settings switches. It removes from a menu each item whose id key is
 * stored as false, and reports whether the comm item is enabled; a missing key counts as enabled
 * in both cases.
 */
package com.brinetia.mobileclient.appsettings;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import com.brinetia.mobileclient.honeywell.R;

import java.util.ArrayList;

public class MenuFilter {
    public static void removeDisabledItems(Menu menu, SharedPreferences spref) {
        if (menu == null) return;
        // Ids are collected first and removed afterwards, because removing items inside the index
        // loop would shift positions and shrink the size read before the loop.
        ArrayList<Integer> idsToRemove = new ArrayList<>();
        int max = menu.size();
        for (int i = 0; i < max; i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem != null) {
                if (!spref.getBoolean(String.valueOf(menuItem.getItemId()), true)) idsToRemove.add(menuItem.getItemId());
            }
        }
        for (Integer id : idsToRemove) menu.removeItem(id);
    }

    public static boolean isCommEnabled(SharedPreferences spref) {
        // A null preferences object is treated like a missing key: enabled.
        if (spref != null) return spref.getBoolean(String.valueOf(R.id.menu_setcomm), true);
        return true;
    }
}
