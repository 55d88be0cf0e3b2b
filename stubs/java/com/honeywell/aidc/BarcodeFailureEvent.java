// Stand-in for the Honeywell AIDC SDK BarcodeFailureEvent (the SDK is not served by any registry).
package com.honeywell.aidc;

import java.util.EventObject;

public class BarcodeFailureEvent extends EventObject {
    public BarcodeFailureEvent(Object source) {
        super(source);
    }
}
