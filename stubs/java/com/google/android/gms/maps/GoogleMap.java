// Stand-in for the Google Maps Android API (play-services-maps ships only as an AAR, which this Maven
// class path can't use, and needs Play services).  No map is ever handed out by the stand-in MapView.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public abstract class GoogleMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public abstract void setMyLocationEnabled(boolean enabled);

	public abstract void setInfoWindowAdapter(InfoWindowAdapter adapter);

	public abstract void setOnInfoWindowClickListener(OnInfoWindowClickListener listener);

	public abstract void setOnMarkerClickListener(OnMarkerClickListener listener);

	public abstract void setOnCameraChangeListener(OnCameraChangeListener listener);

	public abstract Location getMyLocation();

	public abstract Marker addMarker(MarkerOptions options);

	public abstract void animateCamera(CameraUpdate update);

	public abstract void moveCamera(CameraUpdate update);

	public abstract void clear();

	public abstract UiSettings getUiSettings();

	public abstract Projection getProjection();

	public abstract void setMapType(int type);
}
