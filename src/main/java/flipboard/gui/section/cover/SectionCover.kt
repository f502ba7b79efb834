/*
 * Shows a section's cover item as a full-bleed page, with the picture filling the view and a white
 * text column pinned to the bottom. The views are built once in init, so bindItem can run again
 * for another item. bindItem loads the picture and fills the title, byline and attribution from
 * SectionCoverHelper. Any of those three that is null or empty is hidden, so the column shrinks to
 * what remains.
 */
package flipboard.gui.section.cover

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionCoverHelper
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * The cover page of a section: its cover picture, with the title, the names of its makers and the
 * picture's attribution over it.
 */
class SectionCover(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), ItemView {
    private val imageView = FLMediaView(context)
    private val titleView = TextView(context)
    private val bylineView = TextView(context)
    private val attributionView = TextView(context)
    /**
     * Set only by bindItem, so getItem throws if it is called before the first bind.
     */
    private lateinit var item: FeedItem

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val space = resources.getDimensionPixelSize(R.dimen.item_space)
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        texts.setPadding(space, space, space, space)
        titleView.textSize = 28f
        // The title is added first, so it sits above byline and attribution in the bottom-anchored
        // column.
        for (view in listOf(titleView, bylineView, attributionView)) {
            view.setTextColor(Color.WHITE)
            texts.addView(view)
        }
        addView(texts, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        ImageManager.with(context).withImage(item.availableImage).into(imageView)
        setText(titleView, SectionCoverHelper.getCoverTitle(item))
        setText(bylineView, SectionCoverHelper.getBylineText(SectionCoverHelper.getCoverContributors(section, item), 3))
        setText(attributionView, SectionCoverHelper.getCoverAttribution(item))
    }

    private fun setText(view: TextView, text: String?) {
        view.text = text
        // GONE rather than INVISIBLE, so an empty line takes no room in the column.
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun getItem(): FeedItem = item

    override fun getView(): View = this

    override fun setClickListener(index: Int, listener: View.OnClickListener) {
    }

    /**
     * The cover always fills the page edge to edge. applyTopPadding returns false, so the page
     * keeps that space itself.
     */
    override fun isFullBleed(): Boolean = true

    override fun applyTopPadding(topPadding: Int): Boolean = false
}
