// Stand-in for Play services' OnCompleteListener (the served Firebase SDK's task library is not on
// the class path here; only the local Firebase stand-ins complete tasks).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
