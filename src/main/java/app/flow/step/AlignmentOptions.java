/*
 * Holds the three alignment names, left, right and center, as a shared array.
 */
package app.flow.step;

public class AlignmentOptions
{
	static public String[] alignments =
		{ "left", "right", "center" };
}
