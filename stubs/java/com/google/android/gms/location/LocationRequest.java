// Stand-in for Google Play services' location request (Play services can't run here). Holds the
// request settings under the short setter names the wire engine calls: c = interval,
// b = fastest interval, e = priority.
package com.google.android.gms.location;

public class LocationRequest {
	long interval;
	long fastestInterval;
	int priority;
	float smallestDisplacement;

	public LocationRequest c(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest b(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest e(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}
}
