/*
 * Builds a tree of named platform entries from one string. '$' separates sections, and within each
 * section '!' separates a parent chunk from its child chunks. The first section's parent becomes
 * the root. Each later section finds an existing node by name with a depth-first search and
 * replaces that node's children. After parsing, the checked flag is the only field that can change
 * from outside.
 */
package com.brinetia.mobileclient.ui;

import app.util.StringUtils;

public class Platform {
	private static final char[] noSeparators = new char[]{};
	
	private String category;
	private String description;
	private String name;
	private String detail;
	private Platform[] children;
	private boolean checked;

	private Platform(String[] values) {
		if (values.length > 0) {
			name = values[0];
		}
		if (values.length > 1) {
			description = values[1];
		}
		if (values.length > 2) {
			category = values[2];
		}
		if (values.length > 3) {
			detail = values[3];
		}
		checked = false;
	}

	/**
	 * Cuts val at the first occurrence of each separator in turn, giving seps.length + 1 slots,
	 * with unused slots left null. With the empty separator array that parse passes, the loop is
	 * skipped and the single slot holds the whole string, or null when val is empty.
	 */
	private static String[] split(String val, char[] seps) {
		// This is the area where there is an array of results
		String[] results = new String[seps.length + 1];
		// Need to keep track of the start of the current chunk between
		// separators
		int start = 0;
		for (int s = 0; s < seps.length; s++) {
			int sep = val.indexOf(seps[s], start);
			if (sep >= 0) {
				results[s] = val.substring(start, sep);
				start = sep + 1;
			} else {
				results[s] = val.substring(start);
				start = val.length();
			}
			if (start >= val.length()) {
				break;
			}
		}
		// Remember the remaining chunk between the last separator and the end
		// but only if there is more after the last separator...
		if (start < val.length()) {
			results[seps.length] = val.substring(start);
		}
		return results;
	}

	public static Platform parse(String val) {
		Platform top = null;
		String[] parts = StringUtils.splitByChar(val, '$');
		Platform current = null;
		for (int p = 0; p < parts.length; p++) {
			String[] mother = StringUtils.splitByChar(parts[p], '!');
			if (mother.length > 0) {
				String[] fatherVals = split(mother[0], noSeparators);
				// An empty parent chunk leaves current as it was after the previous section, so
				// this section's children go to that same node.
				if (fatherVals[0] != null) {
					if (top == null) {
						top = new Platform(fatherVals);
						current = top;
					} else {
						// If the parent name is not in the tree, current becomes null and this
						// section's children are dropped.
						current = top.find(fatherVals[0]);
						if (current != null) {
							if (fatherVals.length > 2 && fatherVals[2] != null) current.setCategory(fatherVals[2]);
							if (fatherVals.length > 3 && fatherVals[3] != null) current.setDetail(fatherVals[3]);
						}
					}
				}
			}
			if (current != null) {
				// Children are replaced, not appended. For "A!B!C$B!D", root A gets children B and
				// C, then B gets child D.
				Platform[] children = new Platform[mother.length - 1];
				for (int c = 1; c < mother.length; c++) {
					String[] elements = split(mother[c], noSeparators);
					children[c - 1] = new Platform(elements);
				}
				current.setChildren(children);
			}
		}
		return top;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public boolean hasChildren() {
		return children != null && children.length > 0;
	}

	public boolean isChecked() {
		return checked;
	}

	private void setDetail(String detail) {
		this.detail = detail;
	}

	private void setCategory(String category) {
		this.category = category;
	}

	public Platform[] getChildren() {
		return children;
	}

	private void setChildren(Platform[] children) {
		this.children = children;
	}


	public void setChecked(boolean isChecked) {
		this.checked = isChecked;
	}

	/**
	 * Checks this node before its children and returns the first node whose name equals val, or
	 * null when nothing matches.
	 */
	private Platform find(String val) {
		Platform p = null;
		if (name.equals(val)) {
			p = this;
		} else {
			if (children != null)
				for (int i = 0; i < children.length; i++) {
					p = children[i].find(val);
					if (p != null) {
						break;
					}
				}
		}
		return p;
	}

	public String getDetail() {
		return detail;
	}

}
