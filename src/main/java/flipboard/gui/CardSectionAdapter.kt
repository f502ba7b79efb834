/*
 * Builds each section card from scratch whenever the pager asks for a page, with no reuse. The
 * card view is itself the page object, so it is added in instantiateItem, removed in destroyItem
 * and matched by identity.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.squareup.picasso.Picasso
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigSection
import flipboard.toolbox.DisplayUtil

/**
 * One card per section: its picture with its title over it. Tapping a card opens the section.
 */
class CardSectionAdapter(private val context: Context, private val sections: List<ConfigSection>) : PagerAdapter() {

    override fun getCount() = sections.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val section = sections[position]
        val card = FrameLayout(context)
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        card.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A null or empty image address leaves the picture blank behind the title.
        if (!section.imageURL.isNullOrEmpty()) {
            Picasso.with(context).load(section.imageURL).into(image)
        }
        val title = FLTextView(context)
        title.text = section.title
        title.setTextColor(android.graphics.Color.WHITE)
        val padding = DisplayUtil.dpToPx(12f, context)
        title.setPadding(padding, padding, padding, padding)
        // Added after the image, so the title is drawn over it in the bottom-start corner.
        card.addView(title, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
        // "explore_carousel" is passed as the source when the section is opened.
        card.setOnClickListener { SectionNavigator.fromDrawerItem(section).start(context, "explore_carousel") }
        container.addView(card)
        return card
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun isViewFromObject(view: View, item: Any) = view === item
}
