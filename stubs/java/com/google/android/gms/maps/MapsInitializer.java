// Stand-in for the Google Maps Android API (play-services-maps ships only as an AAR, which this Maven
// class path can't use, and needs Play services).  Initialising always fails: Play services are missing.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public class MapsInitializer {
	public static int initialize(Context context) throws GooglePlayServicesNotAvailableException {
		throw new GooglePlayServicesNotAvailableException(1);
	}
}
