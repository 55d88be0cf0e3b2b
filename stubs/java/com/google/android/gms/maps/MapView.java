// Stand-in for the Google Maps Android API: play-services-maps gets its maps from Google Play
// services, which can't run here (the build does take AARs; that one would never get a map).
// The map view: like the real one it has no map before onCreate; then it hands the map to the
// callbacks getMapAsync was given, posted to the main looper. The view draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> waiting = new ArrayList<>();
	private GoogleMap map;

	public MapView(Context context, GoogleMapOptions options) {
		super(context);
	}

	// Synchronized with onCreate: callers run them on different threads.
	public synchronized void getMapAsync(OnMapReadyCallback callback) {
		if (map == null)
			waiting.add(callback);
		else
			deliver(callback);
	}

	public synchronized void onCreate(Bundle state) {
		map = new GoogleMap();
		for (OnMapReadyCallback callback : waiting)
			deliver(callback);
		waiting.clear();
	}

	private void deliver(final OnMapReadyCallback callback) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
