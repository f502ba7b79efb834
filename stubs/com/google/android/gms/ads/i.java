// A stand-in for Google Mobile Ads' video controller of a native ad, which is not served here.
// The stand-in loaders never deliver an ad, so no instance exists.
package com.google.android.gms.ads;

public abstract class i {
    /** Whether the ad has video content. */
    public abstract boolean b();

    /** The aspect ratio of the video. */
    public abstract float c();
}
