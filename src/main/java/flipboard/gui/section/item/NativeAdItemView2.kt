/*
 * Renders a sponsored feed item as a vertical card: media at the top, then title, publisher line
 * and excerpt, with the action container pinned to the bottom and the ad-choices container laid
 * over the top end. setItem fills the text, makes at most one of the three media views visible and
 * records its aspect ratio. onMeasure and onLayout then size and place whichever media view is
 * visible, and the excerpt gets only the height left over. Attaching and detaching register and
 * unregister the view with the Facebook native ad, and visibility changes drive a duration tracker
 * whose session callbacks log view metrics.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.facebook.ads.AdChoicesView

import flipboard.res.AppResources
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.setTextOrGone
import flipboard.toolbox.filter.BooleanFilter
import flipboard.util.ImageManager
import flipboard.util.ToggleDurationTracker
import kotlin.math.roundToInt

open class NativeAdItemView2(context: Context) : MarginViewGroup(context), BooleanFilter, ToggleDurationTracker.DurationCallback {

    /**
     * Lower bound on the width-to-height ratio used for the media, so raising it makes the media
     * shorter; the default 0 lets the item's own ratio win.
     */
    var minImageAspectRatio: Float = 0f
    /**
     * Set by setItem from the chosen media; a value of 0 falls back to 1.91 in
     * imageOrVideoAspectRatio.
     */
    private var imageAspectRatio: Float = 1.91f
    /**
     * Set after registering with the Facebook ad and cleared on detach, so each attachment
     * registers and unregisters at most once.
     */
    private var attachedToFacebook: Boolean = false
    /**
     * Records whether setItem gave the excerpt any text, so onMeasure can show it again after an
     * earlier pass hid it for lack of room.
     */
    private var hasExcerpt: Boolean = false
    internal val titleView: TextView by findView(AppResources.IdRes.constructed_native_ad_title)
    private val sponsoredTextView: TextView by findView(AppResources.IdRes.constructed_native_ad_promoted_text)
    internal val callToActionButton: TextView by findView(AppResources.IdRes.constructed_native_ad_call_to_action)
    internal val imageView: FLMediaView by findView(AppResources.IdRes.constructed_native_ad_image)
    internal val excerptTextView: TextView by findView(AppResources.IdRes.constructed_native_ad_excerpt)
    private val actionContainerView: ViewGroup by findView(AppResources.IdRes.constructed_native_ad_action_container)
    internal val publisherView: TextView by findView(AppResources.IdRes.constructed_native_ad_publisher)
    private val advertiserView: FLTextView by findView(AppResources.IdRes.constructed_native_ad_advertiser)
    private val facebookMediaView: com.facebook.ads.MediaView by findView(AppResources.IdRes.constructed_native_ad_facebook_mediaview)
    internal val dfpMediaView: com.google.android.gms.ads.formats.MediaView by findView(AppResources.IdRes.constructed_native_ad_dfp_mediaview)
    private val adChoicesViewContainer: ViewGroup by findView(AppResources.IdRes.constructed_native_ad_choices_container)
    internal val publisherLogoView: FLMediaView by findView(AppResources.IdRes.constructed_native_ad_publisher_logo)

    /**
     * With minImageAspectRatio 2 and an item ratio of 1.5, 2 is used, so a 1000 px wide card asks
     * for 500 px of media height instead of 667.
     */
    private val imageOrVideoAspectRatio: Float
        get() = Math.max(minImageAspectRatio, if (imageAspectRatio == 0f) 1.91f else imageAspectRatio)
    /**
     * Checks the Facebook view first, then DFP, so measure and layout act on the view setItem made
     * visible; imageView is returned even when it is GONE.
     */
    private val imageOrVideoView: View
        get() = when {
            facebookMediaView.visibility == View.VISIBLE -> facebookMediaView
            dfpMediaView.visibility == View.VISIBLE -> dfpMediaView
            else -> imageView
        }
    /**
     * Read again in onAttachedToWindow, so setItem must run before the view is attached or the
     * lateinit access throws.
     */
    internal lateinit var adItem: FeedItem
    private lateinit var contentItem: FeedItem
    /**
     * The tracker calls back into onSessionStarted and onSessionEnded below.
     */
    private val visibilityTracker = ToggleDurationTracker(this)

    var onPageOffsetChanged: (pageInView: Boolean) -> Unit = { _ -> }
    var onSessionBegun: () -> Unit = {}
    var onSessionEnded: () -> Unit = {}

    init {
        View.inflate(context, AppResources.LayoutRes.constructed_native_ad_item, this)
    }

    fun setItem(item: FeedItem) {
        adItem = item
        // If the ad refers to no item, setItem stops here, and contentItem and every view keep the
        // previous item's state.
        contentItem = item.refersTo ?: return
        val hasFacebook = adItem.facebookNativeAd != null
        val hasDfp = adItem.dfpUnifiedNativeAd != null

        titleView.setTextOrGone(contentItem.strippedTitle)
        sponsoredTextView.text = context.getString(AppResources.StringR.sponsored_title)
        excerptTextView.setTextOrGone(contentItem.strippedExcerptText ?: contentItem.subtitle)
        // Read after setTextOrGone, so it is true only when the excerpt or subtitle had text.
        hasExcerpt = excerptTextView.visibility == View.VISIBLE
        callToActionButton.setTextOrGone(contentItem.callToActionText)

        // All media views are reset before one is chosen, so a reused view never shows the
        // previous item's media or ad-choices icon.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        imageView.clear()
        imageView.visibility = View.GONE
        facebookMediaView.visibility = View.GONE
        dfpMediaView.visibility = View.GONE
        publisherLogoView.visibility = View.GONE
        adChoicesViewContainer.removeAllViews()
        val image = contentItem.availableImage
        when {
            // The Facebook branch needs an image too; a Facebook ad without one falls through to
            // the DFP or plain image branches.
            hasFacebook && image != null -> {
                val adChoicesView = AdChoicesView(context, adItem.facebookNativeAd)
                adChoicesViewContainer.addView(adChoicesView)
                adChoicesViewContainer.visibility = View.VISIBLE

                // The SDK shows the ad in the media view once the view is registered (onAttachedToWindow).
                facebookMediaView.visibility = View.VISIBLE
                imageAspectRatio = image.aspectRatio()
            }
            hasDfp -> {
                // When videoController.b() is true the DFP media view is shown and c() becomes the
                // aspect ratio; otherwise the item's image is set directly from its drawable.
                adItem.dfpUnifiedNativeAd?.run {
                    val videoController = videoController
                    if (videoController.b()) {
                        dfpMediaView.visibility = View.VISIBLE
                        imageAspectRatio = videoController.c()
                    } else if (image != null) {
                        imageView.setDrawable(image.drawable)
                        imageView.visibility = View.VISIBLE
                        imageAspectRatio = image.aspectRatio()
                    }
                    // A visible publisher logo also moves the publisher text into advertiserView
                    // further down.
                    icon?.let {
                        ImageManager.with(context).disableFade().withUrl(it.b().toString()).into(publisherLogoView)
                        publisherLogoView.visibility = View.VISIBLE
                    }
                }
            }
            image != null -> {
                imageView.visibility = View.VISIBLE
                ImageManager.with(context)
                        .forceFade()
                        .placeholder(AppResources.Drawable2.light_gray_box)
                        .withImage(image)
                        .into(imageView)
                imageAspectRatio = image.aspectRatio()
            }
        }
        // Items without a network ad get the light-gray attribution text; network ads show only
        // the author name.
        val publisherText = if (!hasFacebook && !hasDfp) {
            val textColor = context.getColorCompat(AppResources.ColorRes.text_lightgray)
            SectionCoverHelper.getAttributionText(context, null, contentItem, textColor, true, false, true)
        } else {
            contentItem.authorDisplayName
        }
        // Only one of publisherView and advertiserView is left showing, chosen by whether the logo
        // loaded above.
        if (publisherLogoView.visibility == View.VISIBLE) {
            advertiserView.setTextOrGone(publisherText)
            publisherView.visibility = View.GONE
        } else {
            publisherView.setTextOrGone(publisherText)
            advertiserView.visibility = View.GONE
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val contentWidth = widthSize - paddingLeft - paddingRight
        val contentHeight = heightSize - paddingTop - paddingBottom

        // Ad choices are measured against the full spec and not counted in usedHeight, since the
        // layout places them over the media.
        measureChildView(adChoicesViewContainer, widthMeasureSpec, heightMeasureSpec)

        var usedHeight = 0

        // Title, action container and publisher reserve their height before the media, so under a
        // bounded height the media takes only what is left.
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
        usedHeight += titleView.heightWithMargins

        measureChildWithMargins(actionContainerView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
        usedHeight += actionContainerView.heightWithMargins

        measureChildView(publisherView, widthMeasureSpec, heightMeasureSpec)
        usedHeight += publisherView.heightWithMargins

        // For a content width of 1000 px and ratio 1.91 this gives 524 px; if only 400 px remain
        // under a bounded height, the cap below makes it 400.
        var desiredImageHeight = (contentWidth / imageOrVideoAspectRatio).roundToInt()
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            desiredImageHeight = Math.min(contentHeight - usedHeight, desiredImageHeight)
        }
        // Width is exact and height AT_MOST, so the media may come out shorter than the desired
        // height but never taller.
        imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredImageHeight, MeasureSpec.AT_MOST))
        usedHeight += imageOrVideoView.heightWithMargins

        // The excerpt only gets as many lines as fit in the space left over
        val remainingSpace = contentHeight - usedHeight
        // With 100 px left and a 40 px line height this gives 2 lines. Less than one line hides
        // the excerpt for this pass; an unbounded height does not limit the lines.
        val maxLines = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else remainingSpace / excerptTextView.lineHeight
        if (maxLines <= 0) {
            excerptTextView.visibility = View.GONE
        } else {
            // Visibility is restored only when the excerpt had text, undoing a GONE set by an
            // earlier, tighter pass.
            if (hasExcerpt) excerptTextView.visibility = View.VISIBLE
            excerptTextView.maxLines = maxLines
            measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            usedHeight += excerptTextView.heightWithMargins
        }

        val desiredHeight = usedHeight + paddingTop + paddingBottom
        // resolveSize lets an EXACTLY or AT_MOST height override the summed height.
        val finalHeight = resolveSize(desiredHeight, heightMeasureSpec)
        setMeasuredDimension(widthSize, finalHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val startX = paddingLeft
        var startY = paddingTop
        val finishX = right - left - paddingRight
        val finishY = bottom - top - paddingBottom

        // The ad-choices container does not advance startY, so it overlaps the top end of the
        // media.
        adChoicesViewContainer.layoutVerticalTop(startY, startX, finishX, Gravity.END)
        startY += imageOrVideoView.layoutVerticalTop(startY, startX, finishX, Gravity.CENTER_HORIZONTAL)
        startY += titleView.layoutVerticalTop(startY, startX, finishX, Gravity.START)
        startY += publisherView.layoutVerticalTop(startY, startX, finishX, Gravity.START)
        excerptTextView.layoutVerticalTop(startY, startX, finishX, Gravity.START)
        // The action container is anchored to the bottom edge rather than stacked, so any extra
        // height falls between the excerpt and it.
        actionContainerView.layoutVerticalBottom(finishY, startX, finishX, Gravity.CENTER_HORIZONTAL)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!attachedToFacebook) {
            adItem.facebookNativeAd?.registerViewForInteraction(this, facebookMediaView)

            attachedToFacebook = true
        }
    }

    override fun onDetachedFromWindow() {
        if (attachedToFacebook) {
            // Unregistered before super so the ad lets go of this view while it is still attached.
            adItem.facebookNativeAd?.unregisterView()
            attachedToFacebook = false
        }
        super.onDetachedFromWindow()
    }

    final override fun onActiveChanged(pageInView: Boolean): Boolean {
        // The tracker turns these toggles into sessions, and the value is returned unchanged.
        visibilityTracker.onActiveChanged(pageInView)
        onPageOffsetChanged.invoke(pageInView)
        return pageInView
    }

    final override fun onSessionStarted() {
        onSessionBegun.invoke()
    }

    final override fun onSessionEnded(totalDurationMillis: Long) {
        // Viewed-metric URLs are logged with the session duration only when the item has them; the
        // hook runs either way.
        contentItem.adMetricValues?.viewed?.let { viewedUrls ->
            FLAdManager.logAdMetricWithCounts(viewedUrls, totalDurationMillis, null, null, false)
        }
        onSessionEnded.invoke()
    }

}
