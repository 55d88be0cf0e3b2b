/*
 * Input filter that caps text at maxLength by accepting, truncating or rejecting each edit
 * according to how much room remains once the replaced range is removed.
 */
package com.brinetia.mobileclient.ui;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxLengthInputFilter implements InputFilter {
    private int maxLength;

    public MaxLengthInputFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start,
                               int end, Spanned dest, int dstart, int dend) {

        // For example, with maxLength 10, 8 characters present and 2 of them being replaced,
        // allowed is 10 - 6 = 4, so a 6-character insert is cut to its first 4.
        int allowed = maxLength - (dest.length() - (dend - dstart));

        //no room left
        if (allowed <= 0) return "";
            //accept original
        else if (allowed >= end - start) return null;
        else
            return source.subSequence(start, start + allowed);
    }
}
