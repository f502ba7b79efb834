/*
 * Shows a Google publisher ad view under a small label inside a feed item and reports impressions
 * and viewing time for the item's ad. bindItem must run before measure and layout, because
 * onMeasure and onLayout read publisherAdView (assigned from outside) and promotedTextView
 * (created in bindItem). onActiveChanged feeds a ToggleDurationTracker built with this view as its
 * callback. The session start handler sends a one-time impression and counts matching refreshes
 * from FLAdManager.recentAds. The session end handler stops that counting and logs the viewed
 * metric with the session duration and the count.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.core.AppResources
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.filter.BooleanFilter
import flipboard.util.ToggleDurationTracker
import java.util.concurrent.atomic.AtomicInteger

class PublisherAdItemView(context: Context) : MarginViewGroup(context), ItemView, BooleanFilter, ToggleDurationTracker.DurationCallback {
    /**
     * bindItem overwrites this from the item; when true, the ad takes the full measure-spec size
     * and the label is hidden.
     */
    var fullBleed: Boolean = false
    var fromBriefing: Boolean = false
    /**
     * Stays true once set, so the impression event and the Firebase "see_ad" event are sent at
     * most once per view, however many sessions follow.
     */
    private var impressionTracked: Boolean = false
    lateinit var publisherAdView: PublisherAdView
    private lateinit var feedItem: FeedItem
    private lateinit var promotedTextView: FLTextView
    /**
     * Last ad dimensions computed in onMeasure, so setAdSizes runs only when they change rather
     * than on every measure pass.
     */
    private var lastWidth: Int = 0
    private var lastHeight: Int = 0
    /**
     * Makes bindItem one-shot, so a second call does not add publisherAdView or another label
     * again.
     */
    private var bound: Boolean = false
    private val visibilityTracker = ToggleDurationTracker(this)

    /**
     * A counter that starts at 0 and increments every time FLAdManager.recentAds refreshes and
     * returns this view's ad. This is for reporting.
     */
    private val impressionCount = AtomicInteger(0)

    /**
     * Holds the recentAds subscription between session start and end, and is null outside a
     * session.
     */
    private var refreshSubscription: rx.Subscription? = null

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun isFullBleed(): Boolean {
        return fullBleed
    }

    override fun getView(): PublisherAdItemView {
        return this
    }

    /**
     * Stacks the label above the ad and centres the pair vertically; both start at the same
     * horizontal offset.
     */
    protected override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val pl = paddingLeft
        val pt = paddingTop
        val pr = right - left - paddingRight
        val pb = bottom - top - paddingBottom
        val parentWidth = pr - pl
        val parentHeight = pb - pt
        // Centring offset, e.g. parentWidth 1080 px and a converted ad size of 960 px give (1080 -
        // 960) / 2 = 60.
        val adHorizontalOffset = (parentWidth - DisplayUtil.dpToPx(publisherAdView.adSize.b().toFloat(), context)) / 2

        var contentHeight = parentHeight
        contentHeight -= getHeightWithMargins(publisherAdView)
        var promotedTop = pt
        // Splits the height left over equally above the label and below the ad, e.g. 800 - 600
        // (ad) = 200 and (200 - 40 label) / 2 = 80, so the label starts at pt + 80.
        promotedTop += (contentHeight - getHeightWithMargins(promotedTextView)) / 2
        // Adds the value returned for the label, so the ad is placed that far below the label's
        // top.
        promotedTop += MarginViewGroup.layoutVerticalTop(promotedTextView, promotedTop, adHorizontalOffset, pr, Gravity.START)

        MarginViewGroup.layoutVerticalTop(publisherAdView, promotedTop, adHorizontalOffset, pr, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Int
        val height: Int
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        // Without full bleed, the size comes from the ad's own AdSize, converted from dp to px,
        // and the parent's specs are ignored.
        if (fullBleed) {
            width = widthSize
        } else {
            width = DisplayUtil.dpToPx(publisherAdView.adSize.b().toFloat(), context)
        }
        if (fullBleed) {
            height = heightSize
        } else {
            height = DisplayUtil.dpToPx(publisherAdView.adSize.a().toFloat(), context)
        }

        if (width != lastWidth || height != lastHeight) {
            lastWidth = width
            lastHeight = height
            // In full bleed, a new AdSize in dp matching the measured px is requested from the ad
            // view.
            if (fullBleed) {
                publisherAdView.setAdSizes(AdSize(DisplayUtil.pxToDp(lastWidth, context),
                        DisplayUtil.pxToDp(lastHeight, context)))
            }
        }
        measureChildView(promotedTextView, widthMeasureSpec, heightMeasureSpec)
        // The ad is always measured to exactly the cached size.
        publisherAdView.measure(
                View.MeasureSpec.makeMeasureSpec(lastWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lastHeight, View.MeasureSpec.EXACTLY))
        var measuredHeight: Int
        // With an UNSPECIFIED height, the view is as tall as padding plus the label and ad with
        // their margins; otherwise it takes the spec height. Width is always the spec width.
        measuredHeight = if (heightMode == View.MeasureSpec.UNSPECIFIED) {
            measuredHeight = paddingTop
            measuredHeight += getHeightWithMargins(promotedTextView)
            measuredHeight + getHeightWithMargins(publisherAdView) + paddingBottom
        } else {
            heightSize
        }
        setMeasuredDimension(widthSize, measuredHeight)
    }

    override fun setClickListener(resId: Int, listener: View.OnClickListener?) {

    }

    /**
     * Forwards visibility to the duration tracker and calls b() or a() on the ad view, then
     * returns the input unchanged.
     */
    override fun onActiveChanged(visible: Boolean): Boolean {
        visibilityTracker.onActiveChanged(visible)
        if (visible) {
            publisherAdView.b()
        } else {
            publisherAdView.a()
        }
        return visible
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        if (bound) {
            return
        }
        // A null item leaves the view unbound, so a later call can still bind it.
        if (item == null) {
            return
        }

        feedItem = item
        fullBleed = item.isMraidAdxFullBleed

        val padding = resources.getDimensionPixelSize(AppResources.Dimen.spacing_10)
        val adSize = publisherAdView.adSize
        // The ad's height is fixed from its AdSize, with spacing_10 as the top and bottom margins;
        // the side margins keep the defaults of the new params.
        val adHeight = DisplayUtil.dpToPx(adSize.a().toFloat(), context)
        val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, adHeight)
        params.setMargins(params.leftMargin, padding, params.rightMargin, padding)
        publisherAdView.layoutParams = params
        addView(publisherAdView)

        promotedTextView = FLTextView(context)

        promotedTextView.isAllCaps = true
        promotedTextView.setTextColor(ViewUtils.getColor(promotedTextView.context,
                AppResources.ColorRes.text_lightgray))
        val smallDiv12Size = promotedTextView.resources.getDimension(AppResources.Dimen.section_item_text_small)
        promotedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDiv12Size)
        promotedTextView.typeface = FlipboardManager.requireInstance().medium
        // Uses the item's reason text when present, else the sponsored title string.
        val adLabelText = feedItem.reason?.text ?: promotedTextView.resources.getString(AppResources.StringRes.sponsored_title)
        promotedTextView.text = adLabelText

        val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = padding
        promotedTextView.layoutParams = lp
        promotedTextView.visibility = if (fullBleed) View.GONE else View.VISIBLE
        addView(promotedTextView)
        bound = true
    }

    override fun onSessionStarted() {
        if (!impressionTracked) {
            val referredAd = feedItem.flintAd
            if (referredAd != null) {
                FLAdManager.trackImpressionEvent(referredAd.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, referredAd.impression_tracking_urls, fromBriefing)

                val analytics = FlipboardManager.requireInstance().firebaseAnalytics
                val firebaseBundle = Bundle()
                firebaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, referredAd.ad_type)
                analytics.logEvent("see_ad", firebaseBundle)
            }
            impressionTracked = true
        }
        // Reset at each session start, so the reported count covers only the current session.
        impressionCount.set(0)
        refreshSubscription = FLAdManager.recentAds.events().doOnNext { refreshedAd ->
            if (refreshedAd === feedItem.flintAd) {
                impressionCount.incrementAndGet()
            }
        }.subscribe()
    }

    override fun onSessionEnded(durationInMs: Long) {
        // Cancelled first, so no refresh is counted after the session ends, even if no metric is
        // logged below.
        refreshSubscription?.unsubscribe()
        refreshSubscription = null
        feedItem.adMetricValues?.let { metrics ->
            metrics.viewed?.let { viewedUrl ->
                val count = impressionCount.get()
                // Logs only when the item has adMetricValues with a viewed URL; a zero count is
                // sent as null.
                FLAdManager.logAdMetricWithCounts(viewedUrl, durationInMs, null, if (count != 0) count
                else null, fromBriefing)
            }
        }

    }

    override fun applyTopPadding(topPadding: Int): Boolean {
        return false
    }
}
