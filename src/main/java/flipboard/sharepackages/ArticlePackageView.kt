package flipboard.sharepackages

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.ReplaySubject

/**
 * The card drawn into a shared image: the item's picture, title and source, and, unless the
 * target adds its own text, the section it was shared from. It is laid out off screen at
 * [PACKAGE_WIDTH] pixels wide; [readyEvents] emits it once its picture has loaded and it is laid
 * out, ready to be drawn.
 */
class ArticlePackageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val ready = ReplaySubject.create<ArticlePackageView>()
    val readyEvents: Observable<ArticlePackageView> = ready.take(1)

    fun bind(section: Section, item: FeedItem, shouldAddExtraText: Boolean) {
        val imageView = findViewById<ImageView>(R.id.package_article_image)!!
        findViewById<TextView>(R.id.package_article_title)!!.text = item.title
        findViewById<TextView>(R.id.package_article_source)!!.text = item.sourceDomain
        val sectionView = findViewById<TextView>(R.id.package_article_section)!!
        sectionView.text = section.getDisplayTitle()
        sectionView.visibility = if (shouldAddExtraText) View.VISIBLE else View.GONE

        val image = item.availableImage
        val imageHeight = if (image != null && image.hasValidDimensions()) PACKAGE_WIDTH * image.original_height / image.original_width else PACKAGE_WIDTH / 2
        ImageManager.with(context).withImage(image).fetchBitmap(PACKAGE_WIDTH, imageHeight)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bitmap: Bitmap ->
                    imageView.setImageBitmap(bitmap)
                    layOut()
                }, { error: Throwable ->
                    ready.onError(error)
                })
    }

    private fun layOut() {
        measure(MeasureSpec.makeMeasureSpec(PACKAGE_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        layout(0, 0, measuredWidth, measuredHeight)
        ready.onNext(this)
        ready.onCompleted()
    }

    companion object {
        const val PACKAGE_WIDTH = 1080
    }
}
