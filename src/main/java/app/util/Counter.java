/*
 * Mutable public int counter starting at zero; callers change count directly.
 */
package app.util;

public class Counter {
	public int count = 0;

	public Counter() {
	}
}
