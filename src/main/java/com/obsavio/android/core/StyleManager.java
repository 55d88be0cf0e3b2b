/*
 * Keeps style attribute maps, keyed by each map's name attribute, and answers lookups on them.
 * This includes following the chain of style attributes from one style to its base. The whole
 * table can be written to a Parcel as a Bundle of per-style Bundles and read back through CREATOR.
 */
package com.obsavio.android.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stores text styles by name.
 * This is basic key-value storage for style attributes.
 */

public class StyleManager implements Parcelable {

    private final Map<String, Map<String, String>> styles;

    public static final Creator<StyleManager> CREATOR =
        new Creator<StyleManager>() {
            @Override
            public StyleManager createFromParcel(Parcel source) {
                return new StyleManager(source);
            }

            @Override
            public StyleManager[] newArray(int size) {
                return new StyleManager[size];
            }
        };

    public StyleManager() {
        styles = new HashMap<String, Map<String, String>>();
    }

    /**
     * The caller's map is stored as given, so later changes to it show in lookups. Adding a name
     * that already exists replaces the earlier style.
     */
    public void addStyle(Map<String, String> atts) throws WireParseException {
        String name = atts.get("name");
        if (name == null)
            throw new WireParseException("The 'name' attribute is required for styles.");

        styles.put(name, atts);
    }

    /**
     * True when the style is baseStyle or names it, through its own "style" attribute, as an
     * ancestor.
     */
    public boolean inheritsFrom(String style, String baseStyle) {
        // Each step moves to the style named by the current style's style attribute. The walk
        // stops at a missing style or after 32 steps, so a cycle ends in false. Example: with A
        // style=B and B style=C, inheritsFrom(A, C) checks A, then B, then C, and returns true.
        for (int depth = 0; style != null && depth < 32; depth++) {
            if (style.equals(baseStyle))
                return true;
            style = getAttribute(style, "style");
        }
        return false;
    }

    /**
     * Checks whether the key is present, so a key mapped to null still counts; getAttribute
     * returns null in both cases.
     */
    public boolean hasAttribute(String style, String attr) {
        Map<String, String> map = styles.get(style);
        if (map == null) return false;
        return map.containsKey(attr);
    }

    public String getAttribute(String style, String attr) {
        Map<String, String> map = styles.get(style);
        if (map == null) return null;
        return map.get(attr);
    }

    /**
     * Reads back the Bundle written by writeToParcel: each outer key is a style name, and its
     * inner Bundle holds that style's attribute strings.
     */
    private StyleManager(Parcel in) {
        styles = new HashMap<String, Map<String, String>>();
        Bundle b = in.readBundle();
        for (String key : b.keySet()) {
            Bundle inner = b.getBundle(key);
            Map<String, String> map = new HashMap<String, String>();
            for (String k : inner.keySet()) {
                map.put(k, inner.getString(k));
            }
            styles.put(key, map);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        Iterator<String> outerKeys = styles.keySet().iterator();
        while (outerKeys.hasNext()) {
            String key = outerKeys.next();
            Bundle inner = new Bundle();
            Map<String, String> map = styles.get(key);
            for (String k : map.keySet()) {
                inner.putString(k, map.get(k));
            }
            b.putBundle(key, inner);
        }
        dest.writeBundle(b);
    }
}
