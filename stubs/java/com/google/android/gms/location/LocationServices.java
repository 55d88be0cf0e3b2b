// Stand-in for Google Play services' fused location API (Play services can't run here). A client
// never connects here, so there are no updates and no last location.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		}

		public Location getLastLocation(GoogleApiClient client) {
			return null;
		}
	}
}
