package app.login;

/**
 * License mode: per user, per device, or mixed
 */
public enum LicenseMode {

	User("USER"), Device("DEVICE"), Mixed("MIXED");

	private String label;

	private LicenseMode(String label) {

		this.label = label;
	}

	/**
	 * Returns the external label of the mode
	 * 
	 * @return external representation
	 */
	private String getLabel() {

		return label;
	}

	/**
	 * The match ignores case, so "device" gives Device. An unknown or null label returns null.
	 */
	public static LicenseMode fromLabel(String label) {

		for (LicenseMode e : values()) {
			if (e.getLabel().equalsIgnoreCase(label)) {
				return e;
			}
		}
		return null;
	}
}
