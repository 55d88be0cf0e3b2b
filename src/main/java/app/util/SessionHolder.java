/*
 * Mutable holder whose FunctionCall field starts as a fresh instance.
 */
package app.util;

import app.formula.FunctionCall;

public class SessionHolder {
	public FunctionCall session = new FunctionCall();

	public SessionHolder() {
	}
}
