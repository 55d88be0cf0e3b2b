/*
 * Loads a Typeface by font name: it uses the file path FontFinder finds, and when that path is
 * empty it asks TextStyleUtils to parse the name.
 */
package app.image.source;

import android.graphics.Typeface;

import app.util.StringUtils;

import com.brinetia.mobileclient.ui.fontconfig.FontFinder;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;

public class FontSource extends PathImageSource<Typeface> {

	public FontSource() {
		this("");
	}
	public FontSource(String path) {
		super(path);
	}

	@Override
	public Typeface load(String fontName) {
		String systemFontPath = FontFinder.findFontPath(fontName);
		if(StringUtils.isEmpty(systemFontPath))
			return TextStyleUtils.parseTypeface(fontName);
		else
			return Typeface.createFromFile(systemFontPath);
	}

	/**
	 * Because this returns true, a resolver stores each typeface it loads in its cache, so a name
	 * is looked up on disk once while the typeface stays referenced.
	 */
	@Override
	public boolean isCacheable() {
		return true;
	}

}
