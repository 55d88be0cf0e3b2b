/*
 * Mutable int holder, zero by default or the given starting value.
 */
package app.util;

public class IntHolder {
	public int value = 0;

	public IntHolder() {
	}

	public IntHolder(int initialValue) {
		value = initialValue;
	}
}
