/*
 * Decodes a bitmap from the directory path joined with the requested filename, returning null when
 * either part is empty or the file is missing.
 */
package app.image.source;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.StringUtils;

import java.io.File;

public class DirectoryBitmapSource extends PathImageSource<Bitmap> {

	public DirectoryBitmapSource(String path) {
		super(path);
	}

	@Override
	public Bitmap load(String filename) {
		Bitmap bitmap=null;
		// The parts are joined by plain concatenation, so path needs a trailing separator: "img/"
		// plus "a.png" gives "img/a.png".
		if(!StringUtils.isEmpty(path) && !StringUtils.isEmpty(filename) && new File(path + filename).exists()) {
			bitmap = BitmapFactory.decodeFile(path+filename);
		}
		return bitmap;
	}

}
