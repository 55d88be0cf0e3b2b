// Stand-in for Firebase's InstanceIdResult (Firebase's cloud cannot be reached here): the
// instance id and the messaging token issued for it.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
