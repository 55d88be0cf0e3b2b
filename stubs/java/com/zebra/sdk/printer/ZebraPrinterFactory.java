// Stand-in for the Zebra Link-OS SDK ZebraPrinterFactory (the SDK is not served by any registry).
// The printer it returns stores an image by sending a short record of it over the connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;

import java.nio.charset.Charset;

public class ZebraPrinterFactory {
    public static ZebraPrinter getInstance(final PrinterLanguage language, final Connection connection) {
        return new ZebraPrinter() {
            public void storeImage(String name, ZebraImageI image, int width, int height) throws ConnectionException, ZebraIllegalArgumentException {
                if (width <= 0 || height <= 0)
                    throw new ZebraIllegalArgumentException("Invalid image size");
                connection.write(("~DG" + name + "," + width + "x" + height + "\r\n").getBytes(Charset.forName("ASCII")));
            }
        };
    }
}
