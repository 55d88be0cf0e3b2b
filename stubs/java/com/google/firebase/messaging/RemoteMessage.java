// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase's cloud cannot be reached
// here): a message carrying the data payload the sender put in it.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data == null ? new HashMap<String, String>() : data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
