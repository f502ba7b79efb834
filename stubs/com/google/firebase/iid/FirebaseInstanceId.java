// A stand-in for Firebase Instance ID, which is not served here. It hands out one random token
// per process, as there is no messaging server to register with.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The push token of this app instance. */
    public String e() {
        return token;
    }
}
