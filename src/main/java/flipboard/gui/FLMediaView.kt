/*
 * Shows one media item inside a frame, building each child only when first needed: an image view,
 * an inflated video player, a progress spinner and a tap-to-download icon. Once setMediaSize has
 * given a nonzero width and height, onMeasure sizes the frame to that aspect ratio and passes
 * exact sizes to the image. onActiveChanged starts or stops an animated drawable and autoplays or
 * pauses the video. clear() sets the media size back to zero and resets the children, so a
 * recycled view measures like a plain FrameLayout until it gets a new size.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.app.flipping.FlipUtil
import flipboard.res.AppResources
import flipboard.toolbox.filter.BooleanFilter
import flipboard.toolbox.rx.BindTransformer
import flipboard.util.ImageManager.ExtendedRequestBuilder
import flipboard.util.Log
import flipboard.util.VideoUtil
import rx.android.schedulers.AndroidSchedulers

class FLMediaView : FrameLayout, View.OnClickListener, BooleanFilter {

    private var mediaWidth: Int = 0
    private var mediaHeight: Int = 0
    private var imageView: ImageView? = null
    private var videoComponent: VideoPlayer? = null
    private var busyView: FLBusyView? = null
    private var loadView: FLChameleonImageView? = null
    private var onDemandLoader: ExtendedRequestBuilder? = null
    private var attachedToWindow: Boolean = false

    /**
     * Changed only through onActiveChanged; it decides whether animated drawables run and whether
     * video autoplays.
     */
    var isActive: Boolean = false
        private set(active) {
            field = active
        }

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    /**
     * The media size sets whichever side the parent leaves open. Example: EXACTLY 1000 wide,
     * UNSPECIFIED height, media 1600x900 gives height 900*1000/1600 = 562 after integer division.
     * An AT_MOST 500 height cap then gives 500, and the ratio is not kept.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mediaWidth > 0 && mediaHeight > 0) {
            var width: Int
            var height: Int
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                width = MeasureSpec.getSize(widthMeasureSpec)
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    height = MeasureSpec.getSize(heightMeasureSpec)
                } else {
                    height = mediaHeight * width / mediaWidth
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                        height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec))
                    }
                }
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec)
                width = height * mediaWidth / mediaHeight
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec))
                }
            } else {
                // Neither side is fixed, so the media's own pixel size is used, cut down by any
                // AT_MOST bound.
                width = mediaWidth
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec))
                }
                height = mediaHeight
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec))
                }
            }

            imageView?.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )

            // The video views get AT_MOST specs so the player can keep its own ratio inside the
            // box, while the image is forced to fill the box.
            videoComponent?.let { videoComponent ->
                val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
                val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                videoComponent.playerView.measure(widthSpec, heightSpec)
                videoComponent.playIcon.measure(widthSpec, heightSpec)
                videoComponent.loadingView.measure(widthSpec, heightSpec)
            }

            // busyView centers itself by gravity
            busyView?.let { busyView -> measureChild(busyView, widthMeasureSpec, heightMeasureSpec) }

            // Like the spinner, the download icon is measured against the parent's original specs
            // rather than the media box.
            loadView?.let { loadView -> measureChild(loadView, widthMeasureSpec, heightMeasureSpec) }

            setMeasuredDimension(width, height)
        } else {
            // A media size of zero falls back to normal FrameLayout measuring, which is the state
            // clear() leaves behind.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Built once, centered at a fixed square size, and then reused. Each child is added when it is
     * first needed, so children added later draw above the earlier ones.
     */
    private fun getOrCreateBusyView(): FLBusyView {
        var busyView = busyView
        if (busyView == null) {
            busyView = FLBusyView(context, null, android.R.style.Widget_Holo_Light_ProgressBar_Large)
            this.busyView = busyView

            val size = resources.getDimensionPixelSize(AppResources.Dimen.fltoolbar_busyview_size)
            val params = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
            busyView.layoutParams = params

            addView(busyView)
        }
        return busyView
    }

    /**
     * Built once and centered. Its click listener is this view, so a tap reaches onClick and
     * starts the pending on-demand load.
     */
    private fun getOrCreateLoadView(): View {
        var iv = loadView
        if (iv == null) {
            val context = context
            iv = FLChameleonImageView(context)
            loadView = iv
            iv.setImageResource(AppResources.Drawable2.icon_download)
            iv.setDefaultAndPressedColors(ContextCompat.getColor(context, AppResources.ColorRes.white), ContextCompat.getColor(context, AppResources.ColorRes.gray_light))
            iv.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            iv.setOnClickListener(this)
            addView(iv)
        }
        return iv
    }

    /**
     * Tints the download icon with its colours again.
     */
    fun applyColors() {
        loadView?.applyColors()
    }

    fun setImageResource(resid: Int) {
        orCreateImageView.setImageResource(resid)
    }

    fun setDrawable(drawable: Drawable?) {
        orCreateImageView.setImageDrawable(drawable)
    }

    fun getDrawable() = imageView?.drawable

    /**
     * With a video component present, CENTER_CROP sets the player's resize mode to 4 and every
     * other scale type sets it to 0. The image view's scale type is then left unchanged.
     */
    fun setScaleType(scaleType: ImageView.ScaleType) {
        videoComponent?.let { videoComponent ->
            videoComponent.playerView.resizeMode = if (scaleType == ImageView.ScaleType.CENTER_CROP) 4 else 0
            return
        }
        orCreateImageView.scaleType = scaleType
    }

    fun setMediaSize(width: Int, height: Int) {
        mediaWidth = width
        mediaHeight = height
    }

    /**
     * Clear any state this view or components that it contains may have set.
     */
    fun clear() {
        // Hides the video views and clears their URI, listener, play counters and start position,
        // so a pooled view keeps nothing from its earlier item.
        imageView?.setImageDrawable(null)
        videoComponent?.let { videoComponent ->
            val log = videoComponent.log
            if (log.isEnabled) {
                val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
                android.util.Log.d(tag, "[${videoComponent.hashCode()}] clear")
            }
            videoComponent.playerView.visibility = View.GONE
            videoComponent.playIcon.visibility = View.GONE
            videoComponent.loadingView.visibility = View.GONE
            videoComponent.videoUri = null
            videoComponent.listener = null
            videoComponent.lastPlayStart = 0L
            videoComponent.playedMillis = 0L
            videoComponent.setStartPosition(C.TIME_UNSET)
        }
        busyView?.visibility = View.INVISIBLE
        onDemandLoader = null
        loadView?.visibility = View.INVISIBLE
        mediaWidth = 0
        mediaHeight = 0
    }

    fun setBitmap(imageResource: Int) {
        orCreateImageView.setImageResource(imageResource)
    }

    fun setBitmap(bitmap: Bitmap) {
        orCreateImageView.setImageBitmap(bitmap)
    }

    /**
     * Creates the image view on first access with CENTER_CROP. Every setter for an image goes
     * through this getter.
     */
    val orCreateImageView: ImageView
        get() {
            var imageView = imageView
            if (imageView == null) {
                imageView = ImageView(context)
                this.imageView = imageView
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                addView(imageView)
            }
            return imageView
        }

    /**
     * Inflates the video layout straight into this frame once. It then finds the player, play
     * button and loading indicator by id and wraps them in a VideoPlayer.
     */
    fun getVideoComponent(): VideoPlayer {
        var component = videoComponent
        if (component == null) {
            LayoutInflater.from(context).inflate(AppResources.Layout.video, this)
            val playerView = findViewById<PlayerView>(AppResources.Id.video_player_view)
            val playButton = findViewById<View>(AppResources.Id.video_play_button)
            val loadingView = findViewById<View>(AppResources.Id.video_loading_indicator)
            component = VideoPlayer(playerView, playButton, loadingView)
            videoComponent = component
        }
        return component
    }

    override fun setForeground(foreground: Drawable?) {
        super.setForeground(foreground)
    }

    /**
     * hasPlayed is set to the new active value at the end. Going active with hasPlayed false
     * triggers autoplay only when autoplay is enabled. Going inactive with hasPlayed true pauses
     * the video and logs the total play time.
     */
    override fun onActiveChanged(value: Boolean): Boolean {
        isActive = value
        imageView?.drawable?.let { drawable ->
            if (drawable is Animatable) {
                if (isActive) {
                    drawable.start()
                } else {
                    drawable.stop()
                }
            }
        }
        videoComponent?.let { videoComponent ->
            if (!videoComponent.hasPlayed && isActive && VideoUtil.isAutoplayEnabled) {
                VideoPlayer.autoplay(videoComponent)
            } else if (videoComponent.hasPlayed && !isActive) {
                VideoPlayer.pauseFromParent(videoComponent)
                val log = videoComponent.log
                if (log.isEnabled) {
                    val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
                    android.util.Log.d(tag, "[${videoComponent.hashCode()}] session end, total play time: ${videoComponent.playedMillis} ms")
                }
            }
            videoComponent.hasPlayed = value
        }
        return value
    }

    /**
     * When an animated drawable is showing, it subscribes to flip states. Each time flipping
     * stops, the current drawable is restarted. The subscription is bound to this view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true
        imageView?.let { imageView ->
            if (attachedToWindow && imageView.getDrawable() is Animatable) {
                // restart the animation once flipping has settled, for as long as this view is bound
                FlipUtil.flipStates()
                        .filter { isFlipping -> !isFlipping }
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext { (imageView.drawable as? Animatable)?.start() }
                        .compose(BindTransformer.bindTo(this))
                        .subscribe()
            }
        }
    }

    /**
     * Values from 0 up to, but not including, 1 show the spinner with that progress. A value of 1,
     * a negative value or NaN fails the check and hides the spinner.
     */
    fun setDownloadProgress(progress: Float) {
        if (progress >= 0 && progress < 1) {
            getOrCreateBusyView().setProgressPercent(progress)
        } else {
            busyView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Stores the request and shows the download icon. Nothing loads until the icon is tapped.
     */
    fun setOnDemandImageUrl(loader: ExtendedRequestBuilder) {
        this.onDemandLoader = loader
        getOrCreateLoadView().visibility = VISIBLE
    }

    /**
     * Runs the stored request only once, with caching turned off, into this view. It then hides
     * the icon and forgets the loader, so later taps do nothing.
     */
    override fun onClick(v: View) {
        onDemandLoader?.let { loader ->
            loader.disableCache()
            loader.into(this)
            loadView?.visibility = View.INVISIBLE
            onDemandLoader = null
        }
    }
}
