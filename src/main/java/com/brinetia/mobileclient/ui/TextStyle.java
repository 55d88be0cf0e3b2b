/*
 * Mutable text appearance: bold, italic and underline flags, an optional font name and a size in
 * sp. The typeface is built lazily and cached; changing the font, bold or italic clears the cache
 * so the next getTypeface rebuilds it. Setters return true only when the value actually changed,
 * which tells callers whether a refresh is needed.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;

import app.image.source.ImageResolver;

public final class TextStyle {
    private boolean bold = false;
    private boolean italic = false;
    private boolean underlined = false;

    /**
     * Size in effect; size keeps the constructor value, which setSize restores when given a
     * non-positive size.
     */
    private float currentSize;
    private Typeface typeface = null;

    private String fontName;
    private float size;

    private ImageResolver<Typeface> typefaceProvider;

    public TextStyle(ImageResolver<Typeface> typefaceProvider, float size) {
        this.typefaceProvider = typefaceProvider;
        this.size = size;
        this.currentSize = size;
    }

    public static float pxToSp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public boolean setFontName(String name) {
        // A null-safe equality check, so setting the same name, or null twice, reports no change
        // and keeps the cached typeface.
        if ((name == null && fontName == null) || (name != null && fontName != null && name.equals(fontName)))
            return false;

        this.fontName = name;
        this.typeface = null;
        return true;
    }

    /**
     * Underline does not clear the cached typeface, because it is applied through paint flags or
     * spans rather than through the typeface.
     */
    public boolean setUnderlined(boolean underlined) {
        if (this.underlined == underlined) {
            return false;
        } else {
            this.underlined = underlined;
            return true;
        }
    }

    public Typeface getTypeface() {
        if (typeface == null) {
            if (this.fontName != null && this.fontName.length() > 0) {
                // The resolver may return null for an unknown name, which falls through to
                // Typeface.DEFAULT below.
                typeface = typefaceProvider.resolve(fontName);
            }

            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
            int style = Typeface.NORMAL;

            if (bold && italic) {
                style = Typeface.BOLD_ITALIC;
            } else if (bold && !italic) {
                style = Typeface.BOLD;
            } else if (!bold && italic) {
                style = Typeface.ITALIC;
            }
            // The style is applied on top of the resolved family, and the result is cached until a
            // setter clears it.
            typeface = Typeface.create(typeface, style);
        }
        return typeface;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public String getFontName() {
        // Null or empty names are reported as "default".
        return (fontName == null || fontName.length() == 0) ? "default" : this.fontName;
    }

    public boolean setSize(float size) {
        // For example, built with size 14, setSize(0) resets to 14 and returns true only if the
        // current size was different.
        size = size <= 0 ? this.size : size;
        if (this.currentSize != size) {
            this.currentSize = size;
            return true;
        }
        return false;
    }

    public float getSize() {
        return this.currentSize;
    }

    public float getPixelSize(Context context) {
        // Converts the sp size to pixels using scaledDensity, which includes the user's font
        // scale; pxToSp is its inverse.
        return this.currentSize * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public int getSizeUnit() {
        return TypedValue.COMPLEX_UNIT_SP;
    }

    public boolean setItalic(boolean italic) {
        if (this.italic != italic) {
            this.italic = italic;
            this.typeface = null;
            return true;
        }

        return false;
    }

    public boolean setBold(boolean bold) {
        if (this.bold != bold) {
            this.bold = bold;
            this.typeface = null;
            return true;
        }

        return false;
    }

    public CharSequence applyStyle(String text) {
        CharSequence result = text;
        if (this.isUnderlined()) {
            Spannable sp = new SpannableString(text);
            // The underline spans the whole text; without underline, the plain string is returned
            // unchanged.
            sp.setSpan(new UnderlineSpan(), 0, sp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            result = sp;
        }
        return result;
    }
}
