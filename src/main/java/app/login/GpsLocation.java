package app.login;

/**
 * The last GPS location captured for the session (LocationFinder writes it, the GPS system
 * variables read it).
 */
public class GpsLocation {

	public double longitude;

	public double latitude;

	public String accuracy;

	public String elevation;

	public String systemTime;

	public String timeStamp;

	/**
	 * Construct an empty location.
	 */
	public GpsLocation() {

		// Text fields start as "" rather than null, and both coordinates start at 0.
		longitude = 0.0;
		latitude = 0.0;
		accuracy = "";
		elevation = "";
		systemTime = "";
		timeStamp = "";

	}

	/**
	 * Sets the longitude.
	 * 
	 * @param n
	 *            the longitude
	 */
	public void setLongitude(double n) {

		longitude = n;
	}

	public void setLatitude(double n) {

		latitude = n;
	}

	public void setCaptureTime(String systemTime) {

		this.systemTime = systemTime;
	}

	public void setAccuracy(String accuracy) {

		this.accuracy = accuracy;
	}

	public void setLocationTime(String timeStamp) {

		this.timeStamp = timeStamp;
	}

	public void setAltitude(String elevation) {

		this.elevation = elevation;
	}

}
