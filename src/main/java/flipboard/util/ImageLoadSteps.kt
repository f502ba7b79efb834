package flipboard.util

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import flipboard.core.R
import rx.Emitter
import rx.Observable
import rx.functions.Action0
import rx.functions.Func1
import java.io.IOException

/* The steps that ImageManager's requests are built from. */

/** True when the url's image is already in the download cache. */
object CacheLookup : Func1<String, Boolean> {
    override fun call(url: String): Boolean = HttpDownloader.checkUrlReachable(url, ImageManager.imageDownloadClient)
}

/** True once the image view has been laid out with a size. */
class LayoutChangeMapper(private val imageView: ImageView) : Func1<Any?, Boolean> {
    override fun call(event: Any?): Boolean = imageView.width > 0 && imageView.height > 0
}

/** Maps any event of the image view to the view itself. */
class ViewTagFunc(private val imageView: ImageView) : Func1<Any?, View> {
    override fun call(event: Any?): View = imageView
}

/** Lets through only views that have a size. */
object ViewGuard : Func1<View, Boolean> {
    override fun call(view: View): Boolean = view.width > 0 && view.height > 0
}

/**
 * Starts the Picasso load into the image view. Its emitter is kept in tag[0] and in the view's
 * tag, so that a later load into the same view can complete this one.
 */
class LoadResultFunc(private val builder: ImageManager.RequestBuilderImpl, private val tag: Array<Any?>,
                     private val imageView: ImageView) : Func1<View, Observable<View>> {
    override fun call(view: View): Observable<View> {
        return Observable.create({ emitter: Emitter<View> ->
            tag[0] = emitter
            imageView.setTag(R.id.image_load_subscriber_tag, emitter)
            builder.loadBitmapInto(imageView, emitter)
        }, Emitter.BackpressureMode.NONE)
    }
}

/** Clears the view's load tag once the load it holds is over. */
class LoadDoneAction(private val tag: Array<Any?>, private val imageView: ImageView) : Action0 {
    override fun call() {
        if (tag[0] != null && imageView.getTag(R.id.image_load_subscriber_tag) === tag[0]) {
            imageView.setTag(R.id.image_load_subscriber_tag, null)
        }
    }
}

/** Reports the end of a Picasso load into the view to the emitter. */
class PicassoCallback(private val emitter: Emitter<View>, private val imageView: ImageView) : Callback {
    override fun onSuccess() {
        emitter.onNext(imageView)
        emitter.onCompleted()
    }

    override fun onError() {
        emitter.onError(IOException("Failed to load image"))
    }
}

/**
 * Fades the view in from transparent once Picasso has set the bitmap, then reports to next when
 * there is one.
 */
class FadeInCallback(private val imageView: ImageView, private val next: Callback?) : Callback {
    override fun onSuccess() {
        imageView.alpha = 0f
        imageView.animate().alpha(1f).setDuration(200L).start()
        next?.onSuccess()
    }

    override fun onError() {
        next?.onError()
    }
}

/** Loads the url as a bitmap of the given size through Picasso and emits it. */
class CreateBitmapObservable(private val builder: ImageManager.RequestBuilderImpl, private val url: String,
                             private val width: Int, private val height: Int) : (Emitter<Bitmap>) -> Unit {

    override fun invoke(emitter: Emitter<Bitmap>) {
        val picasso = Picasso.with(builder.context)
        val creator = picasso.load(url).priority(builder.priority())
        builder.applyResize(width, height, creator)
        creator.config(if (builder.preferArgb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                ImageManager.pendingRequests.remove(this)
                emitter.onNext(bitmap)
                emitter.onCompleted()
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {
                ImageManager.pendingRequests.remove(this)
                emitter.onError(IOException("Failed to load image $url"))
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        }
        // Picasso holds its targets weakly, so the target is kept here until the load ends.
        ImageManager.pendingRequests.add(target)
        emitter.setCancellation {
            picasso.cancelRequest(target)
            ImageManager.pendingRequests.remove(target)
        }
        creator.into(target)
    }
}

/**
 * Ends a shared gif download: the url's observable leaves the cache, so a later request starts a
 * new one, and the progress listener lets go of its views.
 */
class GifRequestCleanup(private val gifUrl: String, private val listener: ImageManager.GifProgressListener?) : Action0 {
    override fun call() {
        synchronized(ImageManager.movieCache) {
            ImageManager.drawableCache.remove(gifUrl)
        }
        listener?.mediaView = null
        listener?.imageView = null
    }
}
