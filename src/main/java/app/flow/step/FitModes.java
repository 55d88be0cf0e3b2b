package app.flow.step;

/**
 * Fit mode names.
 */
public class FitModes {

	public static String[] fitModes = new String[] {
		"center",
		"fill",
		"topleft",
		"topright",
		"bottomleft",
		"bottomright"
	};

	/**
	 * Returns the index of the given fit mode, or 0 when the mode is not known.
	 */
	static public int indexOfMode(String fitMode, boolean ignoreCase)
	{
		// An unknown mode and "center" both return 0. fitMode must not be null.
		int idx = 0;
		for (idx = 0; idx < fitModes.length; idx++)
		{
			if (ignoreCase) {
				if (fitMode.equalsIgnoreCase(fitModes[idx])) {
					return (idx);
				}
			} else {
				if (fitMode.equals(fitModes[idx])) {
					return (idx);
				}
			}
		}
		return (0);
	}
}
