/*
 * Checked exception for Wire documents that cannot be parsed or imported.
 */
package com.obsavio.android.core;

public class WireParseException extends Exception {
	public WireParseException(String reason) {
		super(reason);
	}

	public WireParseException(String reason, Throwable cause) {
		super(reason, cause);
	}
}
