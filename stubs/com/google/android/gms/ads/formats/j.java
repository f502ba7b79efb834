// A stand-in for a Google Mobile Ads custom-template native ad, which is not served here. No ad
// is ever delivered, so no instance exists.
package com.google.android.gms.ads.formats;

public abstract class j {
    /** Reports a click on the asset with the given name. */
    public abstract void performClick(String assetName);

    public abstract void recordImpression();
}
