/*
 * Mutable string holder, empty by default or the given starting value.
 */
package app.util;

public class StringHolder {
	public String value = "";

	public StringHolder() {
	}

	public StringHolder(String initialValue) {
		value = initialValue;
	}
}
