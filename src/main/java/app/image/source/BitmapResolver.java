/*
 * Resolves a bitmap by path through the inherited cache and sources, and writes the outcome into
 * an ItemEntry's value, label and icon fields.
 */
package app.image.source;

import android.graphics.Bitmap;

import app.device.ItemEntry;
import app.scanner.Preconditions;

public class BitmapResolver extends ImageResolver<Bitmap> {
	public BitmapResolver(WeakImageCache<Bitmap> bitmaps) {
		super(bitmaps);
	}
	public Bitmap resolveInto(String path, ImageSource<Bitmap> defaultSource, ItemEntry entry) {
		Preconditions.checkNotNull(entry);
		// An empty path clears the entry and returns null. A path that resolves sets both value
		// and label to that path.
		if("".equals(path)) {
			entry.value = "";
			entry.label = "";
			entry.icon = null;
			return null;
		} else {
			Bitmap e = resolve(path);
			if(e != null) {
				entry.value = path;
				entry.label = path;
				entry.icon = e;
				return e;
			} else if(defaultSource != null) {
				entry.value = "";
				entry.label = path;
				entry.icon = defaultSource.load(null);
				return entry.icon;
			}
		}
		return null;
	}
	public Bitmap getCached(String key) { return resolve(key); }
}
