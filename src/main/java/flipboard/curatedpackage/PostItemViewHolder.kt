/*
 * Renders a content package entry into a card with media images, an optional play icon, a title, a
 * subtitle and an optional excerpt. The title can carry a colored number prefix. The subtitle
 * joins the author, the relative time and the display name. Click listeners are attached once in
 * init and read postItem only when they fire, so bind must run before any click arrives. Each bind
 * replaces the stored item and rewrites every view, because the holder's views are reused across
 * items.
 */
package flipboard.curatedpackage

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.bindColor
import flipboard.model.Image
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.ReusablePool
import flipboard.toolbox.ViewUtils
import flipboard.util.getRelativeTime
import flipboard.util.linkifyText

internal class PostItemViewHolder(
        itemView: View,
        private val listener: PackageFeedController.ActionListener,
        private val reusablePool: ReusablePool
) : ItemViewHolder(itemView) {
    /**
     * Assigned on every bind. A click before the first bind would hit an unset lateinit and throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var postItem: ContentPackageItem<out ValidItem>
    private val imageGroup = itemView.findViewById<FLMediaViewGroup>(R.id.package_item_post_image_group)
    private val playIcon = itemView.findViewById<View>(R.id.package_item_post_play_icon)
    private val titleView = itemView.findViewById<TextView>(R.id.package_item_post_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.package_item_post_subtitle)
    private val overflowButton = itemView.findViewById<View>(R.id.package_item_post_overflow)
    private val excerptView = itemView.findViewById<TextView>(R.id.package_item_post_excerpt)

    private val numberTextColor by bindColor(R.color.brand_red)
    /**
     * Built once, on first use. It is then reused as the only image whenever an item's image list
     * is null.
     */
    private val placeholderImage by lazy { Image().apply { drawable = ViewUtils.getColorDrawable(itemView.context, R.color.gray_medium) } }

    init {
        itemView.setOnClickListener { listener.onItemClick(postItem.item, itemView) }
        overflowButton.setOnClickListener { listener.onOverflowClick(postItem.item.legacyItem, it, itemView) }
    }

    override fun bind(packageItem: PackageItem) {
        // This is an unchecked cast, so any other PackageItem type routed here throws
        // ClassCastException.
        this.postItem = packageItem as ContentPackageItem<*>
        // Null entries are dropped. A null list falls back to the gray placeholder, but an empty
        // list is passed through empty.
        imageGroup.bindImages(this.postItem.images?.filterNotNull() ?: listOf(placeholderImage), null, null, reusablePool)
        playIcon.visibility = if (this.postItem.isSelected) View.VISIBLE else View.GONE
        // Numbered items get a brand red prefix before the title, and unnumbered items show the
        // plain title. Example: number 3 and title Foo give "3. Foo", with the color span covering
        // offsets 0 to 3.
        titleView.text = postItem.number?.let {
            val titleText = SpannableStringBuilder()
            val color = numberTextColor
            // Read before the append, so it marks where the colored prefix starts. It is 0 here
            // because the builder is new.
            val length = titleText.length
            titleText.append("$it. ")
            titleText.setSpan(ForegroundColorSpan(color), length, titleText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            titleText.append(postItem.title)
            // Copied into an immutable SpannedString so the view holds a snapshot rather than the
            // mutable builder.
            SpannedString(titleText)
        } ?: postItem.title

        val context = itemView.context
        val grayMedium = ViewUtils.getColorCompat(context, R.color.gray_medium)
        val medium2Typeface = FlipboardManager.requireInstance().medium
        val authorClickCallback = listener::onAuthorClick
        subtitleView.run {
            val authorName = postItem.authorSectionLink?.title?.let(ViewUtils::toDisplayText)
            // Only the non-null parts are joined, with the dot separator between them. For
            // example, author A, no date and display name B give A, the separator, then B. An item
            // with none of the three yields an empty string.
            var subtitle: CharSequence? = listOfNotNull(
                    authorName,
                    postItem.item.dateCreated?.let{ getRelativeTime(it, context) },
                    postItem.authorDisplayName?.let(ViewUtils::toDisplayText)
            ).joinToString(context.getString(R.string.dot_separator))

            // When an author section link exists, the subtitle is linkified against it in gray
            // medium with the medium typeface, and taps go to onAuthorClick. Otherwise the plain
            // joined text is kept.
            subtitle = postItem.authorSectionLink?.let { link ->
                (subtitle ?: "").linkifyText(listOf(link), grayMedium, medium2Typeface, false, authorClickCallback)
            } ?: subtitle
            ViewUtils.setTextOrGone(this, subtitle)
            // High-quality items show the red bolt drawable at the start. Resource id 0 sets no
            // drawable, which clears a bolt left over from an earlier item in this reused view.
            setCompoundDrawablesWithIntrinsicBounds(if (postItem.isHighQuality) R.drawable.ic_redbolt else 0, 0, 0, 0)
        }

        // When the layout has no excerpt view, the lookup gives null and this step is skipped.
        excerptView?.let { ViewUtils.setTextOrGone(it, postItem.excerpt) }
    }

    companion object
}
