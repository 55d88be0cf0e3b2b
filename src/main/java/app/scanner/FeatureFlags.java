/*
 * Holds static, mutable flags; featureDisabled is computed once when the class loads, so later
 * changes to featureEnabled do not update it.
 */
package app.scanner;

public class FeatureFlags
{
	public static boolean featureEnabled = false;
	public static boolean diagnosticsEnabled = false;
	public static boolean defaultEnabled = true;
	public static boolean featureDisabled = !featureEnabled;
}
