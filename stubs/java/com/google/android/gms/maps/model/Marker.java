// Stand-in for the Google Maps Android API (play-services-maps ships only as an AAR, which this Maven
// class path can't use, and needs Play services). 
package com.google.android.gms.maps.model;

public abstract class Marker {
	public abstract void showInfoWindow();

	public abstract void hideInfoWindow();

	public abstract String getTitle();

	public abstract String getSnippet();
}
