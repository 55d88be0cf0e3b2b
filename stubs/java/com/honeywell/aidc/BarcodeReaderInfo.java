// Stand-in for the Honeywell AIDC SDK BarcodeReaderInfo (the SDK is not served by any registry).
package com.honeywell.aidc;

public final class BarcodeReaderInfo {
    private final String name;

    BarcodeReaderInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
