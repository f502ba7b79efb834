/*
 * Receives the loaded UnifiedNativeAd for loadDfpNativeAd. It either errors the shared subject or
 * stores a built FeedItem on the holder, then emits the holder once and completes.
 */
package flipboard.util

import com.google.android.gms.ads.formats.UnifiedNativeAd

import flipboard.service.FLAdManager

import rx.subjects.SerializedSubject

class DfpNativeAdLoadListener(
        private val subject: SerializedSubject<FLAdManager.AdHolder, FLAdManager.AdHolder>,
        private val adHolder: FLAdManager.AdHolder
): UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
        FLAdManager.log.debug("DFP native ad loaded")
        // The ad is refused whenever j().b() is true while EnableAdXNativeVideoAd is off.
        if (unifiedNativeAd.j().b() && !NativeAdHelper.isNativeVideoAdEnabled) {
            subject.onError(IllegalStateException("Video ads from DFP is not supported yet"))
        } else {
            adHolder.ad.item = NativeAdHelper.buildDfpNativeItem(unifiedNativeAd, adHolder)
            subject.onNext(adHolder)
            subject.onCompleted()
        }
    }
}
