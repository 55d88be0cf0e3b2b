// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: Firebase's cloud cannot be
// reached here, so nothing delivers messages by itself. A test (or the host's part) hands a
// message to the service by calling onMessageReceived, as the SDK would on a MESSAGING_EVENT.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
