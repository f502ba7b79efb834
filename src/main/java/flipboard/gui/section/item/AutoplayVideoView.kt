/*
 * Shows a full-bleed feed item as a video area with a title, publisher attribution and an action
 * bar, using either an inline video or a still preview with a play button, depending on whether
 * autoplay is allowed. bindItem fills the children and subscribes to the video's state stream so
 * the progress spinner follows playback. onMeasure sizes the video to the item's aspect ratio in
 * the space left after the action bar, and drops text that won't fit. onLayout pins the action bar
 * to the bottom and centers the media and text block above it. bindItem must run before measuring,
 * because onMeasure reads the lateinit item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselPage as CarouselItem
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.filter.BooleanFilter
import flipboard.toolbox.DefaultSubscriber
import flipboard.util.ErrorReporter
import flipboard.util.ImageManager
import flipboard.util.VideoUtil
import rx.Subscription

/**
 * Item view that shows a video, played automatically when autoplay is allowed,
 * or otherwise a preview image with a play button.
 */

class AutoplayVideoView(context: Context) : MarginViewGroup(context), CarouselItem, ItemView,
    BooleanFilter {

    private val videoView: FLFlippableVideoView by bindView(R.id.autoplay_video_view)
    private val titleTextView: TextView by bindView(R.id.autoplay_video_title)
    private val publisherAttributionView: AttributionPublisher by bindView(R.id.autoplay_video_publisher)
    private val previewImageView: FLMediaView by bindView(R.id.autoplay_video_image)
    private val progressBar: ProgressBar by bindView(R.id.autoplay_progress_bar)
    private val playButton: ImageView by bindView(R.id.autoplay_play_button)
    private val itemActionBar: ItemActionBar by bindView(R.id.autoplay_video_action_bar)

    /**
     * Used as padding on all four sides, but only on tablets.
     */
    private val itemSpace: Int by bindDimen(R.dimen.item_space)

    /**
     * Set only by bindItem; getItem, onMeasure and onActiveChanged read it and would throw if
     * called before any bind.
     */
    private lateinit var item: FeedItem
    private var section: Section? = null
    /**
     * Kept so a rebind can drop the previous subscription, leaving one state listener per view.
     */
    private var videoStateSubscription: Subscription? = null

    /**
     * Pixels to be added to the top padding of this view.
     */
    private var topPadding: Int = 0

    var sectionViewUsageTracker: SectionUsageTracker? = null

    /**
     * The getter also checks the global setting on every read, so assigning true still reads false
     * while VideoUtil.isAutoplayEnabled is false, and the result can differ between bindItem and
     * later carousel or active calls.
     */
    var allowAutoPlay: Boolean = true
        get() = field && VideoUtil.isAutoplayEnabled

    override fun getItem(): FeedItem = item

    override fun isFullBleed(): Boolean = true

    override fun getView(): AutoplayVideoView = this

    init {
        // Inflating into this view makes the layout's children direct children, which onMeasure
        // and onLayout position by hand.
        LayoutInflater.from(context).inflate(R.layout.item_autoplay_video, this)

        // A click on the play button counts as a click on the whole item.
        playButton.setOnClickListener { performClick() }
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        // Tablet padding is later subtracted from the usable width and height in onMeasure and
        // onLayout.
        if (FlipboardManager.instance.isTablet) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }

        setBackgroundColor(Color.BLACK)

        ViewUtils.setText(titleTextView, item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)

        val image = item.availableImage

        previewImageView.setBackgroundColor(ViewUtils.getColor(context, R.color.gray_dark))
        // Without an available image, the dark gray background set just above is all the preview
        // shows.
        if (image != null) {
            ImageManager.with(context)
                    .placeholder(R.color.gray_dark)
                    .withImage(image)
                    .into(previewImageView)
        }

        // The choice is made once per bind: autoplay shows the video and spinner and hides the
        // preview and play button; otherwise it is the reverse, and no URL is loaded.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        if (allowAutoPlay) {
            // Uses the clip URL and falls back to h264URL only when the clip URL is null.
            videoView.setVideoUrl(item.videoClipURL ?: item.h264URL)
        }
        videoView.enableControls(false)
        val videoStateObservable = videoView.videoStateObservable
        // Unsubscribing first means a rebound view does not keep reacting to messages from the
        // previous bind.
        videoStateSubscription?.unsubscribe()
        videoStateSubscription = videoStateObservable.subscribe(object : DefaultSubscriber<FLFlippableVideoView.VideoStateMessage>() {
                    override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                        // Messages with no payload are ignored.
                        val message = videoStateMessage.message ?: return

                        when (message) {
                            // The spinner hides once playback reaches a settled state and shows
                            // while preparing or buffering; an error is reported but leaves the
                            // spinner as it was.
                            FLFlippableVideoView.Message.Playing, FLFlippableVideoView.Message.Paused, FLFlippableVideoView.Message.Stopped, FLFlippableVideoView.Message.Buffered -> progressBar.visibility = View.GONE
                            FLFlippableVideoView.Message.Preparing, FLFlippableVideoView.Message.Buffering -> progressBar.visibility = View.VISIBLE
                            FLFlippableVideoView.Message.Error -> ErrorReporter.report(IllegalStateException("Error playing video"), null)
                            else -> Unit
                        }
                    }
                })
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Sizes are read from the specs whatever their mode, so the whole offered area is treated
        // as available.
        val totalWidth = MeasureSpec.getSize(widthSpec)
        val totalHeight = MeasureSpec.getSize(heightSpec)
        val paddedWidth = totalWidth - paddingLeft - paddingRight
        val paddedHeight = totalHeight - paddingTop - paddingBottom

        // Tracks the vertical space used so far, starting from the offset passed to
        // applyTopPadding.
        var currentBottom = topPadding

        measureChildView(progressBar, widthSpec, heightSpec)
        measureChildView(playButton, widthSpec, heightSpec)

        measureChildView(itemActionBar, widthSpec, heightSpec)
        currentBottom += getHeightWithMargins(itemActionBar)

        // Example: a 1280x720 item gives a ratio of about 1.78; with 1000 px of padded width the
        // height is 562, and if only 400 px are available the video shrinks to 711x400, keeping
        // the ratio.
        val videoRatio = if (item.width == 0 || item.height == 0)
            16.0 / 9 // Without known dimensions, assume a 16:9 video.
        else
            item.width.toDouble() / item.height
        var videoWidth = paddedWidth
        var videoHeight = (videoWidth / videoRatio).toInt()
        // The available height excludes the top offset and the action bar's height with margins.
        val availableHeight = paddedHeight - currentBottom
        if (videoHeight > availableHeight) {
            videoWidth = (availableHeight * videoRatio).toInt()
            videoHeight = availableHeight
        }
        measureChildView(videoView, View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY))
        measureChildView(previewImageView, View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY))
        currentBottom += videoHeight

        // Both are reset to visible on every pass so that text hidden during an earlier, tighter
        // measure can come back.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE

        // Show text only if we have some space left
        if (currentBottom < paddedHeight) {
            // The title is measured with the parent's original specs, not the remaining height, so
            // its height is checked against the limit only afterwards.
            measureChildView(titleTextView, widthSpec, heightSpec)
            currentBottom += getHeightWithMargins(titleTextView)
            // If we won't be able to fit the last measured component, don't show it.
            if (currentBottom > paddedHeight) {
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureChildView(publisherAttributionView, widthSpec, heightSpec)
                currentBottom += getHeightWithMargins(publisherAttributionView)
                if (currentBottom > paddedHeight) {
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }

        super.onMeasure(widthSpec, heightSpec)
    }

    /**
     * Lays out from the bottom up: the action bar takes the bottom slot, then the media block and
     * text are centered in the space above it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddedLeft = paddingLeft
        val paddedTop = paddingTop
        val paddedRight = right - left - paddingRight
        val paddedBottom = bottom - top - paddingBottom

        val currentTop = paddedTop + topPadding
        var currentBottom = paddedBottom

        // First, work from the bottom up laying out top-level components.
        currentBottom -= layoutInContainerBottom(itemActionBar, currentBottom,
                paddedLeft, paddedRight, Gravity.CENTER)
        // Takes the larger of the two measured heights, so the block's position does not depend on
        // which of video or preview was measured taller.
        val imageHeight = Math.max(
                getHeightWithMargins(videoView),
                getHeightWithMargins(previewImageView))
        // Adds the title's maxHeight rather than its measured height to the block height that is
        // centered.
        val contentHeight = getHeightWithMargins(publisherAttributionView) + titleTextView.maxHeight + imageHeight

        // Example: with currentTop 100 and currentBottom 900 the center is 500; a contentHeight of
        // 400 puts imageTop at 300.
        val contentCenter = currentTop + (currentBottom - currentTop) / 2
        val imageTop = contentCenter - contentHeight / 2
        val imageBottom = imageTop + imageHeight
        var componentTop = imageTop
        layoutInContainerTop(previewImageView, componentTop,
                paddedLeft, paddedRight, Gravity.CENTER)
        layoutInContainerTop(videoView, componentTop, paddedLeft, paddedRight,
                Gravity.CENTER)
        // The spinner and play button are centered within the media rectangle, not within the
        // whole view.
        layoutInContainerCenter(progressBar, paddedLeft, imageTop, paddedRight,
                imageBottom)
        layoutInContainerCenter(playButton, paddedLeft, imageTop, paddedRight,
                imageBottom)

        componentTop = imageBottom
        // The value returned by layoutInContainerTop is added to componentTop, so the attribution
        // is placed right below the title.
        componentTop += layoutInContainerTop(titleTextView, componentTop, paddedLeft,
                paddedRight, Gravity.START)
        layoutInContainerTop(publisherAttributionView, componentTop,
                paddedLeft, paddedRight, Gravity.START)
    }

    /**
     * Only action index 0 is wired, to the flip button when the action bar shows one; other
     * indices and a missing button are ignored.
     */
    override fun setClickListener(actionIndex: Int, onClickListener: View.OnClickListener) {
        if (actionIndex == 0) {
            val button = itemActionBar.getFlipButtonIfShown(actionIndex)
            if (button != null) {
                button.setOnClickListener(onClickListener)
            }
        }
    }

    /**
     * Only stores the offset for the next measure and layout pass; it does not request a layout
     * itself.
     */
    override fun applyTopPadding(currentTopPadding: Int): Boolean {
        this.topPadding = currentTopPadding
        return true
    }

    /**
     * The page-active state is always forwarded; toggling autoplay and starting or pausing
     * playback happen only while autoplay is allowed.
     */
    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.startPlayback()
            } else {
                videoView.pausePlayback()
            }
        }
    }

    /**
     * Only switches autoplay on, never off, and returns the visibility it was given.
     */
    override fun onActiveChanged(visible: Boolean): Boolean {
        val group = item.parentGroup
        // Items inside a StoryBoard don't switch on autoplay here.
        if ((group == null || !group.isStoryBoard()) && allowAutoPlay) {
            videoView.setPageActive(visible)
            videoView.setAutoPlay(true)
        }

        return visible
    }
}
