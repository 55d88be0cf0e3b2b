package app.login;

import app.util.StringUtils;

import java.util.Vector;

/**
 * Class represents image of non-graphical screen (like green-screen). Owner
 * screen manager creates screen object and makes it current
 */
public class Screen {

	/**
	 * Vector array of character lines that comprise simulated screen image
	 */
	public Vector<String> chars = new Vector<String>();

	/**
	 * Vector array of character attributes (in region corresponding to screen
	 * lines). The value is either '\0' (regular char) or '\1' (emphasized char)
	 */
	public Vector<String> attributes = new Vector<String>();

	/**
	 * Saved cursor position (-1 means invalid value)
	 */
	public int cursor = -1;

	/**
	 * Upper bound for line count
	 */
	public int lineCount = 1;
	/**
	 * Upper bound for line length
	 */
	public int lineLength = 1;

	/**
	 * Creates object that represents screen image for single cursor position
	 * and multiple line buffers
	 * 
	 * @param pLines
	 *            number of screen lines
	 * @param pLineLength
	 *            number of char in one screen line
	 * @throws Exception
	 *             if the dimensions are invalid
	 */
	public Screen(int pLines, int pLineLength) throws Exception {
		super();

		// Accepted sizes are 4-80 lines and 10-580 chars per line. Anything else throws before any
		// field changes.
		if ((pLines < 4) || (pLines > 80) || (pLineLength < 10)
				|| (pLineLength > 580))
			throw new Exception("Screen dimensions are invalid");

		lineCount = pLines;
		lineLength = pLineLength;
		cursor = -1;

		// Both vectors get exactly lineCount entries of lineLength chars: blank text and '\0'
		// attributes.
		chars = new Vector<String>(lineCount);
		attributes = new Vector<String>(lineCount);
		for (int i = 0; i < lineCount; i++) {
			// add initial items one by one
			chars.addElement(StringUtils.fillString(' ', lineLength));
			attributes.addElement(StringUtils.fillString('\0', lineLength));
		}
	}

	/**
	 * Scroll vector lines in range [from, to] by specified distance
	 * 
	 * @param idxFrom
	 *            position of first line to be scrolled
	 * @param idxTo
	 *            position of last line to be scrolled
	 * @param scrollBy
	 *            number of lines to scroll from idxFrom to idxTo
	 */
	public void scrollLines(int idxFrom, int idxTo, int scrollBy) {

		// A zero distance or an empty range leaves the screen untouched.
		if ((scrollBy == 0) || (idxFrom > idxTo))
			return;

		if (scrollBy > 0) {
			// The distance is capped at the range size. Example: range 2..5 with scrollBy 10 is
			// capped to 4, which blanks every line in the range.
			if (scrollBy > idxTo - idxFrom + 1)
				scrollBy = idxTo - idxFrom + 1;
			while (scrollBy > 0) {
				// A positive distance moves lines up. The top line of the range is dropped and a
				// blank line is added at idxTo, so the vector size never changes. idxTo must be
				// below the line count.
				chars.removeElementAt(idxFrom);
				chars.insertElementAt(StringUtils.fillString(' ', lineLength), idxTo);
				attributes.removeElementAt(idxFrom);
				attributes.insertElementAt(StringUtils.fillString('\0', lineLength), idxTo);
				scrollBy--;
			}
		} else {
			// A negative distance moves lines down. The bottom line is dropped and a blank line is
			// inserted at idxFrom.
			scrollBy = -scrollBy;
			if (scrollBy > idxTo - idxFrom + 1)
				scrollBy = idxTo - idxFrom + 1;
			while (scrollBy > 0) {
				chars.removeElementAt(idxTo);
				chars.insertElementAt(StringUtils.fillString(' ', lineLength), idxFrom);
				attributes.removeElementAt(idxTo);
				attributes.insertElementAt(StringUtils.fillString('\0', lineLength), idxFrom);
				scrollBy--;
			}
		}
	}
}
