// Stand-in for the Honeywell AIDC SDK exception of the same name (the SDK is not served by any registry).
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
    public ScannerUnavailableException(String message) {
        super(message);
    }
}
