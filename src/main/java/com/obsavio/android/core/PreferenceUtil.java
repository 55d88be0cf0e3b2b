/*
 * Stores and reads string preferences in the current activity's private SharedPreferences,
 * namespacing each key with a qualifier.
 */
package com.obsavio.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsavio.android.WireFragment;

import java.util.HashMap;
import java.util.Map;

public class PreferenceUtil {
    public static String getPreference(String qualifier, String key) {
        SharedPreferences settings = WireFragment.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        // Returns null when no value is stored under the combined key.
        return settings.getString(preferenceKey(qualifier, key), null);
    }

    private static String preferenceKey(String qualifier, String key) {
        // For example, qualifier "user" and key "name" give "user-name"; an empty key gives the
        // prefix "user-" that getAllPreferences matches on.
        return String.format("%s-%s", qualifier, key);
    }

    public static void putPreference(String qualifier, String key, String value) {
        SharedPreferences settings = WireFragment.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(preferenceKey(qualifier, key), value);
        // commit writes synchronously, and its boolean result is not checked.
        editor.commit();
    }

    public static Map<String, String> getAllPreferences(String qualifier) {
        // Returns the entries of this qualifier, keyed without the qualifier prefix, each value
        // converted by toString.
        Map<String, ?> prefs = WireFragment.getCurrentActivity().getPreferences(Context.MODE_PRIVATE).getAll();
        String prefix = preferenceKey(qualifier, "");

        Map<String, String> map = new HashMap<>();
        for (String k : prefs.keySet()) {
            // Matching is by string prefix only. An entry stored with qualifier "a-b" and key "c"
            // is "a-b-c", which also starts with "a-", so it shows up under qualifier "a" with key
            // "b-c".
            if (k.startsWith(prefix)) {
                map.put(k.substring(prefix.length()), prefs.get(k).toString());
            }
        }

        return map;
    }
}
