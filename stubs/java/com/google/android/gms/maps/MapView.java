// Stand-in for the Google Maps Android API (play-services-maps ships only as an AAR, which this Maven
// class path can't use, and needs Play services).  Without Play services the map never becomes
// ready: getMapAsync does not call back and the view stays empty.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	public MapView(Context context, GoogleMapOptions options) {
		super(context);
	}

	public void getMapAsync(OnMapReadyCallback callback) {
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
