package app.login;

public class Location2 {

	public double x;

	public double y;

	public String name;

	public String description;

	public String address;

	public String host;

	/**
	 * Construct an empty location.
	 */
	public Location2() {

		// Text fields start as "" rather than null, and both coordinates start at 0.
		x = 0.0;
		y = 0.0;
		name = "";
		description = "";
		address = "";
		host = "";

	}

	/**
	 * Sets the x coordinate.
	 * 
	 * @param n
	 *            the x coordinate
	 */
	public void setX(double n) {

		x = n;
	}

	public void setY(double n) {

		y = n;
	}

	public void setAddress(String address) {

		this.address = address;
	}

	public void setName(String name) {

		this.name = name;
	}

	public void setHost(String host) {

		this.host = host;
	}

	public void setDescription(String description) {

		this.description = description;
	}

}
