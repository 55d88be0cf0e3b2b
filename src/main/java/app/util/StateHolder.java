/*
 * Mutable holder whose VariableValue field starts as a fresh instance.
 */
package app.util;

import app.flow.step.VariableValue;

public class StateHolder {
	public VariableValue state = new VariableValue();

	public StateHolder() {
	}
}
