// Stand-in for the Zebra Link-OS SDK class of the same name (the SDK is not served by any registry).
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
