package app.flow.step;

/**
 * Holds an integer index and its text, both public and mutable.
 */
public class ListEntry {

	public int index;
	public String text;

	public ListEntry() {
	}

	public ListEntry(int index, String text) {
		this.index = index;
		this.text = text;
	}

}
