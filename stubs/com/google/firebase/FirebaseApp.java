// A stand-in for Firebase's FirebaseApp, which is not served here. The stand-in Firebase services
// keep their state in memory and need no set-up.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private FirebaseApp() {
    }

    /** Called once at start; there is nothing to connect to. */
    public static void initializeApp(Context context) {
    }
}
