/*
 * Turns one Ad into an Observable of its loaded AdHolder, choosing the Facebook, DFP banner, DFP
 * native or direct path by ad_type and the item's flags. Successful paths then pass through
 * BrandSafetyFetcher. Any error on the way, including the unknown-type error, is caught by
 * NoAdMarker, which marks the ad no-ad and emits the holder instead. As a result each ad yields a
 * value rather than failing, which loadOrderedAds relies on when it sorts all results.
 */
package flipboard.util

import flipboard.ads.AdController
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FLAdManager.AdHolder
import flipboard.service.ServiceConfig

import rx.Observable
import rx.functions.Func1

class AdRequestMapper(
        private val containerWidth: Int,
        private val containerHeight: Int,
        private val item: FeedItem?): Func1<Ad, Observable<AdHolder>> {

    private val fromBriefing = false
    private val enoughTimeSinceLastVideoAd = true
    private val checkVideoDuration = false

    override fun call(ad: Ad): Observable<AdHolder> {
        val adHolder = AdHolder(ad)
        return (when {
            ad.ad_type == "native_facebook" -> {
                NativeAdHelper.loadFacebookAd(adHolder, fromBriefing)
            }
            ad.ad_type == "standard" && ad.item.isMraidAdx -> {
                // Banner sizes are offered only when no section item was given. With an item,
                // getBannerSizes returns an empty list, so handleDfpMraidAd errors and the ad ends
                // as no-ad.
                NativeAdHelper.handleDfpMraidAd(adHolder, fromBriefing, NativeAdHelper.getBannerSizes(containerWidth, containerHeight, false, item == null))
            }
            ad.ad_type == "native" && ad.item.isNativeAdx -> {
                NativeAdHelper.loadDfpNativeAd(adHolder, fromBriefing)
            }
            ad.isValid && !ad.isThirdPartyNetworkAd -> {
                // If we have a valid ad, we have to check now if it's a vast video that may be placed.
                var enabled = true
                if (ad.ad_type == "video") {
                    // A video ad is refused when enoughTimeSinceLastVideoAd is false, or when
                    // checkVideoDuration is on and the VAST duration exceeds
                    // PersistentVideoDurationLimitSeconds.
                    enabled = enoughTimeSinceLastVideoAd && !(checkVideoDuration && AdController.getDurationSeconds(ad.item?.vast) > ServiceConfig.get().PersistentVideoDurationLimitSeconds)
                }
                if (!enabled) {
                    Observable.error<AdHolder>(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or video duration is too long"))
                } else {
                    NativeAdHelper.wrapItemForAd(adHolder)
                    Observable.just(NativeAdHelper.applyStoryBoardLayout(adHolder))
                }
            }
            else -> {
                Observable.error<AdHolder>(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
            }
        // Fetch brand safety keys for this ad
        }).flatMap(BrandSafetyFetcher(ad, adHolder)).onErrorReturn(NoAdMarker(adHolder, ad))
    }
}
