/*
 * Reads and writes plain text on the system clipboard through the ClipboardManager of
 * WireFragment's current activity, which is looked up again on every call.
 */
package com.obsavio.android.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.obsavio.android.WireFragment;

class ClipboardUtil {
    private static ClipboardManager getClipboard() {
        return (ClipboardManager) WireFragment.getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    }

	public static String getClipboardText() {
		ClipboardManager clipboard = getClipboard();
        String clipboardText = "";
        // Gives an empty string when there is no primary clip or it has no items; only the first
        // item is read, and coerceToText turns even a non-text item into a string.
        if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0) {
            clipboardText = clipboard.getPrimaryClip().getItemAt(0).coerceToText(WireFragment.getCurrentActivity().getApplicationContext()).toString();
        }
        return clipboardText;
	}
	
	public static void setClipboardText(String clipString) {
		// The given string serves as both the clip label and the item text, with the single MIME
		// type text/plain.
		ClipData clip = new ClipData(clipString, new String[]{ "text/plain" }, new ClipData.Item(clipString));
        getClipboard().setPrimaryClip(clip);
	}
}
