// Stand-in for the Zebra Link-OS SDK connection interface (the SDK is not served by any registry).
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void close() throws ConnectionException;

    boolean isConnected();

    void write(byte[] data) throws ConnectionException;
}
