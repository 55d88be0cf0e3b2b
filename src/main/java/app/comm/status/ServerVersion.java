/*
 * Orders known server versions and compares them by declaration position.
 */
package app.comm.status;

public enum ServerVersion {
	MEPServerVersion7_7,
	MEPServerVersion7_8,
	MEPServerVersion7_9,
	MEPServerVersion8_0,
	MEPServerVersion8_1,
	MEPServerVersion8_2,
	MEPServerVersion8_2SP,
	MEPServerVersion8_5,
	MEPServerVersion9_0_ToSP3,
	MEPServerVersionLatest;
	
	/**
	 * Comparisons use ordinal(), so new versions must be declared in release order or these checks
	 * give wrong answers.
	 */
	public boolean isBefore(ServerVersion v) {
		return this.ordinal() < v.ordinal();
	}
	
	public boolean isAtLeast(ServerVersion v) {
		return this == v || this.isAfter(v);
	}
	
	public boolean isAfter(ServerVersion v) {
		return this.ordinal() > v.ordinal();
	}
}
