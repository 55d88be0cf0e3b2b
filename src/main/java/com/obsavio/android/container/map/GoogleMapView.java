/*
 * Wraps a Google Maps MapView as a container element. It requests the map asynchronously, and once
 * both the map and the layout exist, setUpMap applies the map type, user location, listeners and
 * data-source markers. Child nodes collected through addNode act as templates: addListItems
 * expands each one against every data source row on a background thread, and addAnnotation places
 * markers on the UI thread. Each marker is recorded in annotationMarkers, which marker clicks,
 * info windows and autofit use to find its annotation. Properties registered in applyAttributes
 * expose the camera center, visible region, GPS position and map type, and lifecycle calls are
 * passed on to the MapView, with mapCreated and mapResumed guarding against repeats.
 */
package com.obsavio.android.container.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.ContainerLifecycle;
import com.obsavio.android.container.NodeCollector;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.ConditionEvaluator;
import com.obsavio.android.core.NodeUtil;
import com.obsavio.android.core.RuntimeManager;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.properties.BooleanProperty;
import com.obsavio.android.properties.ListValidatedProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The container is its own info-window adapter, marker-click, camera-change and location listener,
 * and map-ready callback, so all map events come back into this one object.
 */
public class GoogleMapView extends Container implements NodeCollector, ContainerLifecycle,
		GoogleMap.InfoWindowAdapter, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, LocationListener, OnMapReadyCallback {
	private MapView mapView;
	private String onChangeAction;
	private GoogleMap googleMap;
	private DataSource dataSet;
	private boolean mapCreated;
	private boolean mapResumed;
	/**
	 * Set only by the camera-change callback onCameraChange. Until that has run, reading
	 * "latitude" or "longitude" hits the catch in getAttributeValue and yields "".
	 */
	private CameraPosition cameraPosition;
	/**
	 * Maps each marker placed by addAnnotation to its annotation. applyAttributes and addListItems
	 * each swap in a new empty map, so markers recorded before a swap are no longer found by
	 * onMarkerClick or getInfoContents.
	 */
	private Map<Marker, MapAnnotation> annotationMarkers;
	/**
	 * Template nodes gathered by addNode; addListItems builds one item per template for every data
	 * source row.
	 */
	List<WireNode> childNodes;

	/*
	 * Attribute Name Property Name
	 * gpslocation gpslocation
	 * gpslatitude gpslatitude
	 * gpslongitude gpslongitude
	 * latitude latitude
	 * location location
	 * longitude longitude
	 */

	public GoogleMapView(Context context) {
		super(context);
		childNodes = new ArrayList<>();
		// The view is built from WireFragment.currentActivity, not from the context passed to the
		// constructor.
		mapView = new MapView(WireFragment.currentActivity,	new GoogleMapOptions());

		// getMapAsync is posted to the UI thread, and onMapReady later receives the map and stores
		// it in googleMap.
		WireFragment.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mapView.getMapAsync(GoogleMapView.this);
			}
		});
	}

	/**
	 * Called from both applyLayout and onMapReady. It does nothing while googleMap is null, so
	 * whichever of the two runs last does the setup.
	 */
	private void setUpMap() {
		if (googleMap != null) {
			// Set up map view actions.
			MapUtil.setMapType(googleMap, propertyManager.getString("type"));

			boolean showUser = propertyManager.getBoolean("showuser");
			// When showuser is false, nothing here turns the location layer off; it is only
			// switched on.
			if (showUser) {
				try {
					googleMap.setMyLocationEnabled(showUser);
					// Registers this object for location updates, so onLocationChanged begins
					// receiving fixes; onPause stops them.
					ApplicationContext.getInstance().startLocationUpdates(this);
				} catch (SecurityException e) {
					Logger2.error("GoogleMap", "Error accessing user location  " +  e.getMessage(), e);
				}
			}

			// Set up map callbacks.

			googleMap.setInfoWindowAdapter(this);
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override public void onInfoWindowClick(Marker marker) {
					annotationMarkers.get(marker).runClickUpAction();
				}
			});

			googleMap.setOnMarkerClickListener(this);
			// The camera listener is only registered when an onchange action exists, so without
			// one cameraPosition stays null and the latitude and longitude attributes read as "".
			if (onChangeAction != null) {
				googleMap.setOnCameraChangeListener(this);
			}

			// Add list items.
			if (dataSet != null) {
				// addListItems replaces annotationMarkers before building, so earlier marker
				// lookups are dropped.
				addListItems(dataSet);
			}
		}
	}

	/**
	 * Reads the map's own location on the UI thread and blocks until it arrives. If the calling
	 * thread is already the UI thread, runOnUiThread runs the task at once, so get does not
	 * deadlock. Any failure, including interruption, falls back to the application's last known
	 * location. The result can be null, which callers check.
	 */
	private Location getMapLocation() {
		try {
			FutureTask<Location> task = new FutureTask<Location>(new Callable<Location>() {
				@Override
				public Location call() {
					return googleMap.getMyLocation();
				}
			});
			WireFragment.getCurrentActivity().runOnUiThread(task);
			return task.get();
		} catch (Exception e) {
			Logger2.error("GoogleMap", e, "Error in getting  current location from Google Map");
			return ApplicationContext.getInstance().getLastLocation();
		}
	}

	/**
	 * Fits the camera to a box around every tracked annotation, padded by 2.5% of its span on each
	 * side. For example, latitudes 10 and 20 give an offset of 0.25, so the box spans 9.75 to
	 * 20.25. With no annotations, the starting values leave the minimum (90) above the maximum
	 * (-90), and the method returns without moving the camera. A single annotation gives a
	 * zero-size box.
	 */
	public void fitToAnnotations() {
		Double minLatitude = 90D;
		Double maxLatitude = -90D;
		Double minLongitude = 180D;
		Double maxLongitude = -180D;

		for (MapAnnotation anno : annotationMarkers.values()) {
			maxLatitude = Math.max(maxLatitude, anno.getLocation().latitude);
			minLatitude = Math.min(minLatitude, anno.getLocation().latitude);
			maxLongitude = Math.max(maxLongitude, anno.getLocation().longitude);
			minLongitude = Math.min(minLongitude, anno.getLocation().longitude);
		}

		if (minLatitude > maxLatitude || minLongitude > maxLongitude) {
			return;
		}

		double latOffset = (maxLatitude - minLatitude) * 0.025D;
		double longOffset = (maxLongitude - minLongitude) * 0.025D;

		maxLatitude = maxLatitude + latOffset;
		minLatitude = minLatitude - latOffset;
		maxLongitude = maxLongitude + longOffset;
		minLongitude = minLongitude - longOffset;

		LatLng southwest = new LatLng(minLatitude, minLongitude);
		LatLng northeast = new LatLng(maxLatitude, maxLongitude);
		LatLngBounds bounds = new LatLngBounds(southwest, northeast);

		MapUtil.setRegion(googleMap, bounds);
	}

	@Override
	public void applyLayout() {
		// MapsInitializer must succeed before the map view is used; if Play Services are
		// unavailable, nothing else is set up and the layout is not marked built.
		super.applyLayout();

		try {
			MapsInitializer.initialize(WireFragment.getCurrentActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			Logger2.error("GoogleMap", e, "Couldn't reach Google Play Services.");
			return;
		}

		if (!mapCreated) {
			// An empty Bundle is passed because no saved state is available here; mapCreated keeps
			// this from repeating after onCreate has already run.
			mapView.onCreate(new Bundle());
			mapCreated = true;
		}
		if (!mapResumed) {
			mapView.onResume();
			mapResumed = true;
		}
		if (mapView != null) {
			// Removing before adding keeps the map view attached exactly once, even when
			// applyLayout runs again. Removing a view that is not a child does nothing.
			removeView(mapView);
			addView(mapView);
		} else {
			Logger2.warn("GoogleMap", "Had a null mapview.  This probably isn't right.");
			return;
		}
		// Need to check for google services again
		try {
			((WireFragment)WireFragment.getInstance()).checkGooglePlayServices();
		} catch (Exception e) {
			Logger2.error("GoogleMap", e, e.getMessage());
			return;
		}

		// Set up data source and return if there's problem.
		dataSet = getRootView().findDataSource(getDataSource());
		// An empty or missing data source name is allowed and only skips the list items. A
		// non-empty name that cannot be found stops here, before setUpMap and before the layout is
		// marked built.
		if ((getDataSource() != null && !getDataSource().isEmpty()) && dataSet == null) {
			Logger2.warn("GoogleMap", "Invalid datasource name: ", getDataSource());
			return;
		}

		// Runs the map setup, which does nothing if onMapReady has not yet delivered the map.
		setUpMap();
		mapView.setLayoutParams(new WireLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		setLayoutBuilt(true);

	}

	/**
	 * Each update adds another marker and recenters the camera. These markers are not in
	 * annotationMarkers, so clicks on them go unhandled by onMarkerClick.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		notifyUserActivity();
		double currentLatitude = loc.getLatitude();
		double currentLongitude = loc.getLongitude();
		LatLng latLng = new LatLng(currentLatitude, currentLongitude);
		MarkerOptions options = new MarkerOptions().position(latLng);
		googleMap.addMarker(options);
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
	}

	@Override
	public void onPause() {
		// mapResumed is cleared so the next applyLayout resumes the view again. Location updates
		// are only stopped when the map view exists.
		if (mapView != null) {
			try {
				mapView.onPause();
				mapResumed = false;
			} catch (NullPointerException npe) {
				Logger2.warn("GoogleMap", "Maps tried to crash us again on pause.");
			}
			ApplicationContext.getInstance().stopLocationUpdates();
		}
	}

	@Override
	public void refreshLayout() {
		if (mapView != null) {
			mapView.invalidate();
		}

		if (googleMap != null) {
			googleMap.clear();
		}
		ApplicationContext.getInstance().getWire().queueLayout(this);
	}

	@Override
	public void setEnabled(boolean enabled){
		if (mapView != null) {
			mapView.setEnabled(enabled);
			setControlsEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		notifyUserActivity();
		// The position is stored before the action runs, so an onchange action that reads latitude
		// or longitude sees the new center. Action errors are logged and not rethrown to the map.
		cameraPosition = position;
		try{
			getRootView().getActionManager().runAction(onChangeAction,
					GoogleMapView.this, getVariables());
		} catch(Exception e) {
			Logger2.error("GoogleMap", "Error running 'onchange' action (" + onChangeAction + "): " + e.getMessage(), e);
		}
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		notifyUserActivity();
		final MapAnnotation mapAnno = annotationMarkers.get(marker);
		if (mapAnno == null) {
			return false;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				marker.showInfoWindow();
			}
		};
		mapAnno.buildAccessoryView(r);

		if (mapAnno.getAttributeManager().hasAttribute("onselect")) {
			String action = mapAnno.getAttributeManager().getString("onselect", mapAnno);
			try {
				mapAnno.getRootView().getActionManager().runAction(action, this,
					mapAnno.getVariables());
			} catch (Exception e) {
				Logger2.error("GoogleMap", e, "Error encountered while running ONSELECT action for annotation %s.", mapAnno.toString());
			}
		}
		mapAnno.setSelected(true);
		return true;
	}

	@Override
	public void onResume() {
		if(mapView != null){
			try{
				mapView.onResume();
				mapResumed = true;
			} catch(NullPointerException npe) {
				Logger2.warn("GoogleMap", "Maps tried to crash us again on resume.");
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mapView != null) {
			try{
				mapView.onDestroy();
			} catch(NullPointerException npe) {
				Logger2.warn("GoogleMap", "Maps tried to crash us on destroy.");
			}
		}
	}

	@Override
	public void applyAttributes(Map<String, String> tagAttributes) {
	}

	/**
	 * Shows an annotation's accessory view on top of the map.
	 */
	void addAccessoryView(View accessoryView) {
		mapView.addView(accessoryView);
	}

	@Override
	public void applyAttributes() {
		super.applyAttributes();
		annotationMarkers = new HashMap<Marker, MapAnnotation>();

		propertyManager.addProperty(new StringProperty("gpslocation", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				// Joins the current latitude and longitude with one space, for example "12.5
				// -3.25".
				return MapUtil.getCurrentLatitude() + " " + MapUtil.getCurrentLongitude();
			}
		});
		propertyManager.addProperty(new StringProperty("gpslatitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() { return MapUtil.getCurrentLatitude(); }
		});
		propertyManager.addProperty(new StringProperty("gpslongitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() { return MapUtil.getCurrentLongitude(); }
		});
		propertyManager.addProperty(new StringProperty("latitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() { return MapUtil.getCenterLatitude(googleMap); }
		});
		// The setter moves the camera before storing the value, and the getter always reads the
		// live center instead of the stored value.
		propertyManager.addProperty(new LocationProperty("location", Property.Access.ReadWrite) {
			@Override
			public void setValue(LatLng coord) {
				MapUtil.setCenter(googleMap, coord);
				super.setValue(coord);
			}

			@Override
			public LatLng getValue() {
				return MapUtil.getCenter(googleMap);
			}
		});

		onChangeAction = getAttributeManager().getString("onchange", this);

		propertyManager.addProperty(new StringProperty("longitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() { return MapUtil.getCenterLongitude(googleMap); }
		});

		// Accepts only MapType values, defaulting to DEFAULT; setting a value also applies it to
		// the map at once.
		propertyManager.addProperty(new ListValidatedProperty<MapUtil.MapType>("type", Property.Access.ReadWrite, MapUtil.MapType.DEFAULT, MapUtil.MapType.values()) {
			@Override
			public void setValue(MapUtil.MapType object) {
				MapUtil.setMapType(googleMap, object);
				super.setValue(object);
			}
		});

		propertyManager.addProperty(new BooleanProperty("showuser", Property.Access.ReadWrite, false) {
			@Override
			public void setValue(Boolean object) {
				// The value is stored first and then applied to the map.
				super.setValue(object);
				MapUtil.setShowUser(googleMap, object);
			}
		});

		propertyManager.addProperty(new RegionProperty("region", Property.Access.ReadWrite) {
			@Override
			public void setValue(LatLngBounds obj) {
				// The new bounds are stored, then the camera is moved to show them.
				super.setValue(obj);
				MapUtil.setRegion(googleMap, obj);
			}

			@Override
			public LatLngBounds getValue() {
				// The getter ignores the stored value and reads the currently visible bounds on
				// the UI thread, blocking until they arrive. On any failure it logs and returns
				// null.
				LatLngBounds latLngBounds = null;
				try {
					// A new task per read, since a finished FutureTask keeps its first result.
					FutureTask<LatLngBounds> task = new FutureTask<>(new Callable<LatLngBounds>() {
						@Override
						public LatLngBounds call() {
							return googleMap.getProjection().getVisibleRegion().latLngBounds;
						}
					});
					WireFragment.getCurrentActivity().runOnUiThread(task);
					latLngBounds = task.get();
				} catch (Exception e) {
					Logger2.error("GoogleMap", e, "Error getting Property : %s from GoogleMap", "region");
				}

				return latLngBounds;
			}
		});

		propertyManager.addProperty(new StringProperty("region-nw-latitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				// The region string is split on single spaces and must give exactly four tokens,
				// of which token 0 is returned. A null region gives "", and any other token count
				// throws NumberFormatException. The three getters below follow the same rule with
				// tokens 1, 2 and 3.
				String region = propertyManager.getString("region");
				if(region == null){
					return "";
				}
				String[] parsedRegion = region.split(" ");
				if(parsedRegion.length != 4){
					throw new NumberFormatException();
				}
				return parsedRegion[0];
			}
		});

		propertyManager.addProperty(new StringProperty("region-nw-longitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				String region = propertyManager.getString("region");
				if(region == null){
					return "";
				}
				String[] parsedRegion = region.split(" ");
				if(parsedRegion.length != 4){
					throw new NumberFormatException();
				}
				return parsedRegion[1];
			}
		});

		propertyManager.addProperty(new StringProperty("region-se-latitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				String region = propertyManager.getString("region");
				if(region == null){
					return "";
				}
				String[] parsedRegion = region.split(" ");
				if(parsedRegion.length != 4){
					throw new NumberFormatException();
				}
				return parsedRegion[2];
			}
		});

		propertyManager.addProperty(new StringProperty("region-se-longitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				String region = propertyManager.getString("region");
				if(region == null){
					return "";
				}
				String[] parsedRegion = region.split(" ");
				if(parsedRegion.length != 4){
					throw new NumberFormatException();
				}
				return parsedRegion[3];
			}
		});

		((WireFragment)WireFragment.getInstance()).addListener(this);

	}

	@Override
	public View getInfoContents(Marker marker) {
		// A null return for untracked markers lets the map fall back to its default info contents.
		MapAnnotation anno = annotationMarkers.get(marker);
		if (anno == null) {
			return null;
		}
		return anno.getInfoWindow();
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null keeps the map's default window frame, filled by getInfoContents.
		return null;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		Logger2.info("GoogleMap", "GoogleMap is ready to use ");
		// The map must be stored before setUpMap, whose body is skipped while googleMap is null.
		googleMap = map;
		applyAttributes(getAttributeManager().getAttributes());
		setUpMap();
	}

	@Override
	public String getAttributeValue(String name) {
		String value = "";
		try {
			switch (name) {
				case "gpslocation":
					// Each half asks for the location separately, so the two numbers can come from
					// two different fixes.
					value = getAttributeValue("gpslatitude") + " " + getAttributeValue("gpslongitude");
					break;
				case "gpslatitude": {
					Location loc = getMapLocation();
					if (loc != null) {
						value = Double.toString(loc.getLatitude());
					}
				}
				break;
				case "gpslongitude":{
					Location loc = getMapLocation();
					if (loc != null) {
						value = Double.toString(loc.getLongitude());
					}
				}
				break;
				case "region-nw-latitude":
					// The north edge comes from the northeast corner and the west edge from the
					// southwest corner, giving the northwest point; the southeast cases pair the
					// southwest latitude with the northeast longitude in the same way.
					value = Double.toString(googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude);
					break;
				case "region-nw-longitude":
					value = Double.toString(googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
					break;
				case "region-se-latitude":
					value = Double.toString(googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude);
					break;
				case "region-se-longitude":
					value = Double.toString(googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
					break;
				case "location":
					// Built from the two camera cases below, so it reads " " before any camera
					// change has been recorded.
					value = getAttributeValue("latitude") + " " + getAttributeValue("longitude");
					break;
				case "latitude":
					value = Double.toString(this.cameraPosition.target.latitude);
					break;
				case "longitude":
					value = Double.toString(this.cameraPosition.target.longitude);
					break;
				default:
					value = super.getAttributeValue(name);
					break;
			}
		} catch (Exception e) {
			Logger2.error( "GoogleMap", e, "Error in getting %s from Map", name);
		}
		return value;
	}

	public void addListItems(final DataSource dataSource) {
		// Replaced before the thread starts, so markers added while building go into the new map.
		annotationMarkers = new HashMap<Marker, MapAnnotation>();
		// List for adds in separate thread so we don't block the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					// Rows are taken in order, and for each row every template in order: with 3
					// rows and 2 templates there are 6 calls, row 0 template 0, row 0 template 1,
					// row 1 template 0, and so on. The first WireParseException stops all
					// remaining rows and is reported through the fragment.
					for (int i = 0; i < dataSource.getResultCount(); i++) {
						for (WireNode node : childNodes) {
							addListItem(dataSource, i, node);
						}
					}
				} catch (WireParseException e) {
					Logger2.error("GoogleMap", e.getMessage(), e);
					((WireFragment) WireFragment.getInstance()).showWireError(e);
				}
			}
		}.start();
	}

	public void addListItem(final DataSource dataSource, int i, WireNode node) throws WireParseException {

		// Every template needs a class attribute naming the class to build; without it the whole
		// list build stops.
		String className = node.getAttribute("class");
		if (className == null) {
			throw new WireParseException("Error building list item due to a null class name in object " + node.getAttribute("name"));
		}

		Map<String, String> map = dataSource.getValuesMap(i);
		Map<String, String> attributes = expandProperties(node, map);

		RuntimeManager runtimeManager = ApplicationContext.getInstance().getWire();
		WireNode newNode = runtimeManager.getWireParser().findClass(className);

		// The item is only built when the expanded attributes pass the condition check; otherwise
		// the row is skipped with no error.
		if (ConditionEvaluator.evaluate(attributes)) {
			// This container is passed as the parent of the built nodes.
			NodeUtil.buildNodeList(runtimeManager, getRootView(), this, newNode, attributes);
		}
	}

	/**
	 * Resolves every attribute value against the row's values and writes each result back into the
	 * map returned by node.getAttributes(). When the row map is null, the values are returned
	 * unresolved.
	 */
	private Map<String, String> expandProperties(WireNode node, Map<String, String> map) {
		Map<String, String> attributes = node.getAttributes();
		if (map != null) {
			Set<String> keys = attributes.keySet();
			for (String key : keys) {
				String attrValue = attributes.get(key);
				String value = getRootView().getPropertyManager().resolveWithParams(attrValue, this, map);
				attributes.put(key, value);
			}
		}

		return attributes;
	}

	/**
	 * Shares mapCreated with applyLayout, so the map view receives this call at most once. The
	 * error is also logged when the view was already created, not only when it is null.
	 */
	@Override
	public void onCreate(Bundle state) {
		if (mapView != null && !mapCreated) {
			mapView.onCreate(state);
			mapCreated = true;
		} else {
			Logger2.error("GoogleMap", "Couldn't pass `onCreate()` to the mapview - it was null.");
		}
	}
	@Override
	public void addNode(WireNode childNode) {
		// Nodes are only collected here; nothing is built until addListItems runs.
		childNodes.add(childNode);
	}

	public void addAnnotation(final MapAnnotation anno) {
		// All reads and marker work run on the UI thread, which the map requires, so this may be
		// called from the background list thread.
		WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger2.info("GoogleMap", "Adding annotation: %s.", anno);

				LatLng loc = anno.getLocation();
				String title = anno.getAttributeValue("title");
				String subtitle = anno.getAttributeValue("subtitle");
				BitmapDescriptor icon = anno.getIcon();

				// An annotation without a location gets no marker and is not tracked.
				if (loc == null) {
					Logger2.warn("GoogleMap", "Annotation has null/invalid location: %s.", anno.toString());
					return;
				}

				MarkerOptions options = new MarkerOptions()
						.position(loc)
						.title(title)
						.icon(icon)
						.snippet(subtitle);

				try {
					Marker marker = googleMap.addMarker(options);
					// The camera moves to every new marker, so after a batch of adds it rests on
					// the last one placed.
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(loc));
					anno.setMarker(marker);
					// Recorded only after addMarker succeeds; if it throws
					// IllegalArgumentException, nothing is tracked.
					annotationMarkers.put(marker, anno);
				} catch(IllegalArgumentException e) {
					Logger2.error("GoogleMap", e, "Illegal values in annotation: %s", anno);
				}
			}
		});



	}

	@Override
	public void applyType(AttributeManager attributeManager) {
		final String type = attributeManager.getString("type", this);
		if ("autofit".equals(type)) {
			Handler updateUI = new Handler(Looper.getMainLooper());
			updateUI.post(new Runnable(){
				public void run(){
					fitToAnnotations();
				}});
		} else if ("clearannotations".equals(type)) {
			Handler updateUI = new Handler(Looper.getMainLooper());
			updateUI.post(new Runnable(){
				public void run(){
					// The markers and the lookup map are cleared together, so no entry is left
					// pointing at a removed marker.
					googleMap.clear();
					annotationMarkers.clear();
				}});
		} else {
			Logger2.error("GoogleMap", "Unknown event type for map tag: %s", type);
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	/**
	 * Turns only zoom and scroll gestures on or off; other map controls are left as they are.
	 */
	private void setControlsEnabled(boolean enabled) {
		if (googleMap != null) {
			UiSettings ui = googleMap.getUiSettings();
			ui.setZoomGesturesEnabled(enabled);
			ui.setScrollGesturesEnabled(enabled);
		}
	}

	/**
	 * A LatLngBounds property whose text form is parsed and formatted by MapUtil; toString formats
	 * whatever getValue returns.
	 */
	static class RegionProperty extends Property<LatLngBounds> {

		public RegionProperty(String propertyName, Access access) {
			super(propertyName, access);
		}

		@Override
		protected LatLngBounds parseValue(String rawValue) {
			return MapUtil.parseBounds(rawValue);
		}

		@Override
		public String toString() {
			LatLngBounds region = getValue();
			return MapUtil.formatBounds(region);
		}
	}

	/**
	 * A LatLng property whose text form is parsed and formatted by MapUtil; toString formats
	 * whatever getValue returns.
	 */
	static class LocationProperty extends Property<LatLng> {

		public LocationProperty(String propertyName, Access access) {
			super(propertyName, access);
		}

		@Override
		protected LatLng parseValue(String rawValue) {
			return MapUtil.parseLatLng(rawValue);
		}

		@Override
		public String toString() {
			LatLng location = getValue();
			return MapUtil.formatLatLng(location);
		}
	}

}
