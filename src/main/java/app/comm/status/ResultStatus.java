/*
 * Names the three result states and looks them up from their text.
 */
package app.comm.status;

public enum ResultStatus {
	Ready("Ready"),
	Unable("Unable"),
	Complete("Complete")
	;
	
	private String value;
	private ResultStatus(String value) {
		this.value = value;
	}
	
	/**
	 * The match is exact and case-sensitive; unknown text or null returns null.
	 */
	public static ResultStatus fromValue(String value) {
		for (ResultStatus v : values()) {
			if (v.value.equals(value)) {
				return v;
			}
		}
		return null;
	}
}
