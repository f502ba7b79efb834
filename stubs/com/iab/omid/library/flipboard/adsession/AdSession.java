// A stand-in for the IAB Open Measurement SDK's AdSession (see Omid): the measurement of one ad
// view between start and finish. Nothing is measured; the session keeps its view and its state.
package com.iab.omid.library.flipboard.adsession;

import android.view.View;

import java.lang.ref.WeakReference;

public final class AdSession {
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private WeakReference<View> adView = new WeakReference<>(null);
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession(configuration, context);
    }

    /** The view whose viewability is measured; a finished session keeps no view. */
    public void registerAdView(View view) {
        if (!finished) {
            adView = new WeakReference<>(view);
        }
    }

    public void start() {
    }

    public void finish() {
        if (!finished) {
            finished = true;
            adView.clear();
        }
    }
}
