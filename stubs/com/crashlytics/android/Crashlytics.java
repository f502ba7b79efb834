// A stand-in for Crashlytics, which is not served here. What would go with a crash report (log
// lines, keys, the user id, caught exceptions) is written to the device log instead.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    /** Sets a key for the report; the same as setString. */
    public static void a(String key, String value) {
        setString(key, value);
    }

    /** Sets the user the reports belong to; null clears it. */
    public static void b(String userIdentifier) {
        Log.i(TAG, "user = " + userIdentifier);
    }

    /** Records a caught exception as a non-fatal. */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }
}
