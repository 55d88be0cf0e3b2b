/*
 * Mutable holder for one FormulaParser reference, null until assigned.
 */
package app.util;

import app.formula.FormulaParser;

public class ItemHolder {
	public FormulaParser item = null;

	public ItemHolder() {
	}
}
