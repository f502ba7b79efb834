/*
 * Shows a feed item that links to a section: the section's tile image, the item title, an optional
 * byline and section description, a follow button and an inverted action bar. bindItem fills these
 * and points the follow button at the user's section object for the item's detail link, copying ad
 * metrics onto it when the item carries an ad. The content container's top padding is set by both
 * applyTopPadding and setIsFullBleed, so the last call wins.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.util.ImageManager

class SectionLinkItemView : FrameLayout, ItemView {
    private lateinit var item: FeedItem

    private val image: FLMediaView by bindView(R.id.section_link_image)

    private val name: FLTextView by bindView(R.id.section_link_name)

    private val author: FLTextView by bindView(R.id.section_link_author)

    private val description: FLTextView by bindView(R.id.section_link_description)

    private val followButton: FollowButton by bindView(R.id.follow_button)

    private val itemActionBar: ItemActionBar by bindView(R.id.item_action_bar)

    private val contentContainer: ViewGroup by bindView(R.id.section_link_content)

    override fun getItem(): FeedItem = item

    override fun getView(): View = this

    override fun isFullBleed(): Boolean = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Set once after inflation, so every follow made from this view carries the "section_item"
        // source.
        followButton.from = "section_item"
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        ImageManager.with(context).withImage(item.section?.tileImage).into(image)
        name.text = item.title
        // The byline appears only when an author name exists, formatted into the
        // toc_magazine_byline string; otherwise the author view is removed from layout.
        if (item.authorDisplayName != null) {
            author.text = Format.format(resources.getString(R.string.toc_magazine_byline), item.authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }
        val detailSectionLink = item.detailSectionLink
        // The description is hidden both when the item has no section and when its section has no
        // description.
        val sectionDescription = if (item.section != null) item.section.description else null
        if (sectionDescription != null) {
            description.text = sectionDescription
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }

        followButton.followButtonInit()
        followButton.setInverted(true)
        // The not-null assertion throws for an item without a detail section link, after the text
        // fields above have already been filled.
        val sectionByLink = FlipboardManager.instance.requireUser()
                .getSectionByLink(detailSectionLink!!)
        val flintAd = item.flintAd
        if (flintAd != null) {
            // The ad's metric values are stored on the section object before it is handed to the
            // follow button.
            sectionByLink.adMetrics = flintAd.metricValues
        }
        followButton.setSection(sectionByLink)
        followButton.ad = flintAd
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)
    }

    override fun setClickListener(actionIndex: Int, onClickListener: View.OnClickListener) {
        // Only index 0 is wired, to the flip button if the action bar shows one; anything else
        // returns without change.
        val button = (if (actionIndex == 0) itemActionBar.getFlipButtonIfShown(actionIndex) else null) ?: return

        button.setOnClickListener(onClickListener)
    }

    /**
     * Overwrites any padding set earlier by setIsFullBleed, and always reports the padding as
     * applied.
     */
    override fun applyTopPadding(currentTopPadding: Int): Boolean {
        contentContainer.setPadding(0, currentTopPadding, 0, 0)
        return true
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        // This and applyTopPadding both overwrite the same top padding, so whichever runs last
        // wins. Full bleed only adds the action bar height when isTablet holds.
        val topPadding = if (isFullBleed && FlipboardManager.instance.isTablet)
            resources.getDimensionPixelSize(R.dimen.action_bar_height)
        else
            0
        contentContainer.setPadding(0, topPadding, 0, 0)
    }
}
