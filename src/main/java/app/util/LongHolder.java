/*
 * Mutable long holder with a public field starting at zero.
 */
package app.util;

public class LongHolder {
	public long value = 0;

	public LongHolder() {
	}
}
