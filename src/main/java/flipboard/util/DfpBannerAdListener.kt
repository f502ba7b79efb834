/*
 * Feeds a PublisherAdView's load result into the subject returned by handleDfpMraidAd. On load it
 * records the size actually served and sets ad_type to "standard" and the item type to
 * "mraid-adx". It then builds a PublisherAdItemView holding the loaded view, wraps the item, and
 * emits the holder once before completing. On failure it errors the subject with the SDK error
 * code, so the stream ends either way.
 */
package flipboard.util

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.doubleclick.PublisherAdView

import flipboard.gui.section.item.PublisherAdItemView
import flipboard.model.DfpAdSize
import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import flipboard.service.FlipboardManager

import java.io.IOException

import rx.subjects.SerializedSubject

class DfpBannerAdListener(
        private val publisherAdView: PublisherAdView,
        private val adHolder: AdHolder,
        private val fromBriefing: Boolean,
        private val subject: SerializedSubject<AdHolder, AdHolder>
): AdListener() {

    override fun onAdLoaded() {
        FLAdManager.log.debug("DFP banner ad loaded")
        FLAdManager.log.debug(publisherAdView.adSize.toString())
        // The served size replaces any requested list, leaving exactly one entry, e.g. 250x300
        // when the smaller banner won.
        adHolder.ad.item.dfp_ad_sizes = listOf(DfpAdSize(publisherAdView.adSize.width, publisherAdView.adSize.height))

        adHolder.ad.ad_type = "standard"

        adHolder.ad.item.type = "mraid-adx"
        adHolder.view = FlipboardManager.instance.appContext.run {
            PublisherAdItemView(this).apply {
                fromBriefing = this@DfpBannerAdListener.fromBriefing
                publisherAdView = this@DfpBannerAdListener.publisherAdView
                this.bindItem(null, adHolder.ad.item)
            }
        }

        NativeAdHelper.wrapItemForAd(adHolder)
        subject.apply {
            onNext(adHolder)
            onCompleted()
        }
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        FLAdManager.log.debug("DFP banner ad failed to load (%s)", errorCode)
        subject.onError(IOException("DFP Ad failed to load, error code $errorCode"))
    }

    override fun a() {
        super.a()
        // Click tracking is skipped when the ad has no item.
        adHolder.ad.item?.let {
            FLAdManager.trackAdClick(it.clickValue, it.clickTrackingUrls, it.flintAd, fromBriefing)
        }
    }
}
