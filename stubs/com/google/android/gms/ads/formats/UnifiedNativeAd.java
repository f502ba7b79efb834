// A stand-in for Google Mobile Ads' UnifiedNativeAd, which is not served here. The stand-in
// AdLoader never delivers an ad, so no instance exists.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.i;

import java.util.List;

public abstract class UnifiedNativeAd {
    /** The headline. */
    public abstract String a();

    /** The body text. */
    public abstract String c();

    /** The call to action. */
    public abstract String e();

    /** The advertiser's name. */
    public abstract String f();

    public abstract List<Image> getImages();

    public abstract i getVideoController();

    /** The video controller; the same as getVideoController. */
    public abstract i j();

    public abstract Image getIcon();

    /** An image of a native ad. */
    public abstract static class Image {
        /** The image's address. */
        public abstract Uri b();

        public abstract Drawable getDrawable();
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
