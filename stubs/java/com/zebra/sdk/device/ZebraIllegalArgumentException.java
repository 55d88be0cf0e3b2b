// Stand-in for the Zebra Link-OS SDK class of the same name (the SDK is not served by any registry).
package com.zebra.sdk.device;

public class ZebraIllegalArgumentException extends Exception {
    public ZebraIllegalArgumentException(String message) {
        super(message);
    }
}
