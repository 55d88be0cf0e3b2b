package com.obsavio.android.datasources;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple class representing a header from an HTTP request.
 * It is essentially a Map, but with some convenience methods
 * (eg easy access to the "name" parameter) and support for
 * parcelling.
 *
 */
public class HttpHeader implements Parcelable
{

    public static final Parcelable.Creator<HttpHeader> CREATOR =
        // Builds the creator that reads headers back from a parcel.
        new Parcelable.Creator<HttpHeader>() {
            // Rebuilds the map from the parcel. Entries whose key or value is not a String are
            // dropped, so only string pairs survive a round trip.
            public HttpHeader createFromParcel(Parcel in) {
                HashMap<String, String> map = new HashMap<String, String>();
                Map<?, ?> unknownMap = in.readHashMap(null);
                for(Object key : unknownMap.keySet()) {
                    Object value = unknownMap.get(key);
                    if(key instanceof String && value instanceof String) {
                        map.put((String)key, (String)value);
                    }
                }
                return new HttpHeader(map);
            }

            public HttpHeader[] newArray(int size) {
                return new HttpHeader[size];
            }
        };
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }


    /**
     * The map contents.
     */
    private final Map<String, String> headers;

    /**
     * The value of the "name" header, read when this header is created.
     */
    private final String name;

    /**
     * Creates a new HttpHeader with the specified headers.  The given map
     * is used directly, not copied.
     *
     * @param headers the headers to initialize with
     */
    public HttpHeader(Map<String, String> headers) {
        // The caller's map is shared. Later changes to it show up through getHeader, and a null
        // map throws at the next line.
        this.headers = headers;
        // Read only once. A later putHeader("name", ...) does not change what getName returns.
        this.name = this.headers.get("name");
    }

    /**
     * Returns the value specified by key or null.
     *
     * @param key the key to look up
     * @return the value for key, or null
     */
    public String getHeader(String key) {
        return this.headers.get(key);
    }


    /**
     * Copies the headers from this HttpHeader into a new map.
     *
     * @return the copied header map
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map<String, String> copyHeaders() {

        Map<String, String> map = new HashMap<String, String>();
        for(String key : headers.keySet()) {
            map.put(key, headers.get(key));
        }
        return (Map<String, String>)(Map<String,?>)map;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a plain copy of the entries; createFromParcel reads them back with readHashMap.
        dest.writeMap(copyHeaders());

    }
    /**
     * Adds a header to the currently set headers.
     *
     * @param key the key for the value in the map
     * @param value the value
     */
    public void putHeader(String key, String value) {
        headers.put(key, value);
    }


    /**
     * Returns the 'name' parameter that should be used for this header.
     *
     * @return the name parameter
     */
    public String getName() {
        return this.name;
    }
}
