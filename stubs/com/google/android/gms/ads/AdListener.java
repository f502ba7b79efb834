// A stand-in for Google Mobile Ads' AdListener; Google Mobile Ads is not served here. The
// stand-in ad views and loaders only ever report that no ad was available.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Error code for a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    /** Called when the ad is clicked. */
    public void a() {
    }

    /** Called when an impression of the ad is recorded. */
    public void f() {
    }
}
