/*
 * A template column with a selected flag that markMatches sets and pruneUnused uses to drop
 * unreferenced columns.
 */
package com.brinetia.mobileclient.ui.chart;

import app.flow.step.VariableValue;

class TemplateColumn extends VariableValue {
	public boolean selected = false;

	public TemplateColumn(String element, int type, int precision, char padChar) {
		this.value = element;
		this.padChar = padChar;
		this.type = type;
		this.precision = precision;
	}
}
