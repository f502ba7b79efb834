/*
 * Receives failure events from the DFP native AdLoader built in loadDfpNativeAd and errors the
 * shared subject with an IOException carrying the SDK code. Its a() override tracks a click
 * through FLAdManager with the ad's click value and tracking URLs, and f() does nothing.
 */
package flipboard.util

import com.google.android.gms.ads.AdListener

import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder

import java.io.IOException

import rx.subjects.SerializedSubject

class DfpNativeAdListener(
        private val subject: SerializedSubject<AdHolder, AdHolder>,
        private val adHolder: AdHolder,
        private val fromBriefing: Boolean) : AdListener() {

    override fun f() {
        // We don't care about this one
    }

    override fun a() {
        FLAdManager.trackAdClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad, fromBriefing)
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        FLAdManager.log.debug("DFP native ad request failed to load, error code ({$errorCode})")
        subject.onError(IOException("DFP native ad request failed to load, error code ({$errorCode})"))
    }
}
