/*
 * Free-text configuration entry that keeps its current text in its own field, which getTextValue
 * returns.
 */
package com.brinetia.mobileclient.ui.appconfig.models;

public class TextSetting extends ConfigItem {
	private String textValue;

	/**
	 * Leaves key, label, category and text all null.
	 */
	public TextSetting() { }

	public TextSetting(String key, String label, String category,
					   String currentValue) {
		this.key = key;
		this.label = label;
		this.category = category;
		this.textValue = currentValue;
	}

	public String getTextValue() {
		return this.textValue;
	}
}
