package app.flow.step;

import app.marker.Marker;

/** Holds a single text value, empty by default.
 */
public class TextHolder implements Marker {
	/**
	 * The constructor starts this as "". setText stores whatever it is given.
	 */
	private String text;
	
	public TextHolder() {
		setText("");
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
