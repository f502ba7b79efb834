/*
 * Shows a post of a numbered list as a horizontal row. The row holds a large brand-red number, a
 * column with title and attribution that takes the remaining width, and a square thumbnail on the
 * right. The number comes only from setNumber, not from bindItem, so setNumber must be called for
 * a number to appear.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.ViewUtils
import flipboard.util.ImageManager

/**
 * A post of a numbered section: its number in the section, then its title, attribution and a small
 * picture.
 */
class PostItemEnumeratedView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ItemView {
    private val numberView = TextView(context)
    private val titleView = TextView(context)
    private val attributionView = TextView(context)
    private val imageView = FLMediaView(context)
    private lateinit var item: FeedItem

    init {
        orientation = HORIZONTAL
        val space = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(space, space, space, space)
        numberView.textSize = 28f
        numberView.setTextColor(ViewUtils.getColor(context, R.color.brand_red))
        numberView.setPadding(0, 0, space, 0)
        addView(numberView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        titleView.textSize = 18f
        texts.addView(titleView)
        texts.addView(attributionView)
        // Width 0 with weight 1 gives the text column whatever width the number and the picture
        // leave.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // The picture is a square six item spaces wide, for example 96px for a 16px space.
        val imageSize = space * 6
        addView(imageView, LayoutParams(imageSize, imageSize))
    }

    /**
     * The item's position in the section, counted from 0.
     */
    fun setNumber(position: Int) {
        // Shown counting from 1, so position 0 reads "1".
        numberView.text = (position + 1).toString()
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        titleView.text = item.strippedTitle
        attributionView.text = SectionCoverHelper.getAuthorAttribution(context, section, item, 0, true, true, true)
        val image = item.availableImage
        // Hidden with GONE when there is no image, so the text column widens into its place. A
        // later bind with an image shows it again.
        imageView.visibility = if (image != null) View.VISIBLE else View.GONE
        if (image != null) {
            ImageManager.with(context).withImage(image).into(imageView)
        }
    }

    override fun getItem(): FeedItem = item

    override fun getView(): View = this

    override fun setClickListener(index: Int, listener: View.OnClickListener) {
    }

    override fun isFullBleed(): Boolean = false

    override fun applyTopPadding(topPadding: Int): Boolean = false
}
