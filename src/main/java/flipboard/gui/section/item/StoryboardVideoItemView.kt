/*
 * A carousel page that plays a looping video for a feed item, can lay an overlay page over it, and
 * reports ad metrics. bindItem resets the per-item state, sets up the video, subscribes once to
 * the video's state stream to drive the spinner, and forwards the video duration to quartile
 * tracking through the shared flags array. setCarouselPageActive picks play or pause and whether
 * the play button shows, based on the autoplay setting. Leaving the page, or the end of a tracked
 * session while visible, reports loop count and watched time. bindItem must run before anything
 * reads the lateinit feedItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.ads.AdTrackingUtil
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.board.AdMetricsTracker
import flipboard.gui.findView
import flipboard.gui.section.CarouselPage as CarouselItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.toolbox.rx.SimpleSubscriber
import flipboard.toolbox.filter.BooleanFilter
import flipboard.model.FeedItem
import flipboard.util.ErrorReporter
import flipboard.util.ToggleDurationTracker
import flipboard.util.VideoUtil

class StoryboardVideoItemView(context: Context) : FrameLayout(context), CarouselItem, ItemView, BooleanFilter, ToggleDurationTracker.DurationCallback {
    /**
     * Read by the play button listener, the duration callback and reportAdMetrics, so any of these
     * running before the first bindItem throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    override fun getView() = this
    private val videoView by findView<FLFlippableVideoView>(this, R.id.storyboard_video_view)
    private val videoFrame by findView<FrameLayout>(this, R.id.storyboard_video_frame)
    val progressBar by findView<ProgressBar>(this, R.id.storyboard_progress_bar)
    val playButton by findView<View>(this, R.id.storyboard_video_play_button)
    /**
     * The tracker is handed this view as its DurationCallback, so onSessionStarted and
     * onSessionEnded below are its callbacks; onActiveChanged feeds it.
     */
    private val pageTracker = ToggleDurationTracker(this)
    /**
     * Only the views this class inserted into videoFrame, so a rebind removes them and leaves the
     * inflated layout's own children in place.
     */
    private val addedViews: MutableList<View> = mutableListOf()
    private var overlayView: CarouselPageView? = null
    /**
     * Passed as quartilesReported to every duration callback. The same array is kept across binds
     * and is cleared when a new item is bound.
     */
    private val flags = booleanArrayOf(false, false, false, false, false)
    /**
     * Stays true after the first bind, so the single subscription outlives rebinds; it touches
     * only playButton and progressBar, not the bound item.
     */
    private var videoStateSubscribed = false

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)

        // When autoplay is off, bindItem never sets the URL, so it is set here at click time
        // before playing.
        playButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                playButton.visibility = View.GONE
                videoView.setVideoUrl(feedItem.customizerVideoUrl)
                videoView.play()
            }
        })
    }

    override fun bindItem(section: Section, item: FeedItem) {
        feedItem = item
        flags.fill(false)

        // Removes the overlay added by a previous bind before a new one may be added.
        for (v in addedViews) {
            videoFrame.removeView(v)
        }
        addedViews.clear()
        overlayView = null

        if (VideoUtil.isAutoplayEnabled) {
            videoView.setVideoUrl(feedItem.customizerVideoUrl)
        }

        videoView.setLooping(true)
        // Muted unless the item's render hints exist and explicitly say false.
        videoView.setMuted(feedItem.itemRenderHints?.autoplayWithoutSound ?: true)

        // The frame is clickable only for items with videoInfo; otherwise clicks are turned off.
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener(VideoFrameClickListener(item))
        } else {
            videoFrame.isClickable = false
        }

        if (!videoStateSubscribed) videoView.getVideoStateObservable().subscribe(object : SimpleSubscriber<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                // Messages with a null payload are ignored.
                val message = videoStateMessage.message ?: return
                when (message) {
                    FLFlippableVideoView.Message.Preparing, FLFlippableVideoView.Message.Buffering -> {
                        // The spinner stays hidden while the user still has to start playback
                        if (playButton.visibility == View.VISIBLE) {
                            return
                        }
                        progressBar.visibility = View.VISIBLE
                    }

                    // Any settled or playing state hides the spinner.
                    FLFlippableVideoView.Message.Playing, FLFlippableVideoView.Message.Paused, FLFlippableVideoView.Message.Stopped, FLFlippableVideoView.Message.Buffered -> {
                        progressBar.visibility = View.GONE
                    }

                    FLFlippableVideoView.Message.Error -> {
                        ErrorReporter.report(IllegalStateException("Error playing video"), null)
                    }

                    else -> {
                    }
                }
            }
        })

        videoStateSubscribed = true

        // Replaced on every bind; the video duration is passed through as the popularity argument.
        videoView.setDurationCallback(object : FLFlippableVideoView.DurationCallback {
            override fun onDurationAvailable(duration: Int) {
                AdMetricsTracker.trackQuartile(
                    popularity = duration,
                    m = feedItem.metricValues,
                    vastMetricUrls = AdTrackingUtil.getTrackingEvents(feedItem.vast),
                    quartileMetrics = flags,
                    ignoreCache = false,
                    userVisibleHint = false
                )
            }
        })

        val overlay = feedItem.overlayCustomizations
        if (overlay != null && overlay.isNotEmpty()) {
            val pageView = CarouselPageView(context)
            pageView.setIndex(0)
            pageView.bind(section, item)
            videoFrame.addView(pageView)
            addedViews.add(pageView)
            overlayView = pageView
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun onActiveChanged(active: Boolean): Boolean {
        pageTracker.onActiveChanged(active)
        // Returns the flag unchanged after feeding the tracker.
        return active
    }

    override fun onSessionStarted() {
    }

    /**
     * A session ending while this view is hidden or gone reports nothing.
     */
    override fun onSessionEnded(duration: Long) {
        if (visibility == View.VISIBLE) {
            reportAdMetrics()
        }
    }

    // Reports the loop count and the total watched time to the ad's metric endpoints
    private fun reportAdMetrics() {
        feedItem.metricValues?.let { metricValues ->
            metricValues.loops?.let { loops ->
                FLAdManager.logAdMetricAt(loops, (videoView.loopCount + 1).toLong(), feedItem.flintAd, false)
                videoView.resetLoopCount()
            }
            metricValues.playback_duration?.let { playbackDuration ->
                val watchedTime = videoView.totalWatchedTime
                // A watched time of 0 or 1 is not logged.
                if (watchedTime > 1) {
                    FLAdManager.logAdMetricAt(playbackDuration, watchedTime, feedItem.flintAd, false)
                }
            }
        }
    }

    override fun setCarouselPageActive(active: Boolean) {
        val autoPlayEnabled = VideoUtil.isAutoplayEnabled
        videoView.setPageActive(active)
        videoView.setAutoPlay(autoPlayEnabled)

        // With autoplay, an active page plays and an inactive one pauses and reports. Without
        // autoplay, an active page only shows the play button and hides the spinner, and an
        // inactive one pauses and reports.
        when {
            autoPlayEnabled && active -> {
                playButton.visibility = View.GONE
                videoView.play()
            }
            autoPlayEnabled -> {
                playButton.visibility = View.GONE
                videoView.pause()
                reportAdMetrics()
            }
            active -> {
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
            else -> {
                videoView.pause()
                reportAdMetrics()
            }
        }

        // The overlay gets the same active state as the video.
        overlayView?.setCarouselPageActive(active)
    }

    override fun isFullBleed(): Boolean {
        return true
    }

    override fun setClickListener(index: Int, onClickListener: View.OnClickListener) {
    }

    /**
     * Returns true without applying the padding.
     */
    override fun applyTopPadding(topPadding: Int): Boolean {
        return true
    }
}
