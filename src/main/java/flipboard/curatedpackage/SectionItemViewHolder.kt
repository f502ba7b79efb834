/*
 * Binds a SectionItem into a card with a cover image, a title, an optional circular author avatar
 * and an author name. Click handlers are set once in init. They read the item saved by the latest
 * bind and send card and overflow taps to the listener.
 */
package flipboard.curatedpackage

import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.toolbox.ViewUtils
import flipboard.util.ImageManager

internal class SectionItemViewHolder(itemView: View, listener: PackageFeedController.ActionListener) : ItemViewHolder(itemView) {
    private val imageView = itemView.findViewById<FLMediaView>(R.id.package_item_section_image)
    private val overflowButton = itemView.findViewById<View>(R.id.package_item_section_overflow)
    private val titleView = itemView.findViewById<TextView>(R.id.package_item_section_title)
    private val avatarView = itemView.findViewById<FLMediaView>(R.id.package_item_section_avatar)
    private val authorView = itemView.findViewById<TextView>(R.id.package_item_section_author)
    /**
     * Assigned in bind. The click handlers read it, so they fail with
     * UninitializedPropertyAccessException if fired before the first bind.
     */
    private lateinit var sectionItem: SectionItem

    init {
        itemView.setOnClickListener { listener.onItemClick(sectionItem.item, itemView) }
        overflowButton.setOnClickListener { listener.onOverflowClick(sectionItem.item.legacyItem, it, itemView) }
    }

    override fun bind(packageItem: PackageItem) {
        // Throws ClassCastException if any other PackageItem type reaches this holder.
        this.sectionItem = packageItem as SectionItem

        val context = itemView.context
        ImageManager.with(context).withImage(sectionItem.image).into(imageView)
        titleView.text = sectionItem.title

        // The avatar is made visible and loaded only when an author image exists. Otherwise it is
        // set to GONE, so a reused view does not show a previous author's picture.
        sectionItem.authorImage
                ?.also {
                    avatarView.visibility = View.VISIBLE
                    ImageManager.with(context).circleCrop()
                            .placeholder(R.drawable.avatar_default)
                            .withImage(it)
                            .into(avatarView)
                }
                ?: run { avatarView.visibility = View.GONE }
        ViewUtils.setTextOrGone(authorView, sectionItem.authorName)
    }

    companion object
}
