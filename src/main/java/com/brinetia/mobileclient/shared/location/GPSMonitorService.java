package com.brinetia.mobileclient.shared.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.brinetia.mobileclient.appmain.AppMain;

/**
 * Keeps the session's GPS position (gpsLatitude/gpsLongitude) current while a user with a
 * location-polling security profile is logged on. Started at log-on, stopped at log-off.
 * pollSeconds is how often the location provider is asked.
 */
public class GPSMonitorService {
	private static LocationManager locationManager;
	private static LocationListener listener;

	@SuppressLint("MissingPermission")
	public static synchronized void startMonitoring(Context context, int pollSeconds, int reportSecondsValue) {
		stopMonitoring();
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		listener = new LocationListener() {
			public void onLocationChanged(Location location) {
				if (AppMain.appRepository != null) {
					AppMain.appRepository.gpsLatitude = location.getLatitude();
					AppMain.appRepository.gpsLongitude = location.getLongitude();
				}
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			public void onProviderEnabled(String provider) {
			}
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(pollSeconds, 1) * 1000L, 0,
					listener, Looper.getMainLooper());
		} catch (RuntimeException e) {
			// no GPS provider or no permission: nothing to monitor
			listener = null;
			locationManager = null;
		}
	}

	public static synchronized void stopMonitoring() {
		if (locationManager != null && listener != null)
			locationManager.removeUpdates(listener);
		locationManager = null;
		listener = null;
	}

	public static synchronized boolean isMonitoring() {
		return listener != null;
	}
}
