/*
 * Mutable holder whose Value field starts as a new default Value.
 */
package app.util;

import app.formula.Value;

public class PageHolder {
	public Value page = new Value();

	public PageHolder() {
	}
}
