// Stand-in for the Google Maps Android API (play-services-maps ships only as an AAR, which this Maven
// class path can't use, and needs Play services). 
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public abstract class Projection {
	public abstract VisibleRegion getVisibleRegion();
}
