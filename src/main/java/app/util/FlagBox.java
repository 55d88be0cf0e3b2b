/*
 * Mutable boolean holder, false unless the constructor argument sets it.
 */
package app.util;

public class FlagBox {
	public boolean enabled = false;

	public FlagBox() {
	}

	public FlagBox(boolean enabled) {
		this.enabled = enabled;
	}
}
