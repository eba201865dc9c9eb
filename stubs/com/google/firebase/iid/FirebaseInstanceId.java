// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid) com.google.firebase.iid.FirebaseInstanceId:
// Firebase can't be reached, so the token is an id made on this device, the same for the whole process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        // Never null, unlike Firebase before a token exists.
        return token;
    }
}
