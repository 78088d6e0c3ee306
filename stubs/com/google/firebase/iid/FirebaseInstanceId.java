// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, not served by the registry).
// Without the messaging service no push token is issued, so getToken answers null.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
