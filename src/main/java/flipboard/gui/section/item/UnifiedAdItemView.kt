/*
 * Shows a native feed ad through NativeAdItemView2, wrapped in a Google UnifiedNativeAdView when
 * the unified flag is set. In unified mode the wrapper is the root view, carries the padding and
 * stays hidden until the ad view reports a session start. Without that flag, the ad view is the
 * root. bindItem registers asset views with the SDK, wires clicks and sets up per-bind vendor
 * viewability tracking through AdVerification. That tracking starts a session when the ad becomes
 * visible on the page and replaces the tracker when it leaves.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import flipboard.ads.AdVerification
import flipboard.core.AppResources
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.ContextUtil

class UnifiedAdItemView(private val context: Context, unified: Boolean) : ItemView {
    private val itemSpacing: Int = context.resources.getDimensionPixelSize(AppResources.Dimen.item_space)
    private val itemSpacingOverflow: Int = context.resources.getDimensionPixelSize(AppResources.Dimen.item_space_overflow)
    private lateinit var adItem: FeedItem
    private val rootView: ViewGroup
    internal val adView: NativeAdItemView2
    internal val unifiedAdView: UnifiedNativeAdView?
    internal var viewabilityTracker: AdVerification? = null
    /**
     * Last page-visibility value, so tracker sessions start and end only on transitions.
     */
    private var visibleOnPage = false

    init {
        adView = NativeAdItemView2(this.context)
        adView.layoutParams = ViewGroup.LayoutParams(-1, -1)
        // Padding goes on the ad view only without the wrapper; in unified mode the wrapper gets
        // it, so spacing is not applied twice.
        if (!unified) {
            adView.setPadding(itemSpacing, itemSpacing, itemSpacing, itemSpacingOverflow)
        }

        unifiedAdView = if (unified) {
            val unifiedAd = UnifiedNativeAdView(this.context)
            unifiedAd.layoutParams = ViewGroup.LayoutParams(-1, -1)
            unifiedAd.addView(adView)
            unifiedAd.setPadding(itemSpacing, itemSpacing, itemSpacing, itemSpacingOverflow)
            unifiedAd.visibility = View.GONE
            unifiedAd
        } else {
            null
        }
        rootView = unifiedAdView ?: adView
    }

    override fun getView(): View {
        return rootView
    }

    override fun getItem(): FeedItem {
        return adItem
    }

    override fun isFullBleed(): Boolean {
        return false
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        if (item == null) {
            return
        }
        this.adItem = item
        // An item without refersTo is stored, but no listeners or trackers are set.
        val referredAd = item.refersTo ?: return
        adView.setItem(adItem)
        unifiedAdView?.let { view ->
            if (adView.adItem.dfpUnifiedNativeAd != null) {
                view.setHeadlineView(adView.titleView)
                view.setCallToActionView(adView.callToActionButton)
                view.setBodyView(adView.excerptTextView)
                if (adView.dfpMediaView.visibility == View.VISIBLE)
                    view.setMediaView(adView.dfpMediaView)
                else if (adView.imageView.visibility == View.VISIBLE)
                    view.setImageView(adView.imageView)

                view.setAdvertiserView(
                    if (adView.publisherView.visibility == View.VISIBLE) adView.publisherView
                    else view.getAdvertiserView()
                )

                if (adView.publisherLogoView.visibility == View.VISIBLE)
                    view.setIconView(adView.publisherLogoView)

                // Set after every asset view is registered.
                view.setNativeAd(adView.adItem.dfpUnifiedNativeAd)
            }
        }

        adView.setOnClickListener {
            FLAdManager.handleAdClick(
                ContextUtil.getActivity(adView),
                section,
                referredAd.flintAd,
                referredAd.sourceURL
            )
            FLAdManager.trackAdClick(referredAd.clickValue, referredAd.clickTrackingUrls, referredAd.flintAd, false)
        }

        // On hidden→visible the tracker starts a session and records an impression. On
        // visible→hidden it ends the session and a fresh tracker is created for the next
        // appearance.
        adView.onPageOffsetChanged = { visible ->
            viewabilityTracker?.let { tracker ->
                if (!visibleOnPage && visible) {
                    tracker.startSession()
                    tracker.trackImpression()
                } else if (visibleOnPage && !visible) {
                    tracker.endSession()
                    startViewabilityTracking()
                }
            }
            visibleOnPage = visible
        }

        adView.onSessionBegun = {
            unifiedAdView?.visibility = View.VISIBLE
        }

        adView.onSessionEnded = {
            unifiedAdView?.visibility = View.GONE
        }

        // On rebind, an open session on the old tracker is ended before the tracker is dropped and
        // visibility state is reset.
        if (visibleOnPage) viewabilityTracker?.endSession()
        viewabilityTracker = null
        visibleOnPage = false
        val flintAd = adItem.flintAd

        // Facebook and native AdX ads are not tracked for viewability here
        if (flintAd?.sub_type != "facebook" && flintAd?.sub_type != "native_adx")
            startViewabilityTracking()
    }

    private fun startViewabilityTracking() {
        // A tracker is created only when the ad has vendor verification scripts.
        adItem.flintAd?.vendor_verification_scripts?.let { vendorVerificationScripts ->
            viewabilityTracker = AdVerification.create(adView, context, vendorVerificationScripts)
        }
    }

    override fun setClickListener(resId: Int, listener: View.OnClickListener?) {

    }

    override fun applyTopPadding(topPadding: Int): Boolean {
        return false
    }
}
