package com.obsavio.android.datasources.query;

import android.net.Uri;

import com.obsavio.android.util.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters from a debug host query
 */
public class QueryParameters {

    /** All query parameters.  Once initialized, it should never be modified */
    private final Map<String, String> parameters;

    /** Default values for specific parameters */
    private final Map<String, String> defaults;

    /**
     * Create a new instance
     */
    public QueryParameters(String params) {
        // Defaults start empty and are only consulted for keys the query string lacks.
        this.parameters = parse(params);
        this.defaults = new HashMap<String, String>();
    }

    /**
     * Parses the parameters passed in to the query host
     */
    private Map<String, String> parse(String params) {
        Map<String, String> parsed = new HashMap<String, String>();

        // we use Uri to handle all of the details of parsing the request, anything you can do in the
        // query string (apart from fancy encoding) can be done here.  Only problem is that Uris can't
        // be built without a host, so the host here just has to be something valid (not necessarily a
        // real URL)
        Uri baseUri = Uri.parse("http://debug.example/");
        // encodedQuery treats params as already percent-encoded, and getQueryParameter decodes
        // each value, so "name=a%20b" gives "a b".
        Uri query = baseUri.buildUpon().encodedQuery(params).build();

        for (String param : query.getQueryParameterNames()) {
            // A key given more than once keeps only its first value, because getQueryParameter
            // returns the first occurrence.
            parsed.put(param, query.getQueryParameter(param));
        }

        return parsed;
    }

    /**
     * Sets the default value
     */
    public void setDefault(String key, String value) {
        // A second call with the same key replaces the earlier default. A value in the query still
        // takes precedence.
        defaults.put(key, value);
    }

    /**
     * Gets a parameter as a string
     *
     * @param key       The parameter key
     * @return The parameter value, or null if it's not available
     */
    public String getString(String key) {
        if (parameters.containsKey(key)) {
            return parameters.get(key);
        } else if (defaults.containsKey(key)) {
            return defaults.get(key);
        } else {
            return null;
        }
    }

    /**
     * Gets a wildcard matcher
     */
    public WildcardMatcher getMatcher(String key) {
        // A key with neither a query value nor a default matches everything.
        if (parameters.containsKey(key)) {
            return new WildcardMatcher(getString(key));
        } else if (defaults.containsKey(key)) {
            return new WildcardMatcher(getString(key));
        } else {
            return WildcardMatcher.ANY;
        }
    }

    /**
     * Gets a parameter as a long
     *
     * @param key   The parameter key
     * @return The parameter value, or 0 if it's not available, or if it's not a valid long value
     */
    public long getLong(String key) {
        // A malformed query value falls back to the default, and a malformed or missing default
        // gives 0. For example, "since=abc" with no default yields 0.
        if (parameters.containsKey(key)) {
            try {
                return Long.valueOf(getString(key));
            } catch (NumberFormatException ex) {
                Logger2.warn("DebugQueryParameters", "Invalid query parameter for parameter %s", key);
                // fall through
            }
        }

        if (defaults.containsKey(key)) {
            try {
                return Long.valueOf(defaults.get(key));
            } catch (NumberFormatException ex) {
                Logger2.warn("DebugQueryParameters", "Invalid default parameter for parameter %s", key);
                // fall through
            }
        }

        return 0L;
    }

    /**
     * A simple wildcard matcher for native debug filters
     */
    public static class WildcardMatcher {

        /** Any */
        public static final WildcardMatcher ANY = new WildcardMatcher("*");

        private final String pattern;

        /**
         * Tests to see if this matcher matches a value
         *
         * @param value The value to test
         * @return True if @value matches the supplied pattern, or true if @value is null
         */
        public boolean matches(String value) {
            // A null value always matches, so entries with a null tag or message are never
            // filtered out.
            if (value == null) {
                return true;
            }

            // "?" is replaced before "*" so that the "?" inside ".*?" is not rewritten. The match
            // covers the whole value, so "a*" matches "abc" but "b*" does not. "?" stands for zero
            // or one character, so "a?c" also matches "ac".
            String regex = pattern.replace("?", ".?").replace("*", ".*?");
            return value.matches(regex);
        }

        private WildcardMatcher(String pattern) {
            this.pattern = pattern;
        }
    }
}
