/*
 * Shows a sponsored MRAID ad in a feed cell, with a label row above a web-based ad container that
 * is scaled to fit the cell. bindItem runs once per view. It sizes the container from the item's
 * dp size, wires native-feature callbacks that record a click before acting, and loads the wrapped
 * ad script into the web view. onMeasure computes a scale factor and stores the scaled size, which
 * onLayout reads to center the label and ad, so measure must run before layout. The first session
 * start logs the impression and starts verification; detaching ends verification only after an
 * impression was logged.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics
import com.iab.omid.library.flipboard.ScriptInjector

import flipboard.activities.FlipboardActivity
import flipboard.ads.AdScriptStore
import flipboard.ads.AdVerification
import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.getDimension
import flipboard.model.FeedItem
import flipboard.mraid.MraidScripts
import flipboard.mraid.MraidView
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.filter.BooleanFilter
import flipboard.toolbox.getColor
import flipboard.util.ContextUtil
import flipboard.util.IntentLauncher
import flipboard.util.ToggleDurationTracker

import kotlin.math.min

class MraidAdItemView(context: Context) : MarginViewGroup(context), ItemView, BooleanFilter, ToggleDurationTracker.DurationCallback {

    private val promotedTextView: TextView by bindView(this, R.id.mraid_ad_promotion)

    private val itemSpaceOverflow: Int by getDimension(this, R.dimen.item_space_overflow)

    private val mraidView: MraidView by bindView(this, R.id.mraid_container)

    /**
     * Set only in bindItem with a non-null item; getItem, trackClick and onSessionStarted read it,
     * so they fail if called before a successful bind.
     */
    private lateinit var contentItem: FeedItem
    private var adTracker: AdVerification? = null
    /**
     * Set the first time a session starts with a flint ad present; it blocks repeat impression
     * tracking and gates ending the verification session on detach.
     */
    private var impressionLogged = false
    override fun getItem(): FeedItem = contentItem

    var lightBackground = false
    private val visibilityTracker = ToggleDurationTracker(this)

    /**
     * Makes bindItem one-shot: later calls, even with a different item, keep the ad already
     * loaded.
     */
    private var bound = false

    /**
     * Ad size after scaling, written by onMeasure and read by onLayout for centering; both are 0
     * until the first measure.
     */
    private var scaledWidth: Int = 0
    private var scaledHeight: Int = 0

    /**
     * Called from the MraidView loaded callback set in bindItem; it may stay null.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.item_mraid_ad, this)
        // Equal top and bottom padding, which onMeasure subtracts from the available height.
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        if (bound) {
            return
        }
        // A null item returns before bound is set, so a later call with a real item can still
        // bind.
        if (item == null) {
            return
        }
        contentItem = item
        // The tracker may be null, and every use of it in this class is null-safe.
        adTracker = AdVerification.create(this, context, item.flintAd?.vendor_verification_scripts)

        if (lightBackground) {
            setBackgroundColor(getColor(context, R.color.paper_white))
        }

        val reason = item.reason
        // Uses the sponsored title when the item has no reason or the reason has no text.
        val displayText = reason?.text ?: resources.getString(R.string.sponsored_title)
        promotedTextView.text = displayText

        val size = contentItem.size
        // Without a size, the container keeps the layout params from the inflated layout, and
        // onMeasure treats those as the ad size.
        if (size != null) {
            val mraidViewLayoutParams = mraidView.layoutParams
            mraidViewLayoutParams.width = DisplayUtil.dpToPixels(size.width.toFloat(), ContextUtil.getActivity(this))
            mraidViewLayoutParams.height = DisplayUtil.dpToPixels(size.height.toFloat(), ContextUtil.getActivity(this))
        }

        mraidView.setUserAgentFormatter { userAgent -> userAgent }
        // Only TEL and SMS are offered to the ad as native features.
        mraidView.setSupportedFeatures(mutableListOf(
                MraidView.NativeSupportedFeatures.TEL,
                MraidView.NativeSupportedFeatures.SMS))
        // Each native-feature handler below calls trackClick before performing its action.
        mraidView.setMraidNativeFeatureOpenBrowser { url: String ->
            trackClick()
            FLAdManager.handleAdClick(ContextUtil.getActivity(this), section, contentItem.flintAd, url)
        }
        mraidView.setMraidNativeFeatureCallTel { url: String ->
            trackClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            ContextUtil.getActivity(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { url: String ->
            trackClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            ContextUtil.getActivity(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { url: String ->
            trackClick()
            // Builds a throwaway video item whose id and source are both the requested URL, so the
            // regular item opener can play it.
            val videoItem = FeedItem()
            videoItem.id = url
            videoItem.sourceURL = url
            videoItem.type = "video"
            videoItem.dateCreated = System.currentTimeMillis()
            IntentLauncher.openFeedItem(ContextUtil.getActivity(this), videoItem, "layout")
        }

        // Lets the back key collapse an expanded ad; it is registered on expand and removed on
        // close, so it is active only while the ad is expanded.
        val backPressedListener = FlipboardActivity.OnBackPressedListener {
            mraidView.controller.close()
            true // Back press handled
        }

        mraidView.setMraidViewLoaded { onMraidViewLoaded?.invoke() }
        mraidView.setMraidViewExpanded {
            val metrics = contentItem.metricValues
            FLAdManager.logAdMetric(metrics?.tap_to_expand, contentItem.flintAd, true, false)
            ContextUtil.getActivity(this).registerOnBackPressedListener(backPressedListener)
        }
        mraidView.setMraidViewClosed {
            val metrics = contentItem.metricValues
            FLAdManager.logAdMetric(metrics?.collapse, contentItem.flintAd, true, false)
            ContextUtil.getActivity(this).unregisterOnBackPressedListener(backPressedListener)
        }

        val preEmbedded: Boolean = contentItem.flintAd?.opensdk_preembedded ?: false
        val script = contentItem.script ?: ""

        // Resets the web view to a blank page and the MRAID state to LOADING before any ad content
        // is loaded.
        mraidView.webView.loadUrl("about:blank")
        mraidView.state = MraidView.State.LOADING

        // An empty or missing script leaves the blank page. When the ad is pre-embedded, the Open
        // Measurement script content from AdScriptStore is injected into the wrapped HTML.
        if (!TextUtils.isEmpty(script)) {
            val scriptToLoad = if (preEmbedded) {
                val adHtml = MraidScripts.wrapScript(script, mraidView.context)
                ScriptInjector.injectScriptContentIntoHtml(AdScriptStore.getScriptContent(mraidView.context), adHtml)
            } else {
                MraidScripts.wrapScript(script, mraidView.context)
            }

            mraidView.webView.loadDataWithBaseURL(null, scriptToLoad, "text/html", "UTF-8", null)
        }
        bound = true
    }

    /**
     * Fits the ad into the space below the label and caps the scale at 1.1. A wider-than-tall ad
     * scales by width if the scaled height still fits; otherwise the ad scales by height. Example:
     * 1000x900 available and a 100 px label leave 800 for the ad. A 320x50 ad gives scaleX 3.125
     * and scaleY 16, and since 800 > 156.25 the width scale wins. The cap then makes the scale
     * 1.1, so the scaled size is 352x55.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)

        val availableWidth = maxWidth - paddingLeft - paddingRight
        val availableHeight = maxHeight - paddingTop - paddingBottom

        val adWidth = mraidView.layoutParams.width
        val adHeight = mraidView.layoutParams.height

        measureChildView(promotedTextView, widthMeasureSpec, heightMeasureSpec)
        val promotedTextViewHeight = getHeightWithMargins(promotedTextView)
        val mraidViewAvailableHeight: Int = availableHeight - promotedTextViewHeight

        val scaleX = availableWidth / adWidth.toFloat()
        val scaleY = mraidViewAvailableHeight / adHeight.toFloat()

        val scale = min(
                if (adWidth > adHeight && mraidViewAvailableHeight > adHeight * scaleX) scaleX else scaleY,
                1.1f // Never scale more than 10% larger than intended size.
        )

        scaledWidth = (adWidth * scale).toInt()
        scaledHeight = (adHeight * scale).toInt()

        if (scaledWidth < maxWidth) {
            // Remove the left margin.
            val marginLayoutParams = promotedTextView.layoutParams as ViewGroup.MarginLayoutParams
            marginLayoutParams.leftMargin = 0
        }

        // The container is measured at its unscaled size and drawn scaled. Scaling pivots on the
        // view center by default, so shifting by half the size change lines the scaled top-left
        // corner up with the laid-out position.
        mraidView.scaleX = scale
        mraidView.scaleY = scale
        mraidView.translationX = (scaledWidth - adWidth) / 2f
        mraidView.translationY = (scaledHeight - adHeight) / 2f
        val toMeasureWidth = MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY)
        val toMeasureHeight = MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY)
        mraidView.measure(toMeasureWidth, toMeasureHeight)

        // Always takes the full size offered by the specs, whatever the ad size.
        setMeasuredDimension(maxWidth, maxHeight)
    }

    /**
     * Centers the label and the ad as one block, using the scaled size from onMeasure. Example: a
     * 1000x1000 cell with 20 px top and bottom padding, a 352x55 ad and a 100 px label gives a
     * left of (1000-0-352)/2 = 324 and a top of 20 + (980-20-55-100)/2 = 422.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        var top = paddingTop
        val maxHeight = b - t - paddingBottom
        val maxWidth = r - l - paddingRight

        val promotedTextViewHeight = getHeightWithMargins(promotedTextView)

        val horizontalCentering = (maxWidth - left - scaledWidth) / 2

        val verticalCentering = (maxHeight - top - scaledHeight - promotedTextViewHeight) / 2

        top += verticalCentering

        top += layoutVerticalTop(promotedTextView, top, horizontalCentering, maxWidth, Gravity.START)

        // The ad is placed at the advanced top, directly below the label.
        layoutVerticalTop(mraidView, top, horizontalCentering, maxWidth, Gravity.START)
    }

    /**
     * The tracker holds this view as its DurationCallback; the return value simply echoes the
     * visibility.
     */
    override fun onActiveChanged(visible: Boolean): Boolean {
        visibilityTracker.onActiveChanged(visible)
        return visible
    }

    /**
     * A verification session starts on every session start. The impression URLs, the analytics
     * see_ad event and the verification impression fire only on the first start, and only when the
     * item has a flint ad.
     */
    override fun onSessionStarted() {
        adTracker?.startSession()
        if (!impressionLogged) {
            val flintAd = contentItem.flintAd
            if (flintAd != null) {
                FLAdManager.trackImpressionEvent(flintAd.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, flintAd.impression_tracking_urls, false)

                val firebaseAnalytics = FlipboardManager.requireInstance().firebaseAnalytics
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, flintAd.ad_type)
                firebaseAnalytics.logEvent("see_ad", bundle)
                adTracker?.trackImpression()
                impressionLogged = true
            }
        }
    }

    /**
     * Empty: session durations are not reported.
     */
    override fun onSessionEnded(duration: Long) {
    }

    /**
     * Dropping the tracker makes later detaches skip this block; if no impression was logged, the
     * tracker is kept.
     */
    override fun onDetachedFromWindow() {
        if (impressionLogged) {
            adTracker?.endSession()
            adTracker = null
        }
        super.onDetachedFromWindow()
    }

    override fun getView(): MraidAdItemView = this

    override fun isFullBleed(): Boolean = false

    /**
     * Click listeners are ignored; taps on the ad are handled through the MRAID callbacks set in
     * bindItem.
     */
    override fun setClickListener(id: Int, listener: OnClickListener?) {}

    override fun applyTopPadding(topPadding: Int): Boolean {
        return false
    }

    /**
     * Reports the bound item's click value and tracking URLs; its only callers are the
     * native-feature handlers set in bindItem.
     */
    private fun trackClick() {
        FLAdManager.trackAdClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, false)
    }
}
