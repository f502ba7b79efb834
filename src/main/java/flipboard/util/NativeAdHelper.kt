/*
 * Starts Facebook, DFP banner and DFP native ad requests and turns each SDK's callbacks into an
 * Observable of AdHolder. Each loader creates a serialized ReplaySubject and hands it to a
 * listener class that pushes the loaded holder or an error into it. The loader then returns that
 * subject, with a configured timeout on both DFP paths. loadOrderedAds runs AdRequestMapper over a
 * list of ads and keeps the best result in list order. The build and wrap helpers produce nested
 * FeedItems: a "native-ad" wrapper whose refersTo holds the content item, both pointing back at
 * the same AdHolder.
 */
package flipboard.util

import com.facebook.ads.NativeAd
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.formats.UnifiedNativeAd

import flipboard.gui.section.StoryboardUtil
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.ConfigStore
import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.toolbox.isNotNullOrEmpty
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.OneByOne
import flipboard.toolbox.subscribeOnIO

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.functions.Func2
import rx.subjects.ReplaySubject
import rx.subjects.SerializedSubject

object NativeAdHelper {

    /**
     * The result emits one holder only after every ad's stream has ended, so the slowest request
     * sets the delay; on the DFP paths that delay is bounded by the configured timeout.
     */
    @JvmStatic
    fun loadOrderedAds(ads: List<Ad>, containerWidth: Int, containerHeight: Int, adSectionItem: FeedItem?): Observable<AdHolder> {
        val serviceConfig = ServiceConfig.get()
        // This changes the caller's Ad objects themselves, before any request starts.
        if (serviceConfig.DisableOpenMeasurementSDK) {
            for (ad in ads) {
                ad.vendor_verification_scripts = null
                ad.opensdk_preembedded = false
            }
        }
        // The goal here is to load every ad (in parallel) and then return the one wanted (based on the ordered list).
        // Therefore, we'll turn failed ads into a "no-ad" ad (which will make sure every observable eventually resolves)
        // and finally return the first loaded ad (of the initially passed in list).
        val result = Observable.just(ads).concatMap(OneByOne<Ad>())
                .subscribeOnIO()
                .flatMap(AdRequestMapper(containerWidth, containerHeight, adSectionItem))
                .observeOnMain()
                .toSortedList(Func2<AdHolder, AdHolder, Int> { a, b ->
                    if (a.ad.isNoAd) {
                        // Example: for ads [A, B, C] where A fails and B and C load, the list
                        // sorts to [B, C, A] and B is emitted. If all three fail, all are no-ad,
                        // ordering falls back to list position, and A's holder is emitted.
                        if (b.ad.isNoAd) {
                            ads.indexOf(a.ad) - ads.indexOf(b.ad)
                        } else {
                            // A no-ad sorts after any loaded ad, whatever their list positions.
                            1
                        }
                    } else {
                        if (b.ad.isNoAd) {
                            -1
                        } else {
                            ads.indexOf(a.ad) - ads.indexOf(b.ad)
                        }
                    }
                })
                .map(FirstAdSelector)
        return result
    }

    /**
     * Asserts first that it runs on the UI thread. A saved dfp_ad_unit_id_override preference
     * replaces the item's unit id before the request is logged and made. With a non-empty size
     * list, a PublisherAdView gets those sizes and a DfpBannerAdListener that feeds the subject.
     * With null or empty sizes, the error is reported and pushed into the subject at once.
     */
    @JvmStatic
    fun handleDfpMraidAd(adHolder: FLAdManager.AdHolder, fromBriefing: Boolean, bannerSizes: List<DfpAdSize>? = null, targetingKeyValues: Map<String, Any>? = null): Observable<FLAdManager.AdHolder> {
        ShareHelper.assertOnUiThread("NativeAdHelper:handleDfpMraidAd")
        val dfpUnitIdOverride = FlipboardManager.instance.preferences.getString("dfp_ad_unit_id_override", null)
        if (dfpUnitIdOverride != null) {
            adHolder.ad.item.dfp_unit_id = dfpUnitIdOverride
        }
        FLAdManager.log.debug("DFP request info: Unit id: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${(bannerSizes?.map { "${it.width}x${it.height}" } ?: emptyList()).joinToString(", ")}, Targeting key values: ${(targetingKeyValues?.map { "${it.key}=${it.value}" } ?: emptyList()).joinToString(", ")}, Excluded categories: ${emptyList<String>().joinToString(", ")}")
        // ReplaySubject keeps events sent before anyone subscribes, such as the immediate no-sizes
        // error. SerializedSubject serializes calls arriving from SDK callback threads.
        val replaySubject = ReplaySubject.create<AdHolder>()
        val subject = SerializedSubject(replaySubject)
        if (bannerSizes.isNotNullOrEmpty()) {
            FlipboardManager.instance.appContext.run {
                PublisherAdView(this)
            }.apply {
                adUnitId = adHolder.ad.item.dfp_unit_id
                if (bannerSizes != null) {
                    val dfpAdSizes = bannerSizes.map { AdSize(it.width, it.height) }.toTypedArray()
                    setAdSizes(*dfpAdSizes)
                }
                adListener = DfpBannerAdListener(this, adHolder, fromBriefing, subject)
                loadAd(buildAdRequest(targetingKeyValues))
            }
        } else {
            val error = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size")
            CrashReporter.report(error, null)
            subject.onError(error)
        }
        FLAdManager.log.info("Loading DFP banner ad")
        val timeout = ConfigStore.getConfig().DfpMraidAdsTimeoutSeconds
        // If nothing arrives within DfpMraidAdsTimeoutSeconds, timeout emits a TimeoutException,
        // which BannerAdTimeoutHandler reports before it travels downstream.
        return subject.timeout(timeout, TimeUnit.SECONDS)
                .doOnError(BannerAdTimeoutHandler(timeout))
    }

    /**
     * Has the same shape as handleDfpMraidAd but with no thread check or size list. One AdLoader
     * gets DfpNativeAdLoadListener for the loaded ad and DfpNativeAdListener for failures and
     * click tracking, and both write to one subject.
     */
    @JvmStatic
    fun loadDfpNativeAd(adHolder: FLAdManager.AdHolder, fromBriefing: Boolean, targetingKeyValues: Map<String, Any>? = null): Observable<AdHolder> {
        val replaySubject = ReplaySubject.create<AdHolder>()
        val subject = SerializedSubject(replaySubject)
        val dfpUnitIdOverride = FlipboardManager.instance.preferences.getString("dfp_ad_unit_id_override", null)
        if (dfpUnitIdOverride != null) {
            adHolder.ad.item.dfp_unit_id = dfpUnitIdOverride
        }
        FLAdManager.log.debug("DFP request info: Unit id: ${adHolder.ad.item.dfp_unit_id}, Targeting key values: ${(targetingKeyValues?.map { "${it.key}=${it.value}" } ?: emptyList()).joinToString(", ")}, Excluded categories: ${emptyList<String>().joinToString(", ")}")
        val adLoader = FlipboardManager.instance.appContext.run {
            AdLoader.Builder(this, adHolder.ad.item.dfp_unit_id)
                .forUnifiedNativeAd(DfpNativeAdLoadListener(subject, adHolder))
                .withAdListener(DfpNativeAdListener(subject, adHolder, fromBriefing))
                .build()
        }
        FLAdManager.log.debug("Loading DFP native ad")
        adLoader.loadAd(buildAdRequest(targetingKeyValues))
        // The native request reuses the DfpMraidAdsTimeoutSeconds setting.
        val timeout = ConfigStore.getConfig().DfpMraidAdsTimeoutSeconds
        return subject.timeout(timeout, TimeUnit.SECONDS)
                .doOnError(NativeAdTimeoutHandler(timeout))
    }

    /**
     * Keeps each of the two fixed sizes only if its width is below width and its height plus 30 is
     * below height. Example: width 620 and height 340 keep both (330 < 340); width 400 keeps only
     * 250x300; height 330 keeps none. Without canDeliverStandardAd the list starts empty, and
     * addTinyAd appends 1x1 in either case.
     */
    @JvmStatic
    fun getBannerSizes(width: Int, height: Int, addTinyAd: Boolean, canDeliverStandardAd: Boolean): MutableList<DfpAdSize> {
        var sizes: MutableList<DfpAdSize> = mutableListOf()
        if (canDeliverStandardAd) {
            sizes = arrayListOf(
                    DfpAdSize(600, 300),
                    DfpAdSize(250, 300)
            ).filter { it.width < width && it.height + 30 < height }.toMutableList()
        }
        if (addTinyAd) {
            sizes.add(DfpAdSize(1, 1))
        }
        return sizes
    }

    /**
     * Each map entry becomes one custom targeting key. A List value is sent as its elements'
     * toString() values, and anything else as one string. A null map yields a request with no
     * custom targeting.
     */
    @JvmStatic
    private fun buildAdRequest(targetingKeyValues: Map<String, Any>?): PublisherAdRequest {
        return PublisherAdRequest.Builder().apply {
            if (targetingKeyValues != null) {
                for ((key, value) in targetingKeyValues) {
                    if (value is List<*>) {
                        addCustomTargeting(key, value.map { it.toString() })
                    } else {
                        addCustomTargeting(key, value.toString())
                    }
                }
            }
        }.build()
    }


    /**
     * Creates a Facebook NativeAd for placement_id in the app context and returns the subject fed
     * by FacebookAdListener. No timeout is added here, so the stream ends only when the listener
     * reports a load or an error.
     */
    @JvmStatic
    fun loadFacebookAd(adHolder: FLAdManager.AdHolder, fromBriefing: Boolean): Observable<AdHolder> {
        val context = FlipboardManager.instance.appContext
        val placementId = adHolder.ad.placement_id
        val facebookNativeAd = NativeAd(context, placementId)

        val subject = SerializedSubject(ReplaySubject.create<AdHolder>())
        facebookNativeAd.setAdListener(FacebookAdListener(subject, adHolder, facebookNativeAd, fromBriefing))
        FLAdManager.log.debug("requesting native facebook ad")
        facebookNativeAd.loadAd()

        return subject
    }

    /**
     * Points the ad's item, and each child of a group item, at adHolder. A single item with
     * isVideoAd, isMraidAd and isMraidAdx all false also gets its caret hidden. It is then
     * replaced in ad.item by a "native-ad" wrapper that refers to it and copies its id. Video and
     * MRAID items stay unwrapped, and a null item is left alone.
     */
    @JvmStatic
    fun wrapItemForAd(adHolder: AdHolder) {
        val feedItem = adHolder.ad.item
        if (feedItem != null) {
            feedItem.adHolder = adHolder
            if (feedItem.isGroup) {
                feedItem.items?.forEach {
                    it.adHolder = adHolder
                }
            } else {
                if (feedItem.isVideoAd || feedItem.isMraidAd || feedItem.isMraidAdx) {
                    return
                }

                val ad = adHolder.ad
                feedItem.setHideCaretIcon(true)
                val wrapperFeedItem = FeedItem().apply {
                    type = "native-ad"
                    refersTo = feedItem
                    id = feedItem.id
                    this.adHolder = adHolder
                }
                ad.item = wrapperFeedItem
            }
        }
    }

    /**
     * Prepares only storyboard items and returns the same holder, so it can be the value
     * AdRequestMapper hands to Observable.just.
     */
    @JvmStatic
    fun applyStoryBoardLayout(adHolder: AdHolder): AdHolder {
        val feedItem = adHolder.ad.item
        if (feedItem != null && feedItem.isStoryBoard) {
            StoryboardUtil.prepare(adHolder.ad.item)
        }
        return adHolder
    }

    /**
     * Read from ServiceConfig.get() on each access rather than cached here.
     */
    @JvmStatic
    val isNativeVideoAdEnabled: Boolean
        get() = ServiceConfig.get().EnableAdXNativeVideoAd

    // "_" is treated as an empty value
    @JvmStatic
    private fun nullIfPlaceholder(value: String): String? = if (value == "_" ) null else value

    /**
     * Builds a "native-adx" content item whose id uses the ad's hashCode, e.g.
     * "synthetic-dfp-native-ad-12345". Text fields pass through nullIfPlaceholder. The item is
     * wrapped in a "native-ad" item with id "ad-" plus ad_id, and both carry the UnifiedNativeAd
     * and adHolder. Only the first image is used, sized from its drawable's intrinsic width and
     * height; with no images the item has no image.
     */
    @JvmStatic
    fun buildDfpNativeItem(adData: UnifiedNativeAd, adHolder: AdHolder) = FeedItem().apply {
        id = "synthetic-dfp-native-ad-" + adData.hashCode()
        type = "native-adx"
        dfpUnifiedNativeAd = adData
        title = adData.a()?.let { nullIfPlaceholder(it) }
        strippedExcerptText = adData.c()?.let { nullIfPlaceholder(it) }
        authorDisplayName = adData.f()?.let { nullIfPlaceholder(it) }
        callToActionText = adData.e()?.let { nullIfPlaceholder(it) }
        val image = adData.images.firstOrNull()

        image?.let { adImage ->
            this.image = Image(largeURL = adImage.b().toString()).apply {
                drawable = adImage.drawable
                original_width = adImage.drawable.intrinsicWidth
                original_height = adImage.drawable.intrinsicHeight
            }
        }

        this.adHolder = adHolder
    }.let { facebookAdFeedItem ->
        FeedItem().apply {
            type = "native-ad"
            refersTo = facebookAdFeedItem
            id = "ad-" + adHolder.ad.ad_id
            dfpUnifiedNativeAd = adData
            this.adHolder = adHolder
        }
    }


    /**
     * Wraps the Facebook ad in a synthetic post item, which is in turn wrapped in a native-ad FeedItem.
     */
    @JvmStatic
    fun buildFacebookAdItem(facebookAd: NativeAd, adHolder: AdHolder): FeedItem {
        val facebookAdFeedItem = FeedItem().apply {
            id = "synthetic-facebook-ad-post" + facebookAd.id
            type = "post"

            val coverImage = facebookAd.adCoverImage
            title = facebookAd.adHeadline
            strippedExcerptText = facebookAd.adBodyText
            authorDisplayName = facebookAd.advertiserName
            callToActionText = facebookAd.adCallToAction
            // The SDK gives the cover's size but no URL for it (its MediaView draws the cover).
            image = Image(largeURL = null).apply {

                original_width = coverImage.width
                original_height = coverImage.height
            }
            // The inner post has share, like and reply actions switched off.
            canShareLink = false
            canShare = false
            canLike = false
            canReply = false
            setHideCaretIcon(true)
            this.adHolder = adHolder
        }

        return FeedItem().apply {
            type = "native-ad"
            refersTo = facebookAdFeedItem
            // Example: Facebook ad id 123 gives the wrapper "ad-123" and the inner post
            // "synthetic-facebook-ad-post123".
            id = "ad-" + facebookAd.id
            facebookNativeAd = facebookAd
            this.adHolder = adHolder
        }
    }
}
