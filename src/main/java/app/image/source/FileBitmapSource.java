/*
 * Decodes the file at its fixed path and ignores the name passed to load, so every request returns
 * that same file's image.
 */
package app.image.source;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.StringUtils;

import java.io.File;

public class FileBitmapSource extends PathImageSource<Bitmap> {
	
	public FileBitmapSource(String path) {
		super(path);
	}

	@Override
	public Bitmap load(String name) {
		if(StringUtils.isEmpty(path)) return null;
		File f = new File(path);
		Bitmap e = null;
		// A directory or a missing file yields null without any decode attempt.
		if(f.exists() && !f.isDirectory()) {
			Bitmap source = BitmapFactory.decodeFile(path);
			e = source;
		}
		return e;
	}

}
