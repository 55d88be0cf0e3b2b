// Stand-in for the Google Maps Android API: play-services-maps gets its maps from Google Play
// services, which can't run here (the build does take AARs; that one would never get a map).
// The map view: getMapAsync hands its callback the map at once; the view draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();

	public MapView(Context context, GoogleMapOptions options) {
		super(context);
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(map);
	}

	public void onCreate(Bundle state) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
