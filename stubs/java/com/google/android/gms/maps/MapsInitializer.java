// Stand-in for the Google Maps Android API (play-services-maps ships only as an AAR, which this Maven
// class path can't use, and needs Play services).  Initialising succeeds (the maps library is
// there); the map itself never becomes ready (see MapView).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public class MapsInitializer {
	public static int initialize(Context context) throws GooglePlayServicesNotAvailableException {
		return 0;
	}
}
