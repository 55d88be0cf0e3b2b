/*
 * Mutable public holder for one byte array reference, null until assigned.
 */
package app.util;

public class ByteHolder {
	public byte[] data;

	public ByteHolder() {
	}
}
