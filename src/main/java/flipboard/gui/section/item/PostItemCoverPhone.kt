/*
 * A card view for a single feed post. It shows a title, an excerpt, a small attribution, a cover
 * image or an inline video, a video indicator and, for some sections, a section actions button.
 * bindItem fills these children from a Section and FeedItem and attaches their click handlers; it
 * must run before the first measure, because setLayout can read the lateinit feedItem. On each
 * measure the view picks FULL_BLEED when it is wider than half the screen and IMAGE_TOP otherwise,
 * restyles the children for that choice and measures them. onLayout then places the children
 * according to the stored layout field.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.OverflowMenu
import flipboard.gui.findView
import flipboard.gui.getDimension
import flipboard.gui.board.BoardItemActions
import flipboard.gui.board.MagazineActions
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.ItemClickHandler
import flipboard.gui.section.SimilarArticles
import flipboard.io.FavoriteSections
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.getColor
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions
import flipboard.util.VideoLauncher
import flipboard.util.VideoUtil
import flipboard.util.activity

/**
 * Children come from the inflated item_post_cover_phone layout, so every findView delegate depends
 * on the init block having inflated it.
 */
class PostItemCoverPhone(context: Context) : MarginViewGroup(context), SectionItem {
    private val titleView: FLStaticTextView by findView(this, R.id.item_post_cover_title)
    private val excerptView: FLStaticTextView by findView(this, R.id.item_post_cover_excerpt)
    private val imageView: FLMediaViewGroup by findView(this, R.id.item_post_cover_image)
    private val videoView: FLFlippableVideoView by findView(this, R.id.item_post_cover_video)
    private val videoIconView: ImageView by findView(this, R.id.item_post_cover_video_indicator)
    private val smallAttributionView: AttributionSmall by findView(this, R.id.item_post_cover_attribution_small)
    private val sectionActionsButton: ImageView by findView(this, R.id.item_post_cover_section_actions)
    /**
     * Used as the left, top and right margin of the media view in IMAGE_TOP; FULL_BLEED sets those
     * margins to zero.
     */
    private val margin: Int by getDimension(this, R.dimen.item_space)

    /**
     * Image taps and long presses are passed on to this card's own click handling, so whatever
     * listener is set on the card also serves the image.
     */
    private val onClickListener = View.OnClickListener { performClick() }
    private val onLongClickListener = View.OnLongClickListener { performLongClick() }

    private var useCroppableImages: Boolean = false
    private var section: Section? = null
    /**
     * Set only by bindItem when both arguments are non-null; getItem and setLayout fail with an
     * uninitialized-property error if it was never set.
     */
    private lateinit var feedItem: FeedItem
    /**
     * The layout in use; FULL_BLEED puts the title over the image.
     */
    private var layout = Layout.IMAGE_TOP

    override fun getView(): PostItemCoverPhone {
        return this
    }

    /**
     * The stored flag is ANDed with the global autoplay setting on every read, so setting it to
     * true has no effect while autoplay is disabled app-wide.
     */
    var allowAutoPlay: Boolean = false
        get() = field && VideoUtil.isAutoplayEnabled

    init {
        View.inflate(context, R.layout.item_post_cover_phone, this)
    }

    /**
     * Returns the image view whenever the video view is not VISIBLE, even if the image view is
     * GONE; callers check that visibility themselves.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    @Suppress("DEPRECATION")
    private fun setLayout(layout: Layout) {
        this.layout = layout
        val isFullBleed = layout === Layout.FULL_BLEED

        // A GONE attribution is not restyled; if it later becomes visible, the next measure pass
        // inverts it correctly.
        if (smallAttributionView.visibility != View.GONE) {
            smallAttributionView.setInverted(isFullBleed)
        }
        val layoutParams = imageOrVideoView.layoutParams as MarginLayoutParams
        if (isFullBleed) {
            // Without visible media, a full-bleed card has no image behind its white title, so it
            // fills with a solid brand color instead.
            if (imageOrVideoView.visibility == View.GONE) {
                setBackgroundColor(getColor(context, R.color.brand_red_dark))
            } else {
                background = null
                // The darkening foregrounds sit over the media so the white title drawn on top of
                // it keeps contrast.
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
                videoView.setForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening_medium, null))
            }
            // Zero margins let the media fill the card edge to edge.
            layoutParams.setMargins(0, 0, 0, 0)
        } else {
            background = null
            layoutParams.setMargins(margin, margin, margin, 0)
        }

        val section = section
        // The button is shown only in FULL_BLEED and only for board feeds, dynamic feeds or
        // sections the current user owns; in IMAGE_TOP it is always GONE.
        sectionActionsButton.visibility = if (isFullBleed && section != null && (section.isBoardFeed || section.meta.dynamicFeed || FlipboardManager.instance.user.isOwner(section)))
            View.VISIBLE
        else
            View.GONE

        val textColor = if (isFullBleed) R.color.white else R.color.black
        titleView.setTextColor(getColor(context, textColor))
        // Runs after the normal color is set, so while logging is on, items with a non-blank
        // more-stories link always show a red title.
        if (SimilarArticles.loggingEnabled) {
            val guid = feedItem.moreStoriesUserSectionLink?.remoteid
            if (!guid.isNullOrBlank()) {
                titleView.setTextColor(getColor(context, R.color.brand_red))
            }
        }

        val typeFace = if (isFullBleed) FlipboardManager.instance.boldSerif else FlipboardManager.instance.bold
        titleView.setTypeface(typeFace)
        val sizeResource = if (isFullBleed) R.dimen.section_post_title_small_phone else R.dimen.section_post_cover_title_narrow
        val textSize = resources.getDimensionPixelSize(sizeResource)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // onMeasure can override this in IMAGE_TOP, hiding the excerpt when media is visible.
        excerptView.visibility = if (isFullBleed) View.GONE else View.VISIBLE
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        // On a null section or item the view keeps whatever it showed before, and feedItem stays
        // unset if it never was.
        if (section == null || item == null) {
            return
        }
        this.section = section
        this.feedItem = item

        smallAttributionView.bind(section, item)
        // Visibility depends on what bind produced, so bind must come first.
        smallAttributionView.visibility = if (smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        smallAttributionView.setOnClickListener { SocialActions.openComments(item, section, activity, "layout_button", false) }

        val strippedTitle = item.strippedTitle
        if (!strippedTitle.isNullOrBlank()) {
            titleView.text = strippedTitle
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }
        val strippedExcerptText = item.strippedExcerptText
        if (!strippedExcerptText.isNullOrBlank()) {
            excerptView.setTextAndJustification(strippedExcerptText, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        val inlineVideoItem = item.inlineH264VideoItem
        // The inline video path needs both an H264 item and autoplay allowed; otherwise an H264
        // video falls back to its cover image.
        if (inlineVideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // The clip URL is preferred over the full H264 URL when it exists.
            videoView.setVideoUrl(if (inlineVideoItem.videoClipURL != null) inlineVideoItem.videoClipURL else inlineVideoItem.h264URL)
            // Video dimensions set the aspect ratio unless either is zero. Then the image's
            // original size is used, and with no image the aspect is left unchanged.
            if (inlineVideoItem.width != 0 && inlineVideoItem.height != 0) {
                videoView.setAspectDimensions(inlineVideoItem.width, inlineVideoItem.height)
            } else {
                item.availableImage?.apply {
                    videoView.setAspectDimensions(this.original_width, this.original_height)
                }
            }
            videoView.isAutoPlay = allowAutoPlay
        } else {
            videoView.visibility = View.GONE
            // apply returns the image itself, so the run branch executes only when there is no
            // available image.
            item.availableImage?.apply {
                imageView.visibility = View.VISIBLE

                var images: List<Image> = listOf(this)
                // With cropping on, up to 4 croppable images replace the single image, and an
                // empty result leaves the image view's previous content in place.
                if (useCroppableImages) {
                    images = item.getCroppableImages(4)
                }

                if (!images.isEmpty()) {
                    FLMediaViewGroup.setImagesWithListeners(imageView, images, onClickListener, onLongClickListener)
                }
            } ?: run {
                imageView.visibility = View.GONE
            }
        }
        // The indicator is shown for any inline H264 or YouTube video, including when the cover
        // image is shown instead of autoplay.
        val videoItem = item.inlineH264OrYoutubeVideoItem
        if (videoItem != null) {
            videoIconView.visibility = View.VISIBLE
            videoIconView.setOnClickListener {
                // Ad tap metrics and click tracking are sent before the post opens; either one is
                // skipped when its value is null.
                item.adMetricValues?.tap_to_expand?.apply {
                    FLAdManager.logAdMetric(this, item.flintAd, true, false)
                }
                item.clickValue?.apply {
                    FLAdManager.trackAdClick(this, item.clickTrackingUrls, item.flintAd, false)
                }
                val validItem = item.toValidItem()
                if (validItem != null) {
                    ItemClickHandler.openPostItem(validItem, section, 0, activity, false, this, "layout_video_indicator")
                }

                // Launch the video after a short delay
                FlipboardManager.instance.runDelayed(500) {
                    // Ads play the inline H264 URL directly and count as vertical when the image's
                    // aspectRatio() is below 1; other items go through the feed-item video
                    // launcher.
                    if (item.flintAd != null) {
                        val isVertical = item.availableImage?.run {
                            aspectRatio() < 1f
                        } ?: false
                        VideoLauncher.playVideoUrl(activity, inlineVideoItem?.h264URL, item.metricValues, isVertical, section)
                    } else {
                        VideoLauncher.playFeedItemVideo(activity, section.tocSection.remoteid, item.idString, videoItem, item.articleUrl, "layout_video_indicator", false)
                    }
                }
            }
        } else {
            videoIconView.visibility = View.GONE
            videoIconView.setOnClickListener(null)
        }

        // The bordered icon is used only for board feeds that have a root; every other section
        // gets the opt-out icon.
        sectionActionsButton.setImageResource(if (section.isBoardFeed && !section.isBoardWithoutRoot) R.drawable.ic_smart_with_border else R.drawable.ic_optout)
        // Branches are tested in order, so a dynamic feed always gets the hide menu even if it is
        // also a board; a section matching none of them does nothing.
        sectionActionsButton.setOnClickListener { view ->
            if (section.meta.dynamicFeed) {
                val overflowMenu = OverflowMenu(context, view)
                overflowMenu.addItem(R.string.hide_permanently, true) {
                    // The opt-out request runs through the shared schedulers; its result is passed
                    // to FavoriteSections' cache and errors go to ErrorSubscriber.
                    FavoriteSections.cacheFavorites(
                            FlipboardManager.instance.flapClient.flapApi
                                    .optOutCarouselFavorite(listOf(section.favoriteKey))
                                    .applySchedulers()).subscribe(ErrorSubscriber())
                }
                overflowMenu.menu.show()
            } else if (section.isMagazine) {
                // Nothing opens if the user has no magazine for the section's target.
                FlipboardManager.instance.user.getMagazine(section.meta.magazineTarget)?.let { magazine ->
                    MagazineActions.showMagazineActions(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
                }
            } else if (section.isBoardWithoutRoot) {
                BoardItemActions.showRootlessBoardActions(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
            } else if (section.isBoardFeed) {
                BoardItemActions.showBoardFeedActions(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The card takes the full size from both specs whatever their modes, so the parent must
        // supply exact sizes.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
        // Example: with a 1080 px screen the threshold is 540, so a 600 px card is FULL_BLEED and
        // a 500 px card is IMAGE_TOP.
        val threshold = DisplayUtil.getScreenWidth() / 2
        setLayout(if (View.MeasureSpec.getSize(widthMeasureSpec) > threshold) Layout.FULL_BLEED else Layout.IMAGE_TOP)

        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        // The attribution is measured first so its height can be reserved below the title and
        // media.
        val attributionHeight = getHeightWithMargins(smallAttributionView)
        val imageOrVideoView = imageOrVideoView

        when (layout) {
            Layout.FULL_BLEED -> {
                measureChildView(sectionActionsButton, widthMeasureSpec, heightMeasureSpec)
                // In FULL_BLEED the media gets the whole card, and the title only has to fit above
                // the attribution, because it overlays the media.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideLargeVideoIcon()
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)
            }
            Layout.IMAGE_TOP -> if (imageOrVideoView.visibility == View.VISIBLE) {
                // The title is measured before the media so the media receives only the height
                // left after the attribution and a title of at most two lines.
                titleView.maxLines = 2
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec,
                        attributionHeight + getHeightWithMargins(titleView))
                hideLargeVideoIcon()
                // This overrides setLayout, which made the excerpt visible for IMAGE_TOP.
                excerptView.visibility = View.GONE
            } else {
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)
                // With no media, the excerpt takes the space below the title instead.
                excerptView.visibility = View.VISIBLE
                measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec,
                        attributionHeight + getHeightWithMargins(titleView))
            }
        }
    }

    /**
     * The media is placed at the top in both layouts, and the video icon is centered on the
     * media's laid-out bounds.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val padLeft = paddingLeft
        val padTop = paddingTop
        val width = right - left
        val height = bottom - top

        // image or video
        val heightUsed = padTop + layoutVerticalTop(imageOrVideoView, padTop, padLeft, width, Gravity.LEFT)

        // video icon
        layoutCenter(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

        // attribution
        val attributionTop = height - layoutVerticalBottom(smallAttributionView, height, padLeft, width, Gravity.LEFT)

        when (layout) {
            Layout.FULL_BLEED -> {
                // end aligned button in top right corner
                layoutHorizontalEnd(sectionActionsButton, width, padTop, height, Gravity.TOP)
                // text overlay at the bottom
                layoutVerticalBottom(titleView, attributionTop, padLeft, width, Gravity.LEFT)
            }
            Layout.IMAGE_TOP -> {
                // In IMAGE_TOP the title starts below the media, and the excerpt starts at the
                // title's bottom.
                layoutVerticalTop(titleView, heightUsed, padLeft, width, Gravity.LEFT)
                layoutVerticalTop(excerptView, titleView.bottom, padLeft, width, Gravity.LEFT)
            }
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * Intentionally empty, so per-child listeners set through this interface are ignored.
     */
    override fun setClickListener(viewType: Int, listener: View.OnClickListener?) {

    }

    private fun getComponentView(): View? {
        return null
    }

    /**
     * Reports false even when the FULL_BLEED layout is in use.
     */
    override fun isFullBleed(): Boolean {
        return false
    }

    /**
     * This must run after the media and the icon have been measured, since it compares their
     * measured sizes.
     */
    private fun hideLargeVideoIcon() {
        if (videoIconView.visibility == View.GONE) {
            return
        }

        val imageWidth = imageOrVideoView.measuredWidth
        val imageHeight = imageOrVideoView.measuredHeight
        val playIconWidth = videoIconView.measuredWidth
        val playIconHeight = videoIconView.measuredHeight
        // Example: with media measured at 200 by 100, an icon 90 tall exceeds 80 and is hidden,
        // while one 70 tall stays visible.
        if (playIconWidth > imageWidth * 0.8f || playIconHeight > imageHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * Returns false, leaving the top padding unapplied.
     */
    override fun applyTopPadding(topPadding: Int): Boolean {
        return false
    }

    /**
     * IMAGE_TOP stacks the media, title and excerpt; FULL_BLEED overlays the title on edge-to-edge
     * media.
     */
    enum class Layout {
        IMAGE_TOP, FULL_BLEED
    }
}
