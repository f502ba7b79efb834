/*
 * Turns a Facebook NativeAd's callbacks into events on the subject from loadFacebookAd. A load
 * builds the wrapped FeedItem and emits the holder once before completing. An error becomes an
 * IOException, and a click is tracked through FLAdManager.
 */
package flipboard.util

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener

import flipboard.service.FLAdManager
import flipboard.toolbox.Format

import java.io.IOException

import rx.subjects.SerializedSubject

class FacebookAdListener(private val subject: SerializedSubject<FLAdManager.AdHolder, FLAdManager.AdHolder>, private val adHolder: FLAdManager.AdHolder, private val nativeAd: NativeAd, private val fromBriefing: Boolean) : NativeAdListener {
    override fun onError(ad: Ad, error: AdError?) {
        // A null AdError still ends the stream, with a fixed message. Otherwise message X and code
        // 7 give "Facebook error X (7)".
        subject.onError(IOException(if (error != null) Format.format("Facebook error %s (%s)", error.errorMessage, error.errorCode) else "Facebook error, error object is null"))
    }

    override fun onAdLoaded(ad: Ad) {
        FLAdManager.log.debug("native facebook ad loaded")
        // The item is built from the constructor's nativeAd, not from the callback's ad argument.
        adHolder.ad.item = NativeAdHelper.buildFacebookAdItem(nativeAd, adHolder)
        subject.onNext(adHolder)
        subject.onCompleted()
    }

    override fun onAdClicked(ad: Ad) {
        FLAdManager.trackAdClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad, fromBriefing)
        FLAdManager.log.debug("native facebook ad clicked")
    }

    // The SDK's listener also reports impressions and media downloads; neither is used here.
    override fun onLoggingImpression(ad: Ad) {}

    override fun onMediaDownloaded(ad: Ad) {}
}

