/*
 * Static helpers that map typeface names and convert between a style bit mask and text spans. The
 * mask uses Typeface.BOLD (1) and ITALIC (2), plus bit 1 << 2 (4) for underline. packStyleFlags
 * builds a mask, buildStyledText and applyStyle turn a mask into spans, and getStyleFlags and the
 * is* checks read a mask back from spanned text.
 */
package com.brinetia.mobileclient.ui.view;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

public final class TextStyleUtils
{

    public static Typeface parseTypeface(String typeface) {
        Typeface result = Typeface.DEFAULT; // fallback default value
        if (typeface != null) {
            // Matching ignores case, so "serif" and "Serif" both select SERIF. Any other name
            // falls back to DEFAULT.
            String _tf = typeface.toUpperCase();
            if (_tf.equals("MONOSPACE")) {
                result = Typeface.MONOSPACE;
            } else if (_tf.equals("SERIF")) {
                result = Typeface.SERIF;
            } else if (_tf.equals("SANS_SERIF")) {
                result = Typeface.SANS_SERIF;
            }
        }
        return result;
    }
	
    public static boolean isItalic(CharSequence text){
		return hasStyle(text, Typeface.ITALIC);
	}
	
	public static boolean isUnderlined(CharSequence text){
		return hasStyle(text, (1 << 2));
	}
	
	/**
	 * Plain strings and other non-Spanned text give 0.
	 */
	public static int getStyleFlags(CharSequence text) {
		int flags = 0;
		try {
			if (text instanceof Spanned) {
				Spanned spanText = (Spanned) text;
				// Test for BOLD or ITALIC
				StyleSpan[] spans = spanText.getSpans(0, spanText.length(),
						StyleSpan.class);
				// Only the first StyleSpan counts. A span of BOLD plus an UnderlineSpan gives 1 |
				// 4 = 5.
				if (spans.length > 0) {
					int flag = spans[0].getStyle();
					flags = flag;
				}
				UnderlineSpan[] spans1 = spanText.getSpans(0, spanText.length(),
						UnderlineSpan.class);
				if (spans1.length > 0) {
					flags = flags | (1 << 2);
				}
			}
		} catch (Exception e) {
			// Any failure while reading spans reports no style at all.
			flags = 0;
		}

		return flags;
	}
	
	public static Spannable buildStyledText(String text, int flags){
			Spannable spannableText  = new SpannableString(text);			
			if((flags & Typeface.BOLD) == Typeface.BOLD){
				 // With both bold and italic bits (3), one BOLD_ITALIC span covers the text;
				 // italic alone is handled only when the bold bit is clear.
				 if((flags & Typeface.BOLD_ITALIC)==Typeface.BOLD_ITALIC) {
					// INCLUSIVE_INCLUSIVE spans also cover text later inserted at either end.
					spannableText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, spannableText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				 } else {
					spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
			} else if((flags & Typeface.ITALIC) == Typeface.ITALIC){
				spannableText.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			
			if((flags & (1 << 2)) == (1 << 2)){
				spannableText.setSpan(new UnderlineSpan(), 0, spannableText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			return spannableText;
			
	}
	public static boolean isBold(CharSequence text){
		return hasStyle(text, Typeface.BOLD);
	}
	
	public static boolean hasStyle(CharSequence text, int style){
		// All bits of style must be present: a style of 3 needs both bold and italic, and a style
		// of 0 always matches.
		return (getStyleFlags(text) & style) == style;
	}

	public static boolean applyStyle(TextView target, int style) {
		try {
			//make sure any previous style is cleared first
			Spannable newText = new SpannableString(target.getText().toString());
			newText.setSpan(new StyleSpan(Typeface.NORMAL), 0, newText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			if((style & Typeface.BOLD) == Typeface.BOLD){
				 if((style & Typeface.BOLD_ITALIC)==Typeface.BOLD_ITALIC) {
					 newText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, newText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				 } else {
					 newText.setSpan(new StyleSpan(Typeface.BOLD), 0, newText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
			} else if((style & Typeface.ITALIC) == Typeface.ITALIC){
				 newText.setSpan(new StyleSpan(Typeface.ITALIC), 0, newText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			
			if((style & (1 << 2)) == (1 << 2)){
				 newText.setSpan(new UnderlineSpan(), 0, newText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			target.setText(newText);
			
		} catch (Exception e) {
			// Returns false on any exception, leaving the text as it was; true means the styled
			// text was set.
			return false;
		}

		return true;
	}

	public static int packStyleFlags(boolean bold,boolean italic, boolean underline){
		int fontStyle = Typeface.NORMAL;
		if(bold) fontStyle = fontStyle | Typeface.BOLD;
		if(italic) fontStyle = fontStyle | Typeface.ITALIC;
		// Bold plus underline packs to 1 | 4 = 5; no flags gives NORMAL (0).
		if(underline) fontStyle = fontStyle | (1<<2);
		return fontStyle;

	}
}
