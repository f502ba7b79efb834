// A stand-in for Firebase Analytics, which is not served here. Events are written to the device
// log instead of being sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, name + (params != null ? " " + params : ""));
    }

    /** The screen the activity now shows; classOverride may be null. */
    public void setCurrentScreen(android.app.Activity activity, String screenName, String classOverride) {
        Log.d(TAG, "screen " + screenName + " (" + (classOverride != null ? classOverride : activity.getClass().getSimpleName()) + ")");
    }

    /** Names of event parameters. */
    public static final class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String SOURCE = "source";

        private Param() {
        }
    }
}
