// Stand-in for Google Play services' location request (Play services can't run here). Holds the
// request settings that the wire engine sets through the library's setters.
package com.google.android.gms.location;

public class LocationRequest {
	long interval;
	long fastestInterval;
	int priority;
	float smallestDisplacement;

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}
}
