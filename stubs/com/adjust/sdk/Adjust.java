// A stand-in for the Adjust attribution SDK, which is not served here. Tracked events are written
// to the device log.
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {
    private Adjust() {
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d("Adjust", "event " + event.getEventToken());
    }
}
