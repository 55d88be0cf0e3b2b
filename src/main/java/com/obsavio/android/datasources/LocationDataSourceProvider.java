/*
 * Turns device location fixes into records of "latitude" and "longitude" strings, newest first.
 * Fixes arrive through onLocationChanged and are each added to the history. The DataSource is told
 * of an interaction response only when the device has moved at least distanceFilter metres since
 * the last reported fix. execute clears the history and stores the given content, which is served
 * at index 0; it starts no request. setAttribute can change the distance filter and turn updates
 * on or off through the shared ApplicationContext.
 */
package com.obsavio.android.datasources;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.location.LocationListener;
import com.obsavio.android.container.RootView;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

public class LocationDataSourceProvider extends AbstractDataSourceProvider implements LocationListener {
	private String lastContent;
	/**
	 * Static, and set by whichever instance needs it first. Only the first provider constructed
	 * registers itself for updates in its constructor.
	 */
	private static ApplicationContext sharedProvider;
	
	private Location lastLocation;
	/**
	 * Minimum movement before listeners are notified, in metres as returned by
	 * Location.distanceTo; the default is 20.
	 */
	private int distanceFilter = 20;
	
	private List<HashMap<String, String>> history;
	
	public LocationDataSourceProvider(final DataSource owner) {
		super(owner);
		if (sharedProvider == null) {
			sharedProvider = ApplicationContext.getInstance();
			sharedProvider.startLocationUpdates(this);
		}
		
		this.history = new ArrayList<HashMap<String, String>>();
	}
	
	private void stopLocationUpdates() {
		if (sharedProvider == null) {
			sharedProvider = ApplicationContext.getInstance();
		}
		
		sharedProvider.stopLocationUpdates();
	}
	
	private void startLocationUpdates() {
		if (sharedProvider == null) {
			sharedProvider = ApplicationContext.getInstance();
		}
		
		sharedProvider.startLocationUpdates(this);
	}
	
	private void notifyChanged() {
		this.context.notifyInteractionResponse();
	}
  
	@Override
    public void execute(RootView rootView, final String content, final String query) {
    	this.execute(rootView, content, query, false);
    }

	@Override
	public int getResultCount() {
		return this.history == null ? 0 : this.history.size();
	}
	
	@Override
	public void onEvent(String changeDescription) {
		// Location updates arrive through onLocationChanged.
	}

	@Override
	public List<Object> getResults() {
		return null;
	}

	@Override
	public void setQuery(String query) {
		Logger2.warn("LocationDataSourceProvider", "Ignoring an interaction response: " + query);
	}

	@Override
	public String getPostContent() {
		return this.postContent;
	}

	@Override
	public void setPostContent(String content) {
		this.postContent = content;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		
		HashMap<String, String> locVals = new HashMap<String, String>();
		locVals.put("latitude", Double.toString(latitude));
		locVals.put("longitude", Double.toString(longitude));
		
		// The newest fix goes to position 0, so getValuesMap(0) and getIndexedProperty(name, 1)
		// both read it.
		this.history.add(0, locVals);
		
		// Once the history grows past five entries, it is trimmed to the newest ones.
		if (this.history.size() > 5) {
			this.history = new ArrayList<HashMap<String, String>>(this.history.subList(0, 4));
		}
		
		Logger2.error("LocationDataSourceProvider", "distanceFilter in onLocationChanged reads as: " + Integer.toString(distanceFilter));
		
		// The first fix is always reported. Example: with the default filter of 20, a fix 15
		// metres from the last reported one is stored but not announced. A fix 25 metres away is
		// announced and becomes the new reference point.
		if (this.lastLocation == null || location.distanceTo(this.lastLocation) >= this.distanceFilter) {
			this.lastLocation = location;
			
			this.notifyChanged();
		}
	}

	@Override
	public void execute(RootView rootView, String content, final String query, boolean lastContent) {
		// A null or empty content returns without clearing the history.
		if (content == null || content.isEmpty()) {
			return;
		}
		
		if (this.history != null && this.history.size() > 0) {
			this.history.clear();
		}
		
		this.context.setQuery(query);
		this.postFileName = content;
		this.lastContent = content;
	}

  @Override
  public Map<String, String> getValuesMap(int index) {
      if (this.history == null || index >= this.history.size() || index < 0) {
        // Indexes are base zero here.
        return null;
      }
      
      return this.history.get(index);
    }
	
	@Override
	public String getIndexedProperty(String attributeName, int index) {
		if (index == 0 && "content".equalsIgnoreCase(attributeName)) {
			return this.lastContent;
		}
		
		if (index == 0 && "dataSourceResultContent".equalsIgnoreCase(attributeName)) {
			return this.lastContent;
		}

		// Other indexes are one-based into the history, and an index out of range gives "".
		if (this.history != null && index <= this.history.size() && (index - 1) >= 0) {
			return this.history.get(index - 1).get(attributeName);
		}

		return "";
	}

	@Override
	public void setAttribute(String attributeName, String value) {
		// Names are matched case-insensitively, and numeric values must parse as integers or
		// parseInt throws NumberFormatException. "location" set to exactly "on" starts updates,
		// and any other value stops them. Unknown names throw.
		switch (attributeName.toLowerCase()) {
			case "accuracy":
				int accuracy = Integer.parseInt(value);
				
				break;
			case "distancefilter":
				this.distanceFilter = Integer.parseInt(value);
				
				break;
			case "location":
				if (value.equals("on")) {
					startLocationUpdates();
				} else {
					stopLocationUpdates();
				}

				break;
			case "eventduration":
				int eventDuration = Integer.parseInt(value);

				break;
			default:
				throw new UnsupportedOperationException("Tried to set property " + attributeName + " to value " + value + ".  This is not supported.");
		}				
	}
	
	@Override
	public void refresh() {
		Logger2.info("LocationDataSourceProvider", "Clearing tokens: doing nothing.");
	}
	
	@Override
	public void removeIndex(int recordNumber) {
		// One-based, like getIndexedProperty; values below 1 are ignored.
		if (this.history != null && recordNumber >= 1) {
		    this.history.remove(recordNumber - 1);
		}
	}
}
