/*
 * Decodes one fixed Android resource on every load and ignores the requested path, so it works as
 * a default source that is called with null.
 */
package app.image.source;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ResourceBitmapSource implements ImageResolver.ImageSource<Bitmap>{
	public ResourceBitmapSource(int resource, Resources r) {
		resId = resource;
		this.resources = r;
	}
	final int resId;
	final Resources resources;

	@Override
	public Bitmap load(String path) {
		return BitmapFactory.decodeResource(resources, resId);
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

}
