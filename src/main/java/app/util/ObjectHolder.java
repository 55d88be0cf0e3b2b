/*
 * Mutable holder for a single FlowItem reference, null until assigned.
 */
package app.util;

import app.flow.step.FlowItem;

public class ObjectHolder {
	public FlowItem value;

	public ObjectHolder() {
	}
}
