// Stand-in for the Parse SDK's installation record (Parse is not on Maven Central). The app is
// never registered with Parse here, so the installation has no ids.
package com.parse;

public class ParseInstallation {
	private static final ParseInstallation current = new ParseInstallation();

	public static ParseInstallation getCurrentInstallation() {
		return current;
	}

	public String getObjectId() {
		return null;
	}

	public String getInstallationId() {
		return null;
	}
}
