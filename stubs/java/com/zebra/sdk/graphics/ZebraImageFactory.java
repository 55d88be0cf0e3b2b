// Stand-in for the Zebra Link-OS SDK ZebraImageFactory (the SDK is not served by any registry):
// wraps an Android bitmap and reports its size.
package com.zebra.sdk.graphics;

import android.graphics.Bitmap;

import java.io.IOException;

public class ZebraImageFactory {
    public static ZebraImageI getImage(final Bitmap bitmap) throws IOException {
        if (bitmap == null)
            throw new IOException("Image cannot be decoded");
        return new ZebraImageI() {
            public int getWidth() {
                return bitmap.getWidth();
            }

            public int getHeight() {
                return bitmap.getHeight();
            }
        };
    }
}
