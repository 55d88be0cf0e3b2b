/*
 * Enumeration of six named constants with no fields or methods of its own.
 */
package app.util;

public enum FileMode {
	CreateNew,
	Create,
	Open,
	OpenOrCreate,
	Truncate,
	Append
}
