/*
 * Loads remote images into Android views through Picasso and an OkHttp client that share one 250
 * MB disk cache, and decodes GIFs separately into animated Movie drawables. A caller gets a
 * RequestBuilderImpl from with(), sets options on it, names a source with withImage or withUrl,
 * then ends with a terminal call such as into, intoObservable, fetchBitmap or prefetch. For
 * bitmaps, loadBitmapInto turns the builder's flags into a Picasso RequestCreator. For GIFs,
 * loadGif downloads with imageDownloadClient, decodes on a computation thread and sets the
 * drawable on the main thread. Decoded movies and GIF downloads still in progress are shared
 * across builders through movieCache and drawableCache, and the object's init block installs the
 * Picasso singleton that every builder reaches through Picasso.with.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.util.ArrayMap
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import com.jakewharton.picasso.OkHttp3Downloader
import com.jakewharton.rxbinding.view.RxView
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import flipboard.app.flipping.FlippableView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Utils
import flipboard.toolbox.createObservable
import flipboard.toolbox.rx.ObserverAdapter
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Okio
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.LinkedHashSet

object ImageManager {
    /**
     * Global switch read by into and loadWithCache; while it is false, every request takes the
     * bitmap path, even for GIF URLs.
     */
    var gifEnabled: Boolean = false

    /**
     * Set only when downloadCache is first created, so it stays null, and getDiskCacheSize returns
     * null, until something touches the download cache.
     */
    var diskCacheDir: File? = null
        private set
    private val diskCacheDirName = "image_manager_disk_cache"
    /** Bytes the disk cache may hold: 250 MB. */
    private const val DEFAULT_CACHE_SIZE = 250 * 1024 * 1024
    private val clearedOldGlideCacheKey = "has_cleared_old_glide_cache"
    /**
     * Created on first use, which init triggers through imageDownloadClient; the directory is made
     * under the app cache dir if it is absent. If the app has no cache dir, the trailing !! throws
     * NullPointerException at that first use.
     */
    private val downloadCache: Cache by lazy {

        val cacheDir = FlipboardManager.instance.appContext.cacheDir
        if (cacheDir != null) {
            val diskCacheDir = File(cacheDir, diskCacheDirName)
            this@ImageManager.diskCacheDir = diskCacheDir
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs()
            }
            Cache(diskCacheDir, DEFAULT_CACHE_SIZE.toLong())
        } else {
            null
        }!!

    }

    /**
     * Decoded movies keyed by GIF URL and held weakly, so a movie that no drawable references can
     * be collected; a lookup that finds a cleared reference downloads the GIF again. Here both
     * this map and drawableCache are read and written inside synchronized(movieCache).
     */
    internal val movieCache = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * Shared download-and-decode streams per GIF URL, so a second request for a GIF that is still
     * loading joins the first download instead of starting another.
     */
    internal val drawableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()
    private val gifLog = Log.getLog(Log.defaultEnabled, "gif_loading")
    /**
     * Picasso's downloader is built on this client in init, and the GIF and byte fetches use it
     * directly, so bitmaps and raw GIF bytes land in the same disk cache.
     */
    val imageDownloadClient: OkHttpClient by lazy {
        OkHttpClient.Builder().cache(downloadCache).build()
    }
    /** The memory cache handed to the [Picasso] singleton */
    private val memoryCache: LruCache

    /**
     * Drops only the bitmaps Picasso holds in memory; the disk cache is untouched.
     */
    fun clearMemoryCache() {
        memoryCache.clear()
    }

    /**
     * Touching downloadCache creates it on the first call; an I/O failure is only printed, so
     * callers can't tell whether eviction finished.
     */
    fun clearDiskCache() {
        try {
            downloadCache.evictAll()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }

    /**
     * Returns null until diskCacheDir is known; if measuring the cache directory fails, its size
     * counts as zero in the sum.
     */
    fun getDiskCacheSize(): Pair<String, String>? {
        val dir = diskCacheDir ?: return null
        val totalSpace = Utils.totalSize(dir)
        val totalSize = Utils.formatSize(totalSpace)
        var diskCacheSize = 0L
        try {
            diskCacheSize = DisplayUtil.calculateSize(dir)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val freeSize = Utils.formatSize(totalSpace + diskCacheSize)
        return Pair(totalSize, freeSize)
    }

    /**
     * Option stage of a request: each setter returns the builder for chaining, and only withImage
     * or withUrl moves to ExtendedRequestBuilder, which holds the calls that actually load.
     */
    interface ImageRequestBuilder {
        fun withImage(image: Image?): ExtendedRequestBuilder
        fun withUrl(url: String?): ExtendedRequestBuilder
        fun placeholder(placeholderResId: Int): ImageRequestBuilder
        fun placeholder(placeholderDrawable: Drawable): ImageRequestBuilder
        fun error(errorResId: Int): ImageRequestBuilder
        fun disableFade(): ImageRequestBuilder
        fun fit(): ImageRequestBuilder
        fun centerInside(): ImageRequestBuilder
        fun resizeToDefault(): ImageRequestBuilder
        fun disableGif(): ImageRequestBuilder
        fun preferArgb8888(): ImageRequestBuilder
        fun circleCrop(): ImageRequestBuilder
        fun withBorder(borderWidth: Int): ImageRequestBuilder
        fun forceFade(): ImageRequestBuilder
    }

    /**
     * The numbered duplicates (placeholder2, placeholder3, resizeToDefault2, fit2) set the same
     * state as their base versions but return this wider type, so a chain that has already named
     * its source keeps access to the terminal calls.
     */
    interface ExtendedRequestBuilder : ImageRequestBuilder {
        fun resize(width: Int, height: Int): ExtendedRequestBuilder
        fun resizeToDefault2(): ExtendedRequestBuilder
        fun centerCrop(): ExtendedRequestBuilder
        fun fitCenter(): ExtendedRequestBuilder
        fun fit2(): ExtendedRequestBuilder
        fun disableCache(): ExtendedRequestBuilder
        fun placeholder2(placeholderResId: Int): ExtendedRequestBuilder
        fun placeholder3(placeholderDrawable: Drawable): ExtendedRequestBuilder
        fun isGif(): Boolean
        fun isCached(width: Int, height: Int): Boolean
        fun into(imageView: ImageView)
        fun into(mediaView: FLMediaView)
        fun intoObservable(mediaView: FLMediaView): Observable<View>
        fun fetchBitmap(width: Int, height: Int): Observable<Bitmap>
        fun fetchOriginal(): Observable<Bitmap>
        fun fetchBytes(): Observable<Pair<ByteArray, String>>?
        fun fetchBytesWithResponse(): Pair<ByteArray, okhttp3.MediaType?>?
        fun fetchResponse(): Observable<ResponseBody>
        fun prefetch()
    }

    /**
     * Holds every option of one request as mutable fields; nothing resets them after a load, so
     * reusing a builder carries all earlier settings into the next request.
     */
    class RequestBuilderImpl internal constructor(internal val context: Context) :
            ExtendedRequestBuilder {
        /**
         * Set by withImage; when present, it supplies size-specific URLs, media size, placeholder
         * colors, a focus point and the still flag, and it wins over url.
         */
        internal var imageSource: ImageSource? = null
        private var url: String? = null
        private var placeholderResId: Int = 0
        private var placeholderDrawable: Drawable? = null
        private var errorResId: Int = 0
        private var fadeIn: Boolean = true
        private var fit: Boolean = false
        private var scaleType: ImageView.ScaleType? = null

        internal var resizeEnabled: Boolean = false
        internal var resizeWidth: Int = 0
        /**
         * The default pair (0, -1) is the same one resizeToDefault passes to setResize;
         * resizeEnabled, not these values, decides whether ResizeTransformation is added.
         */
        internal var resizeHeight: Int = -1
        private var gifDisabled: Boolean = false
        private var cacheDisabled: Boolean = false
        var mediaView: FLMediaView? = null
        internal var preferArgb8888: Boolean = false
        private var circleCrop: Boolean = false
        private var borderWidth: Int = 0
        private var forceFade: Boolean = false

        override fun placeholder2(placeholderResId: Int): ExtendedRequestBuilder {
            return setPlaceholder(placeholderResId)
        }

        override fun placeholder3(placeholderDrawable: Drawable): ExtendedRequestBuilder {
            return setPlaceholderDrawable(placeholderDrawable)
        }

        override fun placeholder(placeholderDrawable: Drawable): ImageRequestBuilder {
            return setPlaceholderDrawable(placeholderDrawable)
        }

        override fun placeholder(placeholderResId: Int): ImageRequestBuilder {
            return setPlaceholder(placeholderResId)
        }

        override fun error(errorResId: Int): ImageRequestBuilder {
            this.errorResId = errorResId
            return this
        }

        override fun resize(width: Int, height: Int): ExtendedRequestBuilder {
            return setResize(width, height)
        }

        override fun resizeToDefault(): ImageRequestBuilder {
            return setResize(0, -1)
        }

        override fun resizeToDefault2(): ExtendedRequestBuilder {
            return setResize(0, -1)
        }

        override fun centerCrop(): ExtendedRequestBuilder {
            this.scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        override fun fitCenter(): ExtendedRequestBuilder {
            return markFitCenter()
        }

        override fun centerInside(): ImageRequestBuilder {
            return markFitCenter()
        }

        override fun fit(): ImageRequestBuilder {
            return markFit()
        }

        override fun fit2(): ExtendedRequestBuilder {
            return markFit()
        }

        override fun disableCache(): ExtendedRequestBuilder {
            this.cacheDisabled = true
            return this
        }

        override fun disableFade(): ImageRequestBuilder {
            fadeIn = false
            return this
        }

        override fun disableGif(): ImageRequestBuilder {
            gifDisabled = true
            return this
        }

        override fun preferArgb8888(): ImageRequestBuilder {
            preferArgb8888 = true
            return this
        }

        /**
         * Crops the bitmap to a circle, as avatars are shown.
         */
        override fun circleCrop(): ImageRequestBuilder {
            circleCrop = true
            return this
        }

        /**
         * A circle crop with a white ring of borderWidth pixels around it.
         */
        override fun withBorder(borderWidth: Int): ImageRequestBuilder {
            circleCrop = true
            this.borderWidth = borderWidth
            return this
        }

        /**
         * Fades the image in even when it comes from the memory cache, where Picasso shows it at
         * once.
         */
        override fun forceFade(): ImageRequestBuilder {
            // It also turns fadeIn back on, undoing an earlier disableFade.
            fadeIn = true
            forceFade = true
            return this
        }

        override fun withImage(image: Image?): ExtendedRequestBuilder {
            // Passing null clears any earlier image source, so the request falls back to the url
            // set by withUrl.
            imageSource = if (image != null) ImageModelSource(image) else null
            return this
        }

        override fun withUrl(url: String?): ExtendedRequestBuilder {
            this.url = url
            return this
        }

        private fun setPlaceholder(placeholderResId: Int): RequestBuilderImpl {
            this.placeholderResId = placeholderResId
            return this
        }

        private fun setPlaceholderDrawable(placeholderDrawable: Drawable): RequestBuilderImpl {
            this.placeholderDrawable = placeholderDrawable
            return this
        }

        private fun markFit(): RequestBuilderImpl {
            fit = true
            return this
        }

        private fun markFitCenter(): RequestBuilderImpl {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        /**
         * Shared by resize and both resizeToDefault variants; the last call wins.
         */
        private fun setResize(width: Int, height: Int): RequestBuilderImpl {
            resizeEnabled = true
            resizeWidth = width
            resizeHeight = height
            return this
        }

        /**
         * Picks the source's URL for the full screen size; with no source, or a source that
         * returns no URL, the plain url is used.
         */
        private val imageUrl: String?
            get() = imageSource?.getUrl(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight()) ?: url

        /**
         * GIFs use the source's original URL rather than a size-specific one, with the same
         * fallback to url.
         */
        private val gifUrl: String?
            get() = imageSource?.getOriginalUrl() ?: url

        /**
         * Like imageUrl, but sized for the given dimensions; loadBitmapInto passes the view's
         * current width and height.
         */
        private fun imageUrlForSize(width: Int, height: Int): String? {
            return imageSource?.getUrl(width, height) ?: url
        }

        /**
         * A source marked still is never a GIF; otherwise only the URL's extension decides, so
         * ".../anim.gif" counts while ".../anim.gif.jpg" gives "jpg" and does not.
         */
        override fun isGif(): Boolean {
            val source = imageSource
            return (source == null || !source.isStill()) && MimeTypeMap.getFileExtensionFromUrl(gifUrl) == "gif"
        }

        override fun isCached(width: Int, height: Int): Boolean {
            val imageUrl = imageUrlForSize(width, height) ?: return false
            return HttpDownloader.checkUrlReachable(imageUrl, imageDownloadClient)
        }

        /**
         * Storing the media view enables the deferred-loading, GIF and priority paths, which all
         * need it; calling into with a plain ImageView leaves mediaView as an earlier call set it.
         */
        override fun into(mediaView: FLMediaView) {
            this.mediaView = mediaView
            into(mediaView.orCreateImageView)
        }

        override fun into(imageView: ImageView) {

            val source = imageSource
            if (source != null) {
                mediaView?.setMediaSize(source.getWidth(), source.getHeight())
            }

            val url = imageUrl
            val currentMediaView = mediaView
            // Deferral needs both a URL and a media view and is skipped when caching is disabled,
            // since the deferred path loads only what the cache lookup reports as present.
            if (url != null && currentMediaView != null && !cacheDisabled) {
                if (FlipboardManager.instance.networkManager.shouldDeferImageLoading()) {
                    /**
                     * look up the cache on a background thread, then render a bitmap or gif on the main thread.
                     */
                    loadFromCache(url, imageView, currentMediaView).subscribe(ErrorLoggingSubscriber())
                    return
                }
            }
            // GIF path: on any GIF failure, onErrorResumeNext falls back to a plain bitmap load
            // into the same view.
            if (gifEnabled && !gifDisabled && currentMediaView != null && isGif()) {
                loadGif(imageView).bindTo(imageView).onErrorResumeNext(loadPlain(imageView)).subscribe(ErrorLoggingSubscriber())
            } else if (imageView.width <= 0 || imageView.height <= 0) {
                /**
                 * view is unlaid out
                 */

                RxView.layoutChangeEvents(imageView)
                        .takeFirst(LayoutChangeMapper(imageView))
                        .doOnNext { loadBitmapInto(imageView, null) }
                        .bindTo(imageView)
                        .subscribe()
            } else {
                // The view already has a size, so the URL and resize can be chosen from it now; no
                // emitter is passed, so nothing observes the result.
                loadBitmapInto(imageView, null)
            }
        }

        /**
         * Makes the same choice as into, but returns an Observable that emits the image view once
         * it is filled or given a placeholder; the media size is set at once, and the load runs on
         * subscription.
         */
        override fun intoObservable(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            val imageView = mediaView.orCreateImageView
            val currentMediaView = this.mediaView
            val source = imageSource
            if (source != null && currentMediaView != null) {
                currentMediaView.setMediaSize(source.getWidth(), source.getHeight())
            }

            val url = imageUrl
            // A blank URL is not an error here: the placeholder is shown and the view is emitted
            // at once.
            if (url == null || url.isBlank()) {
                setPlaceholderOn(imageView)
                return Observable.just<View>(imageView)
            }

            return if (currentMediaView == null || cacheDisabled || !FlipboardManager.instance.networkManager.shouldDeferImageLoading()) {
                loadWithCache(imageView)
            } else loadFromCache(url, imageView, currentMediaView)
        }

        /**
         * The cache lookup runs on the io scheduler, and its Boolean result is handled on the main
         * thread, where views may be touched; a hit loads normally, and a miss leaves the
         * placeholder.
         */
        private fun loadFromCache(url: String, imageView: ImageView, mediaView: FLMediaView): Observable<View> {
            val observable = Observable.just(url)
                    .subscribeOn(Schedulers.io())
                    .map(CacheLookup)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(Func1<Boolean, Observable<View>> { fromCache ->
                if (fromCache) {
                    loadWithCache(imageView)
                } else {
                    setPlaceholderOn(imageView)
                    // Rather than downloading now, the builder itself is handed to the media view.
                    mediaView.setOnDemandImageUrl(this@RequestBuilderImpl)
                    Observable.just<View>(imageView)
                }
            })
            return observable
        }

        /**
         * Makes the same GIF-or-bitmap choice as into, but returns it unsubscribed, so the caller
         * controls when it runs.
         */
        fun loadWithCache(imageView: ImageView): Observable<View> {
            return if (gifEnabled && !gifDisabled && mediaView != null && isGif()) {
                loadGif(imageView).bindTo(imageView).onErrorResumeNext(loadPlain(imageView))
            } else {
                loadPlain(imageView)
            }
        }

        /**
         * Fallback order: placeholder drawable, then resource id, then the source's first color;
         * with none of these, the view is cleared so a previous image doesn't stay visible.
         */
        fun setPlaceholderOn(imageView: ImageView) {
            if (placeholderDrawable != null) {
                imageView.setImageDrawable(placeholderDrawable)
            } else if (placeholderResId > 0) {
                imageView.setImageResource(placeholderResId)
            } else {
                val colors = if (imageSource != null) imageSource!!.getColors() else null
                if (colors != null && colors.isNotEmpty()) {
                    imageView.setImageDrawable(ColorDrawable(colors[0]))
                } else {
                    imageView.setImageDrawable(null)
                }
            }
        }

        /**
         * A null URL yields an error Observable instead of a throw.
         */
        private fun loadPlain(imageView: ImageView): Observable<View> {
            return if (imageUrl == null) {
                Observable.error<View>(RuntimeException("No valid image to load"))
            } else {
                // A previous load into this view leaves its emitter under this tag; completing it
                // first ends that earlier stream before the new one starts on the same view.
                val finalOutstandingAnimation = imageView.getTag(R.id.image_load_subscriber_tag) as Emitter<*>?
                if (finalOutstandingAnimation != null) {
                    finalOutstandingAnimation.onCompleted()
                }

                // One-slot holder shared by LoadResultFunc and LoadDoneAction, letting the load
                // step pass a value to the step that runs when the stream terminates.
                val tag = arrayOfNulls<Any>(1)
                // The view is emitted at once and again on each layout change; after ViewGuard
                // filters them, take(1) lets at most one emission reach LoadResultFunc, so each
                // call starts at most one load.
                Observable.just<View>(imageView)
                        .mergeWith(RxView.layoutChanges(imageView).map(ViewTagFunc(imageView)))
                        .filter(ViewGuard)
                        .take(1)
                        .flatMap(LoadResultFunc(this, tag, imageView))
                        .doOnTerminate(LoadDoneAction(tag, imageView))
                        .bindTo(imageView)
            }
        }

        /**
         * Builds and starts the Picasso request for the view's current size; an emitter, when
         * given, is wrapped in PicassoCallback, and into passes null.
         */
        internal fun loadBitmapInto(imageView: ImageView, emitter: Emitter<View>?) {
            val source = imageSource
            val creator = Picasso.with(context)
                    .load(imageUrlForSize(imageView.width, imageView.height))
                    .priority(priority())

            val width = imageView.width
            val height = imageView.height
            // Throws IllegalArgumentException if the view has no size yet while the source has a
            // focus point and no scale type was set.
            applyResize(width, height, creator)
            // Uses the same precedence as setPlaceholderOn; with none of these set, Picasso gets
            // no placeholder.
            if (placeholderDrawable != null) {
                creator.placeholder(placeholderDrawable)
            } else if (placeholderResId > 0) {
                creator.placeholder(placeholderResId)
            } else if (source != null) {
                val colors = source.getColors()
                if (!colors.isEmpty()) {
                    creator.placeholder(ColorDrawable(colors[0]))
                }
            }

            if (errorResId > 0) {
                creator.error(errorResId)
            }

            // A forced fade is run here on the view, so Picasso's own fade is turned off for it.
            if (!fadeIn || forceFade) {
                creator.noFade()
            }
            // Picasso applies transformations in the order they were added, so a focus crop from
            // applyResize runs first, then ResizeTransformation, then the circle crop.
            if (resizeEnabled) {
                creator.transform(ResizeTransformation(resizeWidth, resizeHeight))
            }
            if (circleCrop) {
                creator.transform(CircleCropTransformation(borderWidth))
            }
            // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888 and has no alpha channel, so
            // a 1000 × 1000 bitmap takes about 2 MB instead of 4 MB; transparency needs
            // preferArgb8888.
            creator.config(if (preferArgb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)

            val callback = if (emitter != null) PicassoCallback(emitter, imageView) else null
            // FadeInCallback wraps the PicassoCallback, which may be null.
            if (forceFade) {
                creator.into(imageView, FadeInCallback(imageView, callback))
            } else {
                creator.into(imageView, callback)
            }
        }

        /**
         * Takes one of two exclusive paths: a focus point with no explicit scale type hands
         * cropping to FocusCropTransformation; otherwise Picasso resizes without enlarging, then
         * crops (default or CENTER_CROP) or fits inside (FIT_CENTER).
         */
        internal fun applyResize(width: Int, height: Int, creator: RequestCreator) {
            val source = imageSource
            val focalPoint = if (source != null) source.getFocusPoint() else null
            if (focalPoint != null && scaleType == null) {
                if (width <= 0 || height <= 0) {
                    throw IllegalArgumentException("Invalid width or height " + width + " x " + height)
                }
                creator.transform(FocusCropTransformation(width, height, focalPoint))
            } else {
                // onlyScaleDown means a 400 × 300 image requested at 800 × 600 stays 400 × 300,
                // and fetchOriginal's Integer.MAX_VALUE bounds never shrink anything.
                creator.resize(width, height).onlyScaleDown()
                if (scaleType == null || scaleType == ImageView.ScaleType.CENTER_CROP) {
                    creator.centerCrop()
                } else if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                    creator.centerInside()
                }
            }
        }

        /**
         * A visible media view gets HIGH, an off-screen one LOW, and a request with no media view
         * NORMAL, so Picasso serves on-screen images first.
         */
        internal fun priority(): Picasso.Priority {
            val mediaView = mediaView ?: return Picasso.Priority.NORMAL
            if (mediaView.isVisibleToUser) {
                return Picasso.Priority.HIGH
            }
            return Picasso.Priority.LOW
        }

        /**
         * Invalid sizes throw synchronously from this call rather than as an Observable error; a
         * missing URL is reported and returned as an error Observable.
         */
        override fun fetchBitmap(width: Int, height: Int): Observable<Bitmap> {
            if (width <= 0 || height <= 0) {
                Log.main.warning("Width and height are %sx%s", width, height)
                throw IllegalArgumentException("Width and height must be > 0")
            }

            val url = imageUrl
            if (url == null) {
                val exception = RuntimeException("No valid image to load")
                exception.printStackTrace()
                ErrorReporter.report(exception, null)
                return Observable.error(exception)
            } else {
                // Subscribing on the main thread makes the work in CreateBitmapObservable start
                // there, whichever thread subscribes; BackpressureMode.NONE lets emissions ignore
                // downstream requests.
                return createObservable(Emitter.BackpressureMode.NONE,
                        CreateBitmapObservable(this, url, width, height))
                        .subscribeOn(AndroidSchedulers.mainThread())
            }
        }

        /**
         * Stream the original bitmap
         */
        override fun fetchOriginal(): Observable<Bitmap> {
            // FIT_CENTER steers applyResize onto the resize path, skipping the focus crop, and
            // centerInside with the huge bounds keeps the original dimensions; scaleType stays
            // changed on this builder afterward.
            markFitCenter()
            return fetchBitmap(Integer.MAX_VALUE, Integer.MAX_VALUE)
        }

        override fun fetchBytes(): Observable<Pair<ByteArray, String>>? {
            val url = imageUrl
            if (url == null) {
                RuntimeException("No valid image to load")
                // Without a URL, this returns null rather than an error Observable, so callers
                // must check for null.
                return null
            }
            return HttpDownloader.observeBytesWithClient(url, imageDownloadClient)
        }

        override fun fetchBytesWithResponse(): Pair<ByteArray, okhttp3.MediaType?>? {
            // Returns null without making a request when there is no URL.
            return HttpDownloader.fetchBytesOrNull(imageUrl ?: return null, imageDownloadClient)
        }

        override fun fetchResponse(): Observable<ResponseBody> {
            val url = imageUrl
            if (url != null) {
                val observeResponses = HttpDownloader.observeResponses(url, imageDownloadClient)
                if (observeResponses != null) {
                    // A failed download is emitted as null; it ends the stream with an error.
                    return observeResponses.map { it!! }
                }
            }
            // Reached both when there is no URL and when observeResponses returns null.
            return Observable.error(NullPointerException("url is null"))
        }

        /**
         * Downloads the image into the caches without showing it anywhere, so a later load is
         * quick. Nothing happens without a url.
         */
        override fun prefetch() {
            val url = imageUrl ?: return
            // LOW priority keeps prefetches behind visible loads in Picasso's queue; fetch() needs
            // no target.
            Picasso.with(context).load(url).priority(Picasso.Priority.LOW).fetch()
        }

        /**
         * Turns a downloaded response body into a MovieDrawable, reports progress to the listener
         * as bytes arrive and stores the decoded Movie in movieCache under cacheKey; in loadGif it
         * runs on the computation scheduler.
         */
        class GifMovieDecoder internal constructor(private val cacheKey: String, private val listener: GifProgressListener?) : Func1<ResponseBody?, MovieDrawable> {

            // A failed download arrives as null and fails the decode.
            override fun call(response: ResponseBody?): MovieDrawable {
                return decodeMovie(response!!)
            }

            private fun decodeMovie(response: ResponseBody): MovieDrawable {
                // Wrapping the body's source counts bytes as Movie.decodeStream pulls them, so
                // progress follows decoding without a separate read.
                val buffer = Okio.buffer(object : ForwardingSource(response.source()) {
                    private var bytesRead: Long = 0

                    @Throws(IOException::class)
                    override fun read(sink: Buffer, byteCount: Long): Long {
                        val read = super.read(sink, byteCount)
                        bytesRead += if (read != -1L) read else 0L
                        val listener = listener
                        if (listener != null) {
                            // Progress is the bytes read so far over the declared length; for
                            // example, 50 000 of 200 000 bytes gives 0.25.
                            val progress = bytesRead.toFloat() / response.contentLength()
                            if (listener.mediaView != null) {
                                val incrementableProgressSpinner = listener.imageView?.getTag(R.id.animated_gif_loading_tag)
                                // The listener posts progress only while it is still the one
                                // tagged on its image view; if a newer GIF load has retagged the
                                // view, the listener drops both views, so later reads post nothing
                                // and the views aren't held.
                                if (incrementableProgressSpinner === listener) {
                                    listener.progress = progress
                                    FlipboardManager.instance.post(listener)
                                } else {
                                    listener.mediaView = null
                                    listener.imageView = null
                                }
                            }
                        }
                        return read
                    }
                })
                val movie = Movie.decodeStream(buffer.inputStream())

                // The body is closed once decoding returns, before the result is checked.
                Utils.closeQuietly(response)
                // A null result or a non-positive duration counts as undecodable; the thrown
                // exception becomes the stream's error, which into and loadWithCache turn into a
                // plain bitmap load.
                if (movie == null || movie.duration() <= 0) {
                    throw RuntimeException("Invalid movie")
                }
                // Stored under the same lock that loadGif reads with, so a later request for this
                // URL can reuse the movie while it is still reachable.
                synchronized(movieCache) {
                    gifLog.info("Saving Movie to weak cache for url: %s", cacheKey)
                    movieCache.put(cacheKey, WeakReference(movie))
                }
                return MovieDrawable(movie)
            }
        }

        /**
         * Shows any placeholder and resets download progress, then reuses a live cached Movie,
         * joins a download already started for the same URL or starts a new one; the drawable is
         * set on the view on the main thread, and the stream emits the view.
         */
        private fun loadGif(imageView: ImageView): Observable<View> {
            if (placeholderDrawable != null) {
                imageView.setImageDrawable(placeholderDrawable)
            } else if (placeholderResId > 0) {
                imageView.setImageResource(placeholderResId)
            }
            mediaView?.setDownloadProgress(0f)
            // Created before the URL check; its init tags the image view, which makes any older
            // listener for that view stop posting progress.
            val listener = if (mediaView != null) GifProgressListener(mediaView, imageView) else null
            val gifUrl = gifUrl ?: return Observable.error(NullPointerException("gifUrl is null"))

            // A hit wraps the shared Movie in a new MovieDrawable, so each view gets its own
            // drawable over one decoded movie.
            val movieDrawable = synchronized(movieCache) {
                val movie = movieCache.get(gifUrl)?.get()
                if (movie != null) MovieDrawable(movie) else null
            }
            val drawableObservable: Observable<out Drawable>
            if (movieDrawable != null) {
                gifLog.info("Already had drawable for url: %s", gifUrl)
                drawableObservable = Observable.just<MovieDrawable>(movieDrawable)
            } else {
                drawableObservable = synchronized(movieCache) {
                    // publish().refCount() makes all subscribers share one download and decode,
                    // which starts with the first subscriber and is disconnected when the last one
                    // unsubscribes; a joined stream keeps the first caller's listener, so only
                    // that caller's view shows progress.
                    val createdObservable: Observable<out Drawable> = drawableCache[gifUrl]
                            ?: HttpDownloader.observeResponses(gifUrl, imageDownloadClient)
                                .observeOn(Schedulers.computation())
                                .map(GifMovieDecoder(gifUrl, listener))
                                .doOnTerminate(GifRequestCleanup(gifUrl, listener))
                                .observeOn(AndroidSchedulers.mainThread())
                                .publish()
                                .refCount()
                    gifLog.info("Caching observable for url: %s, %d cached", gifUrl, drawableCache.size)
                    // For an existing entry, this puts the same Observable back; GifRequestCleanup
                    // runs when the stream terminates.
                    drawableCache.put(gifUrl, createdObservable)
                    createdObservable
                }
            }
            return drawableObservable
                    .doOnNext(Action1<Drawable> { drawable ->
                        gifLog.info("Got result for url: %s", gifUrl)
                        imageView.setImageDrawable(drawable)
                        // Only Animatable drawables are started, and only if the media view, when
                        // there is one, is visible to the user and the image view itself is
                        // visible; otherwise the drawable stays unstarted.
                        if (drawable is Animatable) {
                            var shouldStart = true
                            val currentMediaView = mediaView
                            if (currentMediaView != null) {
                                shouldStart = currentMediaView.isVisibleToUser
                                // The nearest FlippableView ancestor, if there is one, is told the
                                // content has loaded, and the progress indicator is set to
                                // complete.
                                DisplayUtil.findParent(currentMediaView, FlippableView::class.java)?.onContentLoaded()
                                currentMediaView.setDownloadProgress(1.0f)
                            }
                            if (shouldStart && DisplayUtil.isVisible(imageView)) {
                                drawable.start()
                            }
                        }
                    })
                    .map(Func1<Drawable, View> { imageView })
        }
    }

    /**
     * Carries progress from the decoding thread to the media view: decodeMovie sets progress and
     * posts this runnable, and run pushes the value to the view. Tagging the image view in init
     * marks this listener as the current one for that view.
     */
    class GifProgressListener(var mediaView: FLMediaView?, var imageView: ImageView?) : Runnable {
        var progress = 0f

        init {
            imageView?.setTag(R.id.animated_gif_loading_tag, this)
        }

        /**
         * Does nothing once the decoder has cleared mediaView after the view was retagged.
         */
        override fun run() {
            if (mediaView != null) {
                mediaView!!.setDownloadProgress(progress)
            }
        }
    }

    /**
     * Used for the subscriptions that into starts and never keeps; it prints any error those loads
     * end with.
     */
    class ErrorLoggingSubscriber : ObserverAdapter<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Runs once, when the object is first used. Reading imageDownloadClient here creates the
     * client and the disk cache; Picasso.setSingletonInstance throws if a singleton already
     * exists, so no Picasso.with call may happen before this object initializes.
     */
    init {

        val context = FlipboardManager.instance.appContext
        memoryCache = LruCache(context)
        val picassoBuilder = Picasso.Builder(context)
        picassoBuilder.memoryCache(memoryCache)
        picassoBuilder.downloader(OkHttp3Downloader(imageDownloadClient))
        Picasso.setSingletonInstance(picassoBuilder.build())

        // remove the old Glide disk cache once
        if (!FlipboardManager.defaultPreferences.getBoolean(clearedOldGlideCacheKey, false)) {
            // Eviction runs one second later through runDelayed, and the flag is written only
            // after it, so a process that dies before then retries on the next start; it empties
            // the current download cache.
            FlipboardManager.runDelayed(1000L) {
                val cacheDir = context.cacheDir
                if (cacheDir != null) {
                    clearDiskCache()
                }

                FlipboardManager.defaultPreferences.edit().putBoolean(clearedOldGlideCacheKey, true).apply()
            }
        }

    }

    /**
     * Picasso holds Target objects weakly, so a target that must stay alive until Picasso calls it
     * needs a strong reference, such as an entry here; LinkedHashSet keeps insertion order and
     * ignores duplicates.
     */
    val pendingRequests: MutableSet<com.squareup.picasso.Target> = LinkedHashSet<com.squareup.picasso.Target>()

    /**
     * Creates a request builder bound to the given application context.
     *
     * @return a helper with which to make a [Picasso] request.
     */
    @JvmStatic
    fun with(application: Context): ImageRequestBuilder {
        // Each call returns a new builder, so options don't carry between requests unless a caller
        // reuses one.
        return RequestBuilderImpl(application)
    }
}
