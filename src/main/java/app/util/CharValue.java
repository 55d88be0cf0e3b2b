/*
 * Holds a char's numeric code in a mutable public int field.
 */
package app.util;

public class CharValue {
	public int code = 0;

	public CharValue(char initialValue) {
		code = initialValue;
	}
}
