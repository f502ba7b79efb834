// A stand-in for Google Mobile Ads' UnifiedNativeAdView, which is not served here. It wraps the
// views that show a native ad and keeps which view shows which asset, and the ad itself.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private View headlineView;
    private View callToActionView;
    private View bodyView;
    private MediaView mediaView;
    private View imageView;
    private View advertiserView;
    private View iconView;
    private UnifiedNativeAd nativeAd;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        nativeAd = ad;
    }
}
