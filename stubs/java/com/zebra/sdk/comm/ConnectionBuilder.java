// Stand-in for the Zebra Link-OS SDK ConnectionBuilder (the SDK is not served by any registry).
// There is no printer here: build() returns a connection to a stand-in printer that keeps, per
// address, every byte it was sent, so a run can see the label that reached it.
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ConnectionBuilder {

    /** What each stand-in printer received, by address ("BT:mac"). */
    public static final Map<String, ByteArrayOutputStream> received = new HashMap<>();

    public static Connection build(final String address) throws ConnectionException {
        if (address == null || !address.startsWith("BT:"))
            throw new ConnectionException("Unsupported connection string " + address);

        return new Connection() {
            private boolean open;

            public void open() {
                open = true;
            }

            public void close() {
                open = false;
            }

            public boolean isConnected() {
                return open;
            }

            public void write(byte[] data) throws ConnectionException {
                if (!open)
                    throw new ConnectionException("Connection is not open");
                synchronized (received) {
                    ByteArrayOutputStream sink = received.get(address);
                    if (sink == null)
                        received.put(address, sink = new ByteArrayOutputStream());
                    sink.write(data, 0, data.length);
                }
            }
        };
    }
}
