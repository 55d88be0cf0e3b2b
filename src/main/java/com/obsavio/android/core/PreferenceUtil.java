package com.obsavio.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsavio.android.WireFragment;

import java.util.HashMap;
import java.util.Map;

public class PreferenceUtil {
    public static String getPreference(String qualifier, String key) {
        // getPreferences uses a file private to the current activity, so other activities don't
        // share these values.
        SharedPreferences settings = WireFragment.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        return settings.getString(preferenceKey(qualifier, key), null);
    }

    private static String preferenceKey(String qualifier, String key) {
        // Example: "user" and "name" give "user-name". "a-b","c" and "a","b-c" map to the same
        // key.
        return String.format("%s-%s", qualifier, key);
    }

    public static void putPreference(String qualifier, String key, String value) {
        SharedPreferences settings = WireFragment.getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(preferenceKey(qualifier, key), value);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public static Map<String, String> getAllPreferences(String qualifier) {
        // Returns every entry with its stored key, each value converted by toString.
        Map<String, ?> prefs = WireFragment.getCurrentActivity().getPreferences(Context.MODE_PRIVATE).getAll();

        Map<String, String> map = new HashMap<>();
        for (String k : prefs.keySet()) {
            map.put(k, prefs.get(k).toString());
        }

        return map;
    }
}
