package app.login;

import app.marker.Marker;
import app.util.StringUtils;

import java.util.Stack;

/**
 * Maintains list of display screens for simulated green screen app
 */
public class ScreenManager implements Marker {

	/**
	 * Current screen
	 */
	public  Screen screen;

	/**
	 * Stack of previously pushed screens
	 */
	private Stack<Screen> screenStack = new Stack<>();

	/**
	 * Current cursor position
	 * 
	 * @return cursor position
	 */
	public int getCursor() {
		// Needs a pushed screen. Unlike the size getters there is no null guard, so this throws
		// NullPointerException before the first pushScreen.
		return screen.cursor;
	}

	/**
	 * Returns effective length of screen image - no need for huge buffers
	 * for small screens
	 * 
	 * @return effective length of screen image
	 */
	public int getLineLength() {
		if (screen == null)
			return 0;
		else
			return screen.lineLength;
	}

	/**
	 * Returns effective count of lines in screen image - no need for huge
	 * buffers for small screens
	 * 
	 * @return effective number of lines in screen image
	 */
	public int getLineCount() {
		if (screen == null)
			return 0;
		else
			return screen.lineCount;
	}

	/**
	 * Reset screen cursor
	 * 
	 * @param cursor
	 *            new cursor position
	 */
	public void setCursor(int cursor) {
		// Needs a current screen. The value is stored without a range check; -1 marks an invalid
		// position.
		screen.cursor = cursor;
	}

	/**
	 * Set content of one screen line
	 * 
	 * @param lineNum
	 *            number of screen line to set
	 * @param lineText
	 *            new line content
	 * @param lineAttrs
	 *            line attributes
	 */
	public void setLine(int lineNum, String lineText, String lineAttrs) {

		// lineNum must lie in [0, lineCount). The text and attribute lines are replaced together
		// so the two vectors stay aligned.
		screen.chars.setElementAt(lineText, lineNum);
		screen.attributes.setElementAt(lineAttrs, lineNum);
	}

	/**
	 * Change part of text on screen line
	 * 
	 * @param idx
	 *            number of screen line to set
	 * @param pos
	 *            position in the line
	 * @param newText
	 *            part of new text
	 * @param attr
	 *            attribute for the new text
	 */
	public void replaceText(int idx, int pos, String newText, char attr) {

		String lineText = screen.chars.elementAt(idx);
		String lineAttrs = screen.attributes.elementAt(idx);

		// The line keeps its length. Example: a 10-char line with pos 2 and newText "abc" gives
		// chars 0-1, then "abc", then lineText.substring(5). pos + newText.length() must not pass
		// the line end, or substring throws.
		String result = StringUtils.substringLength(lineText, 0, pos) + newText
				+ lineText.substring(newText.length() + pos);
		screen.chars.setElementAt(result, idx);

		// The same span of the attribute line takes attr, so each character keeps its matching
		// attribute.
		result = StringUtils.substringLength(lineAttrs, 0, pos)
				+ StringUtils.fillString(attr, newText.length())
				+ lineAttrs.substring(pos + newText.length());
		screen.attributes.setElementAt(result, idx);
	}

	/**
	 * Allocate new current screen and save reference to previous screen
	 * 
	 * @param numLines
	 *            new screen height
	 * @param lineLength
	 *            new screen screen width
	 */
	public void pushScreen(int numLines, int lineLength) {

		// The previous screen is saved once the new one is built.
		// Dimensions outside the Screen limits throw. The exception is dropped here, and screen
		// keeps its earlier value.
		try {
			Screen newScreen = new Screen(numLines, lineLength);
			if (screen != null)
				screenStack.push(screen);
			screen = newScreen;
		} catch (Exception ex) {
		}
	}

}
