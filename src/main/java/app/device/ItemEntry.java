/*
 * Plain holder for one list item: numeric code, label, value and icon bitmap.
 */
package app.device;

import android.graphics.Bitmap;

public class ItemEntry {

	public int code;
	public String label;
	public String value;
	public Bitmap icon;
	
}
