// A stand-in for the IAB Open Measurement SDK (the maker's build of it), which is not fetched here.
// No measurement scripts run: activation always succeeds and the sessions only keep their state.
package com.iab.omid.library.flipboard;

import android.content.Context;

public final class Omid {
    private Omid() {
    }

    /** Readies the SDK; true once it is active. */
    public static boolean activate(Context context) {
        return true;
    }
}
