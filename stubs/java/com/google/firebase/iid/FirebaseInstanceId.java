// Stand-in for Firebase's FirebaseInstanceId: Firebase's cloud cannot be reached here, so the
// device's instance id and its messaging token are made locally (a random id, kept for the
// process) and handed back through a completed task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Task.forResult((InstanceIdResult) new InstanceIdResult() {
            public String getId() {
                return id;
            }

            public String getToken() {
                return "local:" + id;
            }
        });
    }
}
