// Stand-in for the Google Maps Android API: play-services-maps gets its maps from Google Play
// services, which can't run here (the build does take AARs; that one would never get a map).
// The map that MapView hands out: it keeps the markers and the camera that it is given and draws
// nothing.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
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

	private final List<Marker> markers = new ArrayList<>();
	private CameraUpdate camera;

	// Nothing is drawn, so there is no location layer, info window, tap or map type to show.
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
	}

	public void setMapType(int type) {
	}

	/** No location layer is shown, so the map knows no location. */
	public Location getMyLocation() {
		return null;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public void clear() {
		markers.clear();
	}

	public UiSettings getUiSettings() {
		return new UiSettings();
	}

	/**
	 * A map of no size shows just what the camera was pointed at: the bounds it was moved to, or
	 * its one point; nothing before the first camera move.
	 */
	public Projection getProjection() {
		LatLngBounds shown = camera == null ? null
				: camera.bounds != null ? camera.bounds : new LatLngBounds(camera.target, camera.target);
		return new Projection(new VisibleRegion(shown));
	}
}
