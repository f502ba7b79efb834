/*
 * A square grid tile that shows a section's title with either its cover image or a sign-in prompt
 * for a service the user has not signed into. Assigning `section` runs `applySection` and shows
 * the spinner when the section is in progress. While the tile is attached, each item event from
 * that section repeats the same refresh. Hovering lazily inflates an overlay from a stub, loads
 * item titles in the background and fades the overlay in on the main thread. Leaving the tile
 * fades the overlay out, and every subscription is passed through `ContextUtil.bindTo` with this
 * view.
 */
package flipboard.gui.personal

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.findView
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.rxutil.FirstElementSerializer
import flipboard.util.makeHashtag
import flipboard.util.ImageManager
import flipboard.util.ContextUtil
import rx.functions.Action1
import rx.functions.Func1

class TocGridTile : FrameLayout {
    private val titleTextView by findView<TextView>(R.id.toc_grid_tile_title)
    val imageView by findView<FLMediaView>(R.id.toc_grid_tile_image)
    private val subtitleTextView by findView<FLStaticTextView>(R.id.toc_grid_tile_subtitle)
    private val gradientOverlayView by findView<View>(R.id.toc_grid_tile_gradient_overlay)
    private val spinnerView by findView<ProgressBar>(R.id.toc_grid_tile_spinner)
    private val hoverViewsStub by findView<ViewStub>(R.id.toc_grid_tile_hover_views_stub)
    private var hoverViews: HoverViews? = null
    /**
     * Read only inside `applySection`, so it must be set before `section` is assigned for the
     * placeholder to take effect.
     */
    var placeholderResId: Int = 0

    /**
     * Assigning null stores the null but leaves the tile's current text, image and spinner as they
     * were.
     */
    var section: Section? = null
        set(s) {
            field = s
            if (s != null) {
                applySection(s)
                spinnerView.visibility = if (s.inProgress.get()) View.VISIBLE else View.GONE
            }
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Built once, after inflation, when the child views can first be found.
        gradientOverlayView.background = SectionCoverHelper.getGradientBackground(ViewUtils.getColor(context, R.color.gradient_base), 48)
        // The white tint is applied only on Lollipop and later; older versions keep the default
        // spinner colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spinnerView.indeterminateDrawable.colorFilter = ColorUtil.makeColorFilter(Color.WHITE)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is forced to EXACTLY the size carried by the width spec, so a 300px
        // width spec gives a 300px height and the tile stays square.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The event subscription is made only if a section is already set at attach time. A
        // section assigned later while attached gets none until the next attach, and events from a
        // section that has since been replaced are ignored.
        section?.let { eventSection ->
            // Refresh the tile whenever the section reports an item event
            val events = ViewUtils.observeOnMain(eventSection.itemEventBus.events())
                    .doOnNext(Action1<Any?> { _ ->
                        if (eventSection !== section) return@Action1
                        applySection(eventSection)
                        spinnerView.visibility = if (eventSection.inProgress.get()) View.VISIBLE else View.GONE
                    })
            ContextUtil.bindTo(events, this).subscribe(ErrorSubscriber())
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Resets the overlay to GONE with alpha 0, so a re-attached tile starts without it.
        hoverViews?.hide()
    }

    private fun applySection(section: Section) {
        // The tile may be re-bound to another section, so the previous image is cleared first.
        imageView.clear()
        val remoteId = section.tocSection.remoteid
        // Topic titles are shown as hashtags, and a null display title clears the text.
        titleTextView.text = section.displayTitle?.let { if (section.isTopic) it.makeHashtag() else it }

        // This is the sign-in branch: it colours the tile, shows the prompt as the subtitle and
        // loads no image.
        if (FlipboardManager.instance.isKnownService(remoteId) && !FlipboardManager.instance.user.isSignedIn(remoteId)) {
            gradientOverlayView.visibility = View.VISIBLE
            val service = FlipboardManager.instance.getConfigService(section.tocSection.remoteid)
            // The configured colour is hex text without '#', so the prefix is added.
            // `Color.parseColor` throws IllegalArgumentException on text it cannot parse.
            setBackgroundColor(service.tocServiceTileColor?.let { Color.parseColor("#" + service.tocServiceTileColor) }
                    ?: ViewUtils.getColor(context, R.color.no_content_tile_background))
            subtitleTextView.text = service.tocSignInText() ?: context.getString(R.string.toc_sign_in_button_description)
            subtitleTextView.visibility = View.VISIBLE
        } else {
            // Kept INVISIBLE until an image load emits, so the gradient appears only over a loaded
            // image.
            gradientOverlayView.visibility = View.INVISIBLE
            background = null
            subtitleTextView.text = null
            subtitleTextView.visibility = View.GONE

            // load placeholder
            val placeholder = ViewUtils.getDrawable(context, placeholderResId)
            val tocItem = section.tocItem
            imageView.setDrawable(placeholder)
            // Sources are chosen in order: the briefing URL when in briefing as a briefing user,
            // then the toc item's image, then its cover title. With no toc item outside briefing,
            // only the placeholder stays.
            val briefingSectionImageUrl = section.meta.briefingSectionImageUrl

            val coverImage: Image?
            when {
                FlipboardManager.instance.isInBriefing && FlipboardManager.instance.user.isBriefingUser() && briefingSectionImageUrl != null -> {
                    // The gradient is revealed from `doOnNext`, after the image is delivered.
                    ContextUtil.bindTo(ImageManager.with(context).withUrl(briefingSectionImageUrl).placeholder3(placeholder).intoObservable(imageView), this)
                            .doOnNext(Action1<Any?> { gradientOverlayView.visibility = View.VISIBLE }).subscribe(ErrorSubscriber())
                }
                tocItem != null -> {
                    coverImage = tocItem.availableImage
                    if (coverImage != null) {
                        ContextUtil.bindTo(ImageManager.with(context).withImage(coverImage).placeholder3(placeholder).intoObservable(imageView), this)
                                .doOnNext(Action1<Any?> { gradientOverlayView.visibility = View.VISIBLE }).subscribe(ErrorSubscriber())
                    } else {
                        // A visible subtitle also suppresses the hover overlay in
                        // `onHoverChanged`.
                        subtitleTextView.text = SectionCoverHelper.getCoverTitle(tocItem)
                        subtitleTextView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * ENTER and EXIT only set `isHovered`, which drives `onHoverChanged`; other hover actions go
     * to the superclass.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                isHovered = true
                true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                isHovered = false
                true
            }
            else -> super.onHoverEvent(event)
        }
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)

        if (hovered) {
            section?.let { hoverSection ->
                if (subtitleTextView.visibility != View.VISIBLE) {
                    // A ViewStub can be inflated only once, so the result is cached in
                    // `hoverViews` and reused on later hovers.
                    val hoverViews = hoverViews ?: HoverViews(hoverViewsStub.inflate()).also { hoverViews = it }
                    // Items load off the main thread, and items without a title are dropped. At
                    // most one title per title view is kept, which is three here.
                    val titlesObservable = ViewUtils.subscribeInBackground(hoverSection.itemsAsync)
                            .flatMap(FirstElementSerializer())

                            .filter(Func1<FeedItem, Boolean> { item -> item.title != null })
                            .map(Func1<FeedItem, String> { item -> item.title })
                            .take(hoverViews.titleViews.size)
                            .toList()
                    ContextUtil.bindTo(ViewUtils.observeOnMain(titlesObservable), this).subscribe(Action1<List<String>> { titles ->
                        if (subtitleTextView.visibility == View.VISIBLE) {
                            // The tile's content changed while loading the titles
                            hoverViews.hide()
                            return@Action1
                        }
                        // The titles arrive asynchronously, so this drops them if the pointer has
                        // left or the tile now shows another section.
                        if (!isHovered || hoverSection != this.section) {
                            // We've moved off of the tile, don't bother showing hover views
                            return@Action1
                        }

                        // Update background color to match tile
                        val backgroundColor = when (val dominantColor = hoverSection.tocItem?.availableImage?.dominantColors?.firstOrNull()) {
                            null -> ViewUtils.getColor(context, R.color.translucent_black_60)
                            else -> {
                                val maxColor = 128
                                // Each RGB channel is capped at 128 and alpha is fixed at 150. For
                                // example, 0xFFC84020 gives red 200→128, green 64 and blue 32,
                                // which becomes argb(150, 128, 64, 32).
                                Color.argb(150, (dominantColor shr 16 and 0xFF).coerceAtMost(maxColor), (dominantColor shr 8 and 0xFF).coerceAtMost(maxColor), (dominantColor and 0xFF).coerceAtMost(maxColor))
                            }
                        }

                        // Show up to 3 titles, hide the remaining views
                        val size = titles.size
                        // Views beyond the title count are hidden; with two titles the third view
                        // is GONE.
                        hoverViews.titleViews.forEachIndexed { index, view ->
                            if (index < size) {
                                view.visibility = View.VISIBLE
                                view.text = titles[index]
                            } else {
                                view.visibility = View.GONE
                            }
                        }

                        hoverViews.hoverView.apply {
                            visibility = View.VISIBLE
                            setBackgroundColor(backgroundColor)
                            // Fades from the current alpha to 1 over 200ms on a hardware layer.
                            animate().alpha(1f).setDuration(200).withLayer().start()
                        }
                    })
                }
            }
        } else {
            // The fade-out only lowers alpha and leaves the overlay VISIBLE. The safe calls skip
            // this when the stub was never inflated.
            hoverViews?.hoverView?.animate()?.apply {
                alpha(0f)
                setDuration(200).withLayer().start()
            }
        }
    }

    /**
     * Holds the inflated overlay and its three title views, looked up once at inflation.
     */
    private class HoverViews(internal val hoverView: View) {
        internal val titleViews = arrayOf(
                hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_1),
                hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_2),
                hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_3))

        /**
         * Alpha is reset to 0 so the next fade-in starts from transparent.
         */
        fun hide() {
            hoverView.visibility = View.GONE
            hoverView.alpha = 0f
        }
    }
}
