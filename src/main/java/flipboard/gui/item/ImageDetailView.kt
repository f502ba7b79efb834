package flipboard.gui.item

import android.content.Context
import com.squareup.picasso.Picasso
import flipboard.model.FeedItem
import flipboard.service.Section
import it.sephiroth.android.library.imagezoom.ImageViewTouch

/**
 * A full-screen image that can be zoomed and panned: an image by its address, or the best image of
 * an item for the screen size.
 */
class ImageDetailView(context: Context, imageUrl: String?) : ImageViewTouch(context, null) {

    constructor(context: Context, section: Section?, item: FeedItem) : this(context, bestImageUrl(context, item))

    init {
        if (!imageUrl.isNullOrEmpty()) {
            Picasso.with(context).load(imageUrl).into(this)
        }
    }

    /** The tap listener under the name the detail screen uses. */
    fun setOnSingleTapListener(listener: OnImageViewTouchSingleTapListener) {
        setSingleTapListener(listener)
    }

    companion object {
        private fun bestImageUrl(context: Context, item: FeedItem): String? {
            val metrics = context.resources.displayMetrics
            return item.availableImage?.getBestFitUrl(metrics.widthPixels, metrics.heightPixels)
        }
    }
}
