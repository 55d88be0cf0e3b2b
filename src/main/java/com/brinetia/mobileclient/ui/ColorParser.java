package com.brinetia.mobileclient.ui;

import android.graphics.Color;

/**
 * Turns the colour texts that forms carry (a colour name or #RRGGBB / #AARRGGBB, possibly quoted)
 * into ARGB values.
 */
public class ColorParser {

	/**
	 * An empty or unknown text gives the default.
	 */
	public static int parseColor(String text, int defaultColor) {
		if (text == null) {
			return defaultColor;
		}
		String t = text.trim();
		if (t.length() > 1 && t.startsWith("\"") && t.endsWith("\"")) {
			t = t.substring(1, t.length() - 1).trim();
		}
		if (t.length() == 0) {
			return defaultColor;
		}
		try {
			return Color.parseColor(t.startsWith("#") ? t : t.toLowerCase(java.util.Locale.US));
		} catch (IllegalArgumentException e) {
			return defaultColor;
		}
	}

	/**
	 * As parseColor(text, default), then given the alpha.
	 */
	public static int parseColor(String text, int defaultColor, int alpha) {
		return applyAlpha(alpha, parseColor(text, defaultColor));
	}

	/**
	 * A transparency in percent (0 opaque, 100 clear) as an alpha value 255..0.
	 */
	public static int toAlpha(int transparency) {
		int t = Math.max(0, Math.min(100, transparency));
		return Math.round(255 * (100 - t) / 100f);
	}

	public static int applyAlpha(int alpha, int color) {
		return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}
}
