/*
 * Holds one profile entry of title, index and value, plus public scale, range, order, size and
 * key-modifier fields that callers set directly. It can be built empty, from explicit parts, or by
 * parsing a key string, and getKey joins source and value into one lookup key.
 */
package app.login;

import app.util.StringUtils;

public class ProfileItem {

	private int id;
	private String label = "";
	private String tag = "";
	private String title;
	private int index;
	private String value;

	public String source;
	public boolean enabled;
	public boolean selected;
	public double scaleX = 0;
	public double scaleY = 0;
	public double order = 0;
	public String note;
	public double start = 0;
	public double end = 0;
	public double offset = 0;
	public double minimum = 0;
	public double maximum = 0;
	public double keyCode = 0;
	public String key = "";
	public boolean shift, ctrl, alt;
	public double height = 0;
	public double width = 0;

	public ProfileItem() {

		// Index starts at -1 here, while the key-parsing constructor leaves it at 0 when no index
		// part is found.
		index = -1;
		label = "";
		tag = "";
		value = "";
		source = "";
		order = 0.0;
		note = "";
		title = "";
	}

	public ProfileItem(String title, int index, String value) {

		this.title = title;
		this.index = index;
		scaleX = 0.0;
		scaleY = 0.0;
		this.value = value;
		source = title;
		order = 0.0;
		note = "";
		start = 0.0;
		end = 0.0;
		offset = 0.0;
		minimum = 0.0;
		maximum = 0.0;
	}

	public ProfileItem(String key, String value) {

		String[] values = StringUtils.splitByChar(key, ' ');
		// When the split gives two parts, "Grid 2" yields title "Grid" and index 2; a non-numeric
		// second part makes Integer.valueOf throw NumberFormatException.
		if (values.length == 2) {
			this.title = values[0];
			this.index = Integer.valueOf(values[1]);
		} else {
			this.title = values[0];
		}
		scaleX = 0.0;
		scaleY = 0.0;
		this.value = value;
		source = title;
		order = 0.0;
		note = "";
		start = 0.0;
		end = 0.0;
		offset = 0.0;
		minimum = 0.0;
		maximum = 0.0;
	}

	public int getId() {

		return this.id;
	}

	public String getValue() {

		return this.value;
	}

	public int getIndex() {

		return index;
	}

	public String getKey() {

		// A "Wire" source returns the bare value; otherwise source "Grid" and value "7" give
		// "Grid_7".
		if ("Wire".equals(source)) {
			return value;
		} else {
			return source + "_" + value;
		}
	}

	public String getTag() {

		return this.tag;
	}

	public String getLabel() {

		return this.label;
	}

	public String getTitle() {

		return this.title;
	}

	public void setId(int id) {

		this.id = id;
	}

	public void setLabel(String label) {

		this.label = label;
	}

	public void setTag(String tag) {

		this.tag = tag;
	}
}
