// A stand-in for the Helpshift help-desk SDK, which is not served here. There is no help desk to
// reach: each request is written to the device log.
package com.helpshift.support;

import android.app.Activity;
import android.util.Log;

public final class Support {
    private static final String TAG = "Support";

    private Support() {
    }

    /** Would show the help articles over the activity. */
    public static void showFAQs(Activity activity) {
        Log.i(TAG, "help articles requested from " + activity.getClass().getSimpleName());
    }

    /** Would open a conversation with support over the activity. */
    public static void showConversation(Activity activity) {
        Log.i(TAG, "support conversation requested from " + activity.getClass().getSimpleName());
    }
}
