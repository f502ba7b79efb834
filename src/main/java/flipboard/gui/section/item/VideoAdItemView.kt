/*
 * Shows a sponsored video item in one of two modes: VAST, when the item carries VAST data, or a
 * plain promoted video. Each mode gets its own sizing, layout, click handling and colours.
 * bindItem fills in the text and colours and creates the viewability session. onMeasure picks the
 * video URL, decides whether the video is vertical and wires the click handlers whenever the view
 * size changes, then sizes the video frame. onLayout then places the label, the video frame and
 * the footer or text block for the current mode. The video view's state stream drives the progress
 * bar, the controls and the poster fallback, and it applies any resume position saved by an expand
 * click. Session callbacks start and stop viewability and impression counting, and they log loop,
 * watch-time and view metrics when a session ends.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import flipboard.ads.AdTrackingUtil
import flipboard.ads.AdVerification2
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bind
import flipboard.gui.board.AdMetricsTracker
import flipboard.gui.item.FlipmagDetailView
import flipboard.io.NetworkAvailable
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.filter.BooleanFilter
import flipboard.toolbox.subscribers.EmptySubscriber
import flipboard.util.ErrorReporter
import flipboard.util.ImageManager
import flipboard.util.ToggleDurationTracker
import flipboard.util.VideoLauncher
import flipboard.util.bindTo
import flipboard.util.ContextUtil

import java.util.concurrent.atomic.AtomicInteger

import rx.Subscription

/**
 * pageVisibility is created with this view as its duration callback and is fed the combined active
 * state from onActiveChanged.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : MarginViewGroup(context, attrs, defStyle), FlipmagDetailView.CurrentPageAware, ItemView, BooleanFilter, ToggleDurationTracker.DurationCallback {
    var section: Section? = null

    private var videoInfo: Ad.VideoInfo? = null
    /**
     * Set in bindItem from whether the item has VAST data, and it selects the branch taken in
     * measure, layout, click and session handling.
     */
    private var isVast: Boolean = false
    /**
     * Changed only through setBlend, which restyles the view at once.
     */
    private var isBlend: Boolean = false
    /**
     * Recomputed only in onMeasure when the size changes, so it is false until the first measure
     * pass.
     */
    private var isVertical: Boolean = false

    /**
     * Assigned during onMeasure, so on an attach before any measure pass it is still null and
     * onAttachedToWindow sets up no reload.
     */
    private var videoUrl: String? = null
    /**
     * Passed to VideoLauncher on a VAST expand, and nothing in this class reads or writes its
     * entries.
     */
    private var playbackFlags = booleanArrayOf(false, false, false, false, false)
    private var isActive: Boolean = false

    private var adSubscription: Subscription? = null
    /**
     * Counts impression events for this item's flint ad during one session; onSessionStarted
     * resets it and onSessionEnded reads it.
     */
    private val impressions = AtomicInteger(0)
    var feedItem: FeedItem? = null
    /**
     * Replaced by attachViewability only when the ad has vendor verification scripts, otherwise
     * any earlier session is kept.
     */
    private var viewabilitySession: AdVerification2? = null

    // Position to seek to once the video is prepared again, or -1 for none
    private var seekPosition = -1

    /**
     * Each child view is resolved by id through the bind delegate.
     */
    private val promotedLabel: FLTextView by bind(R.id.promoted_label)
    private val videoFrame: FrameLayout by bind(R.id.promoted_video_frame)
    private val videoText: LinearLayout by bind(R.id.promoted_video_text)
    private val playButton: ImageView by bind(R.id.promoted_video_play_button)
    private val videoView: FLFlippableVideoView by bind(R.id.promoted_video_video_view)
    private val progressBar: ProgressBar by bind(R.id.promoted_video_progress_bar)
    private val fallbackImage: FLMediaView by bind(R.id.promoted_video_fallback_image)
    val title: FLTextView by bind(R.id.promoted_video_title)
    val description: FLTextView by bind(R.id.promoted_video_description)
    private val callToActionView: FLTextView by bind(R.id.promoted_video_call_to_action)
    private val vastCallToActionButton: TextView by bind(R.id.vast_call_to_action)
    private val vastLabel: TextView by bind(R.id.vast_video_label)
    private val captionTextView: TextView by bind(R.id.vast_video_caption)
    private val vastFooterLayout: View by bind(R.id.vast_video_footer)

    override fun isFullBleed(): Boolean {
        return false
    }

    /**
     * Ignored here, because onMeasure installs its own click handlers.
     */
    override fun setClickListener(actionId: Int, onClickListener: View.OnClickListener) {
    }

    override fun applyTopPadding(topPadding: Int): Boolean {
        return false
    }

    /**
     * updateStyle reads isVertical, so the blend palette takes effect at once only for a view
     * already measured as landscape or not yet measured.
     */
    fun setBlend(blend: Boolean) {
        isBlend = blend
        updateStyle()
    }

    /**
     * Each NetworkAvailable event reloads the video, and the subscription is bound to this view
     * through bindTo.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (videoUrl != null) {
            FlipboardManager.instance.networkManager.ioEvents.observable()
                    .filter { it is NetworkAvailable }
                    .bindTo(this)
                    .subscribe { videoView.reload() }
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // The setup below runs only when the size differs from the last measured one, which
        // includes the first pass, when measuredWidth is still 0.
        if (width != measuredWidth || height != measuredHeight) {
            // View aspect as height over width, for example 1920 / 1080 ≈ 1.78 for a tall view.
            val ratio = height / width.toFloat()
            val mediaFiles = feedItem?.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
            val videoFile = AdTrackingUtil.getMediaFileToPlay(mediaFiles)
            if (videoFile != null) {
                // A VAST video counts as vertical when its aspect is within 0.2 of the view's: a
                // 1080x1920 file gives 1.78, which matches a 1.78 view, while a 1920x1080 file
                // gives 0.56, a difference of 1.22, so it does not.
                val aspectRatio = videoFile.height / videoFile.width.toFloat()
                isVertical = !isBlend && Math.abs(ratio - aspectRatio) < 0.2f
            } else {
                // With no VAST media file, the video's own vertical flag decides.
                val vi = videoInfo
                isVertical = vi != null && vi.vertical
            }
            // The VAST media file URI wins; the poster image's video URL is the fallback.
            val videoUrl = videoFile?.uri ?: feedItem?.posterImage?.videoURL
            this.videoUrl = videoUrl
            // VAST videos are cropped when vertical, other videos when landscape.
            videoView.setCropToFit(if (isVast) isVertical else !isVertical)

            if (isVertical) {
                videoView.foreground = ContextCompat.getDrawable(context, R.color.image_foreground_darkening_mild)
            }

            if (videoUrl != null) {
                videoView.setVideoUrl(videoUrl)
            } else {
                // Without any URL the error is reported and the poster image is shown in place of
                // the video.
                ErrorReporter.report(IllegalStateException("Promoted video null while showing"), null)
                showFallbackImage()
            }

            // VAST: a click on the view opens the full-screen player, but only while the network
            // is connected.
            if (isVast && videoUrl != null) {
                setOnClickListener {
                    val networkActive = FlipboardManager.instance.networkManager.isConnected()
                    if (networkActive) {
                        videoView.pauseVideo()
                        val duration = videoView.duration
                        // The position is kept for resuming unless the duration is unknown or
                        // fewer than 500 remain: with duration 30000, position 12000 is saved, but
                        // 29700 gives -1 and the video restarts.
                        val atEnd = duration - videoView.currentPosition < 500
                        seekPosition = if (duration > 0 && !atEnd) videoView.currentPosition else -1
                        val activity = ContextUtil.getActivity(this@VideoAdItemView)
                        // The result callback sets the video view's alpha back to 1.
                        VideoLauncher.playVideoWithScaleAnimation(activity, this@VideoAdItemView,
                                feedItem, this@VideoAdItemView.videoUrl, videoInfo?.metric_values,
                                isVertical, seekPosition, playbackFlags, section,
                                { _: Intent? -> videoView.alpha = 1f })
                        // The VAST expand also passes the viewability session and the VAST
                        // tracking events.
                        AdMetricsTracker.trackExpand(feedItem?.adMetricValues, feedItem?.flintAd, viewabilitySession, AdTrackingUtil.getTrackingEvents(feedItem?.vast))
                    } else {
                        Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_SHORT).show()
                    }
                }
                // The play button is hidden as soon as the video view invokes its duration
                // callback.
                videoView.setDurationCallback(FLFlippableVideoView.DurationCallback { _ -> playButton.visibility = GONE })
                // The play button reuses this view's click handler.
                playButton.setOnClickListener { performClick() }
            } else {
                // Non-VAST: the frame, the whole view and the text block all launch the ad video
                // when there is video info, and each records an expand either way.
                if (videoUrl != null) {
                    videoFrame.setOnClickListener {
                        val currentVideoInfo = videoInfo
                        if (currentVideoInfo != null) {
                            VideoLauncher.playAdVideo(context, currentVideoInfo, section)
                        }
                        AdMetricsTracker.trackExpand(feedItem?.adMetricValues, feedItem?.flintAd)
                    }
                }

                val clickHandler = View.OnClickListener {
                    val currentVideoInfo = videoInfo
                    if (currentVideoInfo != null) {
                        VideoLauncher.playAdVideo(context, currentVideoInfo, section)
                    }
                    AdMetricsTracker.trackExpand(feedItem?.adMetricValues, feedItem?.flintAd)
                }
                setOnClickListener(clickHandler)
                videoText.setOnClickListener(clickHandler)
            }

            // In blend mode with a landscape video, the VAST footer switches to grey and black
            // text to match the light background that updateStyle picks.
            if (isBlend && !isVertical) {
                vastCallToActionButton.setTextColor(ViewUtils.getColor(context, R.color.gray_medium))
                vastCallToActionButton.setBackgroundResource(R.drawable.button_grey_background_with_outline)
                vastLabel.setTextColor(ViewUtils.getColor(context, R.color.gray_medium))
                captionTextView.setTextColor(ViewUtils.getColor(context, R.color.text_black))
            }
        }
        // The label and the footer are measured first, because their heights set how much room the
        // video gets.
        measureView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)

        // For VAST the label shows the item title only when there is room: height 1000, footer
        // 100, label 50 gives (900 − 50) × 1.6 = 1360 > 1000, so it is kept, while height 300,
        // footer 150, label 60 gives 144, so it is hidden.
        val secondRowHeight = height - vastFooterLayout.measuredHeight
        if (isVast) {
            val fitsTitle = (secondRowHeight - promotedLabel.measuredHeight) * 1.6 > height
            if (!(fitsTitle && feedItem?.title != null)) {
                promotedLabel.visibility = GONE
            } else {
                promotedLabel.text = feedItem?.title
            }
        }

        // The label's height is subtracted only while it is visible.
        val heightForVideo = secondRowHeight -
                if (promotedLabel.visibility != GONE) promotedLabel.measuredHeight else 0
        val computedVideoWidth = (heightForVideo * 0.8).toInt()
        val videoWidth: Int
        val videoHeight: Int

        // Vertical fills the whole view, blend takes the full width by heightForVideo, and
        // otherwise the video is a square whose side is the smaller of width and 0.8 ×
        // heightForVideo: width 1000 and heightForVideo 900 give a 720 square marked
        // height-constrained, while width 600 gives a 600 square.
        val heightConstrained = if (isVertical) {
            videoWidth = width
            videoHeight = height
            false
        } else if (isBlend) {
            videoWidth = width
            videoHeight = heightForVideo
            false
        } else {
            val heightConstrained = width > computedVideoWidth
            videoWidth = if (heightConstrained) computedVideoWidth else width
            videoHeight = videoWidth
            heightConstrained
        }

        // Measures the non-VAST text block, using small sizes when the square was limited by
        // height.
        layoutTextSizes(heightConstrained, widthMeasureSpec, heightForVideo)

        val videoWidthSpec = MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY)
        val videoHeightSpec: Int
        // When video, text and label do not fit in the height, the text is remeasured at small
        // size and the video gets heightForVideo minus the text and footer heights.
        if (isVertical || height > videoHeight + videoText.measuredHeight + promotedLabel.measuredHeight) {
            videoHeightSpec = MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY)
        } else {
            layoutTextSizes(true, widthMeasureSpec, heightForVideo)
            videoHeightSpec = MeasureSpec.makeMeasureSpec(heightForVideo - videoText.measuredHeight - vastFooterLayout.measuredHeight, MeasureSpec.EXACTLY)
        }
        measureView(videoFrame, videoWidthSpec, videoHeightSpec)
        setMeasuredDimension(width, height)
    }

    /**
     * Only non-VAST items use the title and description block, because VAST shows the footer
     * instead; the text is measured with an UNSPECIFIED height so that it reports its natural
     * height.
     */
    private fun layoutTextSizes(heightConstrained: Boolean, widthMeasureSpec: Int, heightForVideo: Int) {
        if (!isVast) {
            val res = resources

            val textSize: Int
            val descriptionTitleSize: Int
            val padding: Int
            val verticalPadding: Int
            if (heightConstrained) {
                textSize = res.getDimensionPixelSize(R.dimen.video_title_text_small)
                descriptionTitleSize = res.getDimensionPixelSize(R.dimen.video_description_title_small)
                padding = res.getDimensionPixelSize(R.dimen.video_horizontal_padding_small)
                verticalPadding = res.getDimensionPixelSize(R.dimen.video_vertical_padding_small)
            } else {
                textSize = res.getDimensionPixelSize(R.dimen.video_title_text_normal)
                descriptionTitleSize = res.getDimensionPixelSize(R.dimen.video_description_title_normal)
                padding = res.getDimensionPixelSize(R.dimen.video_horizontal_padding_normal)
                verticalPadding = res.getDimensionPixelSize(R.dimen.video_vertical_padding_normal)
            }
            title.setTextSizeCompat(TypedValue.COMPLEX_UNIT_PX, textSize)
            description.setTextSizeCompat(TypedValue.COMPLEX_UNIT_PX, descriptionTitleSize)
            callToActionView.setTextSizeCompat(TypedValue.COMPLEX_UNIT_PX, descriptionTitleSize)
            videoText.setPadding(padding, verticalPadding, padding, verticalPadding)

            val heightSpecText = MeasureSpec.makeMeasureSpec(heightForVideo, MeasureSpec.UNSPECIFIED)
            measureView(videoText, widthMeasureSpec, heightSpecText)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val x = paddingLeft
        val right = width - paddingRight
        val height = b - t

        if (isVast) {
            if (isVertical) {
                // VAST vertical: the footer is pinned above the bottom padding over a video frame
                // that starts at the top.
                val footerTop = height - paddingBottom
                MarginViewGroup.layoutVerticalBottom(vastFooterLayout, footerTop, x, right, Gravity.CENTER_VERTICAL)
                MarginViewGroup.layoutVerticalTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else if (!isBlend) {
                // The video and footer are centred as one block, and the footer sits under the
                // scaled picture rather than under the frame: measured 900, scaled 500 and footer
                // 100 in a 1200 view give videoTop 100, extra space 200 and footerTop 800.
                val videoHeightWithFooter = videoView.measuredHeight + vastFooterLayout.measuredHeight
                val videoTop = (height - videoHeightWithFooter) / 2
                MarginViewGroup.layoutVerticalTop(videoFrame, videoTop, 0, width, Gravity.CENTER)
                val videoExtraSpace = (videoView.measuredHeight - videoView.scaledHeight) / 2
                val footerTop = videoTop + videoView.measuredHeight - videoExtraSpace
                MarginViewGroup.layoutVerticalTop(vastFooterLayout, footerTop, 0, width, Gravity.CENTER)
            } else {
                // The blend paddings are applied during layout, on this view and on the footer.
                val padding = resources.getDimensionPixelSize(R.dimen.item_space)
                val paddingLarge = resources.getDimensionPixelSize(R.dimen.item_space_more)
                setPadding(padding, paddingLarge, padding, paddingLarge)
                vastFooterLayout.setPadding(0, padding, 0, 0)

                var totalHeight = videoFrame.measuredHeight + vastFooterLayout.measuredHeight
                if (promotedLabel.visibility != GONE) {
                    totalHeight += promotedLabel.measuredHeight
                }
                // Label, frame and footer are stacked and centred; each layoutVerticalTop result
                // is added to itemTop so that the next child starts below it.
                var itemTop = (height - totalHeight) / 2
                itemTop += MarginViewGroup.layoutVerticalTop(promotedLabel, itemTop, 0, width, Gravity.CENTER_VERTICAL)
                itemTop += MarginViewGroup.layoutVerticalTop(videoFrame, itemTop, 0, width, Gravity.CENTER)
                MarginViewGroup.layoutVerticalTop(vastFooterLayout, itemTop, 0, width, Gravity.CENTER)
            }
        } else {
            // Non-VAST: the label always sits at the top.
            MarginViewGroup.layoutVerticalTop(promotedLabel, 0, x, right, 0)
            if (isVertical) {
                // For a vertical video the text block is pinned item_space_extra above the bottom,
                // over a frame that fills the view from the top.
                val bottom = height - resources.getDimensionPixelSize(R.dimen.item_space_extra)
                MarginViewGroup.layoutVerticalBottom(videoText, bottom, x, right, Gravity.CENTER_VERTICAL)
                MarginViewGroup.layoutVerticalTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                // The text goes below the label and the frame, counting their margins, and the
                // frame starts at the label's bottom.
                val top = MarginViewGroup.getHeightWithMargins(promotedLabel) + MarginViewGroup.getHeightWithMargins(videoFrame)
                MarginViewGroup.layoutVerticalTop(videoText, top, x, right, Gravity.CENTER_VERTICAL)
                MarginViewGroup.layoutVerticalTop(videoFrame, promotedLabel.bottom, 0, width, Gravity.CENTER)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        updateStyle()
        callToActionView.paintFlags = callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Subscribed once per inflation, and every video state change updates the controls from
        // here.
        videoView.videoStateObservable
                .doOnNext { stateChange ->
                    val message = stateChange.message
                    when (message) {
                        FLFlippableVideoView.Message.Prepared -> {
                            // A saved expand position is applied once, on the next Prepared, and
                            // then cleared.
                            if (seekPosition > 0) {
                                videoView.seekToPosition(seekPosition)
                                seekPosition = -1
                            }
                        }
                        FLFlippableVideoView.Message.Preparing -> progressBar.visibility = VISIBLE
                        FLFlippableVideoView.Message.Playing, FLFlippableVideoView.Message.Stopped, FLFlippableVideoView.Message.Paused ->
                            updateControls()
                        FLFlippableVideoView.Message.Error -> {
                            ErrorReporter.report(IllegalStateException("Error playing video"), null)
                            // On a playback error the poster replaces the video only when the item
                            // has a poster image.
                            if (feedItem?.posterImage != null) {
                                showFallbackImage()
                            }
                        }
                        else -> return@doOnNext
                    }
                }
                .subscribe(EmptySubscriber())
    }

    override fun bindItem(sect: Section, item: FeedItem) {
        section = sect
        feedItem = item
        videoInfo = item.videoInfo
        isVast = item.vast != null

        updateStyle()

        if (isVast) {
            // The VAST footer stays invisible until playback controls or the fallback reveal it.
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            // The reason text is preferred; the generic sponsored string is used when there is
            // none.
            val reasonText = item.reason?.text
            if (reasonText != null) {
                promotedLabel.text = reasonText
            } else {
                promotedLabel.text = context.getString(R.string.sponsored_title)
            }
        }

        if (isVast) {
            videoView.setLooping(false)
            ViewUtils.setTextOrHide(vastLabel, item.reason?.text)
            ViewUtils.setTextOrHide(captionTextView, item.caption)
            // cta_text is preferred over callToActionText, and setTextOrHide handles the case of
            // neither; the button forwards to the view's own click.
            ViewUtils.setTextOrHide(vastCallToActionButton, item.cta_text ?: item.callToActionText)
            vastCallToActionButton.setOnClickListener { performClick() }
        } else {
            title.text = item.title
            description.text = item.description
            ViewUtils.setTextOrHide(callToActionView, item.cta_text ?: item.callToActionText)
        }

        // The viewability session has to exist before the buffering listener can report buffer
        // completion to it.
        attachViewability()
        videoView.setOnBufferingUpdateListener(bufferingListener)

        tag = feedItem
    }

    override fun getItem(): FeedItem? = feedItem

    /**
     * Shows the medium poster image, hides the video and the spinner, and picks the footer or the
     * play button by mode, the same way updateControls does.
     */
    private fun showFallbackImage() {
        ImageManager.with(context).withUrl(feedItem?.posterImage?.mediumURL).into(fallbackImage)
        fallbackImage.visibility = VISIBLE
        videoView.visibility = GONE
        progressBar.visibility = GONE
        if (isVast) {
            vastFooterLayout.visibility = VISIBLE
            playButton.visibility = GONE
        } else {
            vastFooterLayout.visibility = GONE
            playButton.visibility = VISIBLE
        }
    }

    private fun updateControls() {
        if (isVast) {
            vastFooterLayout.visibility = VISIBLE
            playButton.visibility = GONE
        } else {
            vastFooterLayout.visibility = GONE
            playButton.visibility = VISIBLE
        }
        progressBar.visibility = GONE
    }

    /**
     * Blend with a landscape video uses a fixed light palette and a bold font; otherwise the feed
     * colours apply, with a serif bold title.
     */
    private fun updateStyle() {
        val textColor: Int
        val bgColor: Int
        if (isBlend && !isVertical) {
            textColor = ViewUtils.getColor(context, R.color.text_black)
            bgColor = ViewUtils.getColor(context, R.color.background_light)
            title.typeface = FlipboardManager.instance.bold
        } else {
            // Missing feed colors fall back to white text on a black background.
            textColor = feedItem?.textColor?.let { ColorUtil.parseColor(it) } ?: Color.WHITE
            bgColor = feedItem?.backgroundColor?.let { ColorUtil.parseColor(it) } ?: Color.BLACK
            title.typeface = FlipboardManager.instance.boldSerif
        }
        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        videoFrame.setBackgroundColor(bgColor)
        videoView.setBackgroundColor(bgColor)
        setBackgroundColor(bgColor)
    }

    private val pageVisibility = ToggleDurationTracker(this)

    /**
     * Only stored here; it takes effect on the next onActiveChanged.
     */
    private var isCurrentPage: Boolean = true

    override fun setIsCurrentPage(isCurrentPage: Boolean) {
        this.isCurrentPage = isCurrentPage
    }

    override fun onActiveChanged(containerActive: Boolean): Boolean {
        // Active only when the container is active and this is the current page, so an active
        // container on another page yields false.
        val active = containerActive && isCurrentPage
        pageVisibility.onActiveChanged(active)
        if (isActive != active) {
            isActive = active
        }
        return active
    }

    override fun onSessionStarted() {
        viewabilitySession?.startSession()
        // Non-VAST ads record their impression as soon as the session starts.
        if (!isVast) {
            viewabilitySession?.onImpression()
        }

        impressions.set(0)
        // Impressions are matched by identity against this item's flint ad.
        adSubscription = FLAdManager.impressionEvents().doOnNext { ad ->
            if (ad === feedItem?.flintAd) {
                impressions.incrementAndGet()
            }
        }.subscribe()
    }

    override fun onSessionEnded(duration: Long) {
        val videoInfo = videoInfo
        if (videoInfo != null && videoInfo.metric_values?.loops != null && videoView.visibility == VISIBLE) {
            // The first play counts as a loop, so a loop count of 2 is logged as 3; the count is
            // then reset for the next session.
            val loops = videoView.loopCount + 1
            FLAdManager.logAdMetricAt(videoInfo.metric_values?.loops, loops.toLong(), item?.flintAd, false)
            videoView.resetLoopCount()
        }

        if (isVast) {
            val playbackDuration = videoInfo?.metric_values?.playback_duration
            if (playbackDuration != null) {
                val watched = videoView.totalWatchedTime
                // Watch time is logged only when it is above 1.
                if (watched > 1) {
                    FLAdManager.logAdMetricAt(playbackDuration, watched, item?.flintAd, false)
                }
            }
        }

        val viewed = feedItem?.adMetricValues?.viewed
        if (viewed != null) {
            val count = impressions.get()
                // A zero impression count is sent as null.
                FLAdManager.logAdMetricWithCounts(viewed,
                        duration,
                        null,
                        if (count == 0) null else count,
                        false)

        }
        adSubscription?.unsubscribe()
        adSubscription = null

        // Non-VAST sessions end here and a new viewability session is created for the next one;
        // VAST sessions end when the view is detached.
        if (!isVast) {
            viewabilitySession?.endSession()
            attachViewability()
        }
    }

    private fun attachViewability() {
        val scripts = item?.flintAd?.vendor_verification_scripts
        if (scripts != null) {
            viewabilitySession = AdVerification2.create(
                    this, context, scripts)
        }
    }

    override fun onDetachedFromWindow() {
        if (isVast) {
            viewabilitySession?.endSession()
        }
        super.onDetachedFromWindow()
    }

    /**
     * Reports buffer completion on every update at 100 percent or above.
     */
    private val bufferingListener = MediaPlayer.OnBufferingUpdateListener { _, percent ->
        if (percent >= 100) {
            viewabilitySession?.trackBufferFinish()
        }
    }

    override fun getView(): VideoAdItemView = this
}
