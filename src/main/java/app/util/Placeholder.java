/*
 * Empty class with only a no-argument constructor; carries no state.
 */
package app.util;

public class Placeholder {
	public Placeholder() {
	}
}
