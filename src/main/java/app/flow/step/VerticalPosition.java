/*
 * Maps a vertical position name to its index in the top, bottom, middle list.
 */
package app.flow.step;

public class VerticalPosition
{
	static public String[] positions =
		{ "top", "bottom", "middle" };
	
	static public int indexOfPosition(String text, boolean ignoreCase)
	{
		int position;
		
		for (position = 0; position < VerticalPosition.positions.length; position++)
		{
			if (ignoreCase)
			{
				if (text.equalsIgnoreCase(VerticalPosition.positions[position]))
					break;
			}
			else
			{
				if (text.equals(VerticalPosition.positions[position]))
					break;
			}
		}
		
		// With no match, position ends at 3 and falls back to 0, so "Bottom" gives 1 when case is
		// ignored but 0 otherwise.
		if (position == 3)
			position = 0;
		
		return position;
	}
}
