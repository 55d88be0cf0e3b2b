/*
 * Static helpers that convert between space-separated coordinate strings and Maps SDK LatLng and
 * LatLngBounds values. They also read the device's last known location and the visible map centre
 * as coordinate strings, and apply camera, map type and my-location settings to a GoogleMap. Most
 * helpers that use the map first pass it through requireMap, which turns a null map into a logged
 * message or a null result. Each coordinate is formatted by formatCoordinate with six decimals in
 * Locale.US.
 */
package com.obsavio.android.container.map;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.Locale;

public class MapUtil {
    /**
     * Maps wire names to the integers passed to GoogleMap.setMapType; "default" and "map" both
     * select 1.
     */
    public enum MapType {
        DEFAULT("default", 1),
        HYBRID("hybrid", 4),
        SATELLITE("satellite", 2), TERRAIN("terrain", 3), MAP("map", 1);

        private final String name;
        private final int typeValue;

        private MapType(String name, int typeValue) {
            this.name = name;
            this.typeValue = typeValue;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Exact, case-sensitive match on the lower-case name. Unknown names give null, and the
         * name must not be null.
         */
        public static MapType fromName(String name) {
            for (MapType type : MapType.values()) {
                if (name.equals(type.name))
                    return type;
            }
            return null;
        }
    }

    /**
     * Returns null for a null or empty string. It also returns null, after logging an error, for
     * anything other than exactly two space-separated numbers. For example, "10 20" gives
     * LatLng(10, 20), while "10,20" has one part and gives null.
     */
    public static LatLng parseLatLng(String locationString) {
        LatLng location = null;
        try {
            if (locationString != null && !locationString.isEmpty()) {
                // split the location into 2 coordinates
                String[] parts = locationString.split(" ");

                // Throwing here sends a wrong part count to the same catch as a bad number.
                if (parts.length != 2) {
                    throw new NumberFormatException();
                }
                Double latitude = Double.valueOf(parts[0]);
                Double longitude = Double.valueOf(parts[1]);

                location = new LatLng(latitude, longitude);
            }
        } catch (NumberFormatException nfe) {
            Logger2.error("MapUtil", "Invalid location string: " + locationString);
        }
        return location;
    }

    /**
     * Empty string when no last location is known, otherwise the longitude to six decimals.
     */
    public static String getCurrentLongitude() {
        String longitude = "";

        Location lastLocation = getCurrentLocation();

        if (lastLocation != null) {
            longitude = formatCoordinate(lastLocation.getLongitude());
        }
        return longitude;
    }

    /**
     * Expects four numbers in the order "swLat swLng neLat neLng". The builder gives the smallest
     * bounds that include both points. A wrong part count or a bad number logs a warning and
     * returns null.
     */
    public static LatLngBounds parseBounds(String regionString) {
        LatLngBounds.Builder bounds = null;
        try {
            String[] parts = regionString.split(" ");
            if (parts.length != 4) {
                throw new NumberFormatException();
            }

            LatLng southWest = new LatLng(Double.valueOf(parts[0]),
                    Double.valueOf(parts[1]));
            LatLng northEast = new LatLng(Double.valueOf(parts[2]),
                    Double.valueOf(parts[3]));

            bounds = LatLngBounds.builder();
            bounds.include(southWest);
            bounds.include(northEast);
        } catch (NumberFormatException nfe) {
            Logger2.warn("MapUtil", "Invalid region string: %s", regionString);
        }

        // bounds is still null only when parsing failed before the builder was created.
        return bounds == null ? null : bounds.build();
    }

    public static String getCurrentLatitude() {
        String latitude = "";

        Location lastLocation = getCurrentLocation();

        if (lastLocation != null) {
            latitude = formatCoordinate(lastLocation.getLatitude());
        }
        return latitude;
    }

    /**
     * Null when the map is null or its visible region has no bounds.
     */
    public static String getCenterLongitude(GoogleMap googleMap) {
        LatLng center = getCenter(googleMap);
        return center != null ? formatCoordinate(center.longitude) : null;
    }

    private static Location getCurrentLocation() {
        // Null when ApplicationContext holds no location; the value is logged either way.
        Location location = ApplicationContext.getInstance().getLastLocation();
        Logger2.debug("MapUtil", "Current location: %s",
                location == null ? "null" : location.toString());
        return location;
    }

    /**
     * Gives null when the map is null or the visible region has no bounds.
     */
    static LatLng getCenter(GoogleMap googleMap) {
        try {
            requireMap(googleMap);

            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            if (bounds == null) return null;

            // Midpoint of the visible corners, e.g. latitudes 10 and 0 give 5. Longitude wraps
            // when the region spans the 180-degree meridian.
            double newLatitude = (bounds.northeast.latitude + bounds.southwest.latitude) / 2.0;
            double newLongitude = (bounds.northeast.longitude + bounds.southwest.longitude) / 2.0;
            // Example: southwest 160 and northeast -170 average to -5, which is not above 0, so
            // 180 is added to give 175, halfway across the meridian.
            if (bounds.southwest.longitude > bounds.northeast.longitude)
                newLongitude += newLongitude > 0 ? -180.0 : 180.0;

            LatLng center = new LatLng(newLatitude, newLongitude);
            return center;
        } catch (MapNotReadyException mnre) {
            return null;
        }
    }

    public static String getCenterLatitude(GoogleMap googleMap) {
        LatLng center = getCenter(googleMap);
        return center != null ? formatCoordinate(center.latitude) : null;
    }

    /**
     * Locale.US forces a dot as decimal separator, e.g. 51.5 becomes "51.500000".
     */
    private static String formatCoordinate(double coordinate) {
        return String.format(Locale.US, "%.6f", coordinate);
    }

    private static void requireMap(GoogleMap googleMap)
            throws MapNotReadyException {
        if (googleMap == null) {
            throw new MapNotReadyException();
        }
    }

    /**
     * A null center does nothing. There is no requireMap check here, so the map must not be null.
     */
    public static void setCenter(GoogleMap googleMap, LatLng center) {
        if (center == null) {
            return;
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(center));
    }

    /**
     * Same "lat lng" layout that parseLatLng reads; a null value gives an empty string.
     */
    public static String formatLatLng(LatLng latLng) {
        return latLng != null ? formatCoordinate(latLng.latitude) + " "
                + formatCoordinate(latLng.longitude) : "";

    }

    /**
     * Output order is north latitude, west longitude, south latitude, east longitude, the top-left
     * then the bottom-right corner. This differs from the southwest-then-northeast order
     * parseBounds reads. Example: southwest (0, 10) and northeast (5, 20) give "5.000000 10.000000
     * 0.000000 20.000000".
     */
    public static String formatBounds(LatLngBounds bounds) {
        if (bounds == null) return null;

        StringBuilder result = new StringBuilder();
        String topleftLA = formatCoordinate(bounds.northeast.latitude);
        String topleftLO = formatCoordinate(bounds.southwest.longitude);
        String bottomrightLA = formatCoordinate(bounds.southwest.latitude);
        String bottomrightLO = formatCoordinate(bounds.northeast.longitude);
        result.append(String.format("%s %s %s %s", topleftLA, topleftLO, bottomrightLA,
                bottomrightLO));

        return result.toString();
    }

    public static void setRegion(GoogleMap googleMap, LatLngBounds bounds) {
        try {
            requireMap(googleMap);
            // Padding 0 fits the bounds to the map edges with no margin.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
        } catch (MapNotReadyException mnre) {
            Logger2.error("MapUtil", "Tried to set region before map was initialized.");
        }
    }

    public static void setShowUser(GoogleMap googleMap,
            Boolean showUserLocation) {
        try {
            requireMap(googleMap);
            // Unboxes the Boolean, so it must not be null.
            googleMap.setMyLocationEnabled(showUserLocation);
        } catch (MapNotReadyException mnre) {
            Logger2.warn("MapUtil",
                    "Tried to set the showuser property before the map was initialized.");
        }
    }

    public static void setMapType(GoogleMap googleMap, MapType type) {
        // A null type returns before the map check, so nothing is logged.
        if (type == null) return;
        try {
            requireMap(googleMap);
            googleMap.setMapType(type.typeValue);

        } catch (MapNotReadyException mnre) {
            Logger2.warn("MapUtil",
                    "Tried to set map type before map was initialized.");
        }
    }

    /**
     * Unknown names are ignored without a message; the map is checked here and again in the inner
     * call.
     */
    public static void setMapType(GoogleMap googleMap, String mapType) {
        try {
            requireMap(googleMap);

            MapType type = MapType.fromName(mapType);
            if (type != null) {
                setMapType(googleMap, type);
            }
        } catch (MapNotReadyException mnre) {
            Logger2.warn("MapUtil",
                    "Tried to set map type before map was initialized.");
        }
    }

}
