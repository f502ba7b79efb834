/*
 * Binds a StatusPackageItem into a status card with an optional number label, linkified text, a
 * formatted timestamp, a service icon, the author avatar, the name and the username. Four click
 * targets are wired once in init: the card, the service icon, the author block and the overflow
 * button. Each reads the item from the latest bind. The icon and author taps do nothing when the
 * item has no source URL or no author section link.
 */
package flipboard.curatedpackage

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils
import flipboard.util.getFormattedDateTime
import flipboard.util.linkifyText
import flipboard.util.ImageManager

internal class StatusItemViewHolder(itemView: View, private val listener: PackageFeedController.ActionListener) : ItemViewHolder(itemView) {
    private val numberView = itemView.findViewById<TextView>(R.id.package_item_status_number)
    private val textView = itemView.findViewById<TextView>(R.id.package_item_status_text)
    private val timestampView = itemView.findViewById<TextView>(R.id.package_item_status_timestamp)
    private val serviceIcon = itemView.findViewById<ImageView>(R.id.package_item_status_service_icon)
    private val authorContainer = itemView.findViewById<View>(R.id.package_item_status_author_container)
    private val avatarView = itemView.findViewById<FLMediaView>(R.id.package_item_status_avatar)
    private val authorView = itemView.findViewById<TextView>(R.id.package_item_status_author)
    private val usernameView = itemView.findViewById<TextView>(R.id.package_item_status_username)
    private val overflowButton = itemView.findViewById<View>(R.id.package_item_status_overflow)
    /**
     * Assigned in bind. Any listener firing before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var statusItem: StatusPackageItem

    init {
        itemView.setOnClickListener { listener.onItemClick(statusItem.item, itemView) }
        serviceIcon.setOnClickListener { statusItem.sourceUrl?.let(listener::onUrlClick) }
        authorContainer.setOnClickListener { statusItem.item.authorSectionLink?.let(listener::onAuthorClick) }
        overflowButton.setOnClickListener { listener.onOverflowClick(statusItem.item.legacyItem, it, itemView) }
    }

    override fun bind(packageItem: PackageItem) {
        // Throws ClassCastException if another PackageItem type is routed here.
        this.statusItem = packageItem as StatusPackageItem

        // Hidden for unnumbered items. Numbered ones show a label such as "2.".
        ViewUtils.setTextOrGone(numberView, statusItem.numberLabel)

        val context = itemView.context
        // Section links inside the text are colored brand red with no typeface override, and taps
        // on them go to onAuthorClick.
        textView.text = statusItem.text.linkifyText(
                statusItem.sectionLinks,
                ViewUtils.getColorCompat(context, R.color.brand_red),
                null,
                false,
                listener::onAuthorClick)

        // A null date sets null text, which clears any timestamp left from the previous bind.
        timestampView.text = statusItem.dateCreated?.let { getFormattedDateTime(it, context, true) }

        // The service icon appears only when the service config supplies an attribution icon URL.
        // It is tinted gray when there is no source URL, which makes a tap do nothing, and white
        // when a tap will open the source.
        statusItem.attributionUrl
                ?.also {
                    serviceIcon.visibility = View.VISIBLE
                    ImageManager.with(context).withUrl(it).into(serviceIcon)
                    val tint = if (statusItem.sourceUrl == null) R.color.gray_medium else R.color.white
                    serviceIcon.setColorFilter(ViewUtils.getColorCompat(context, tint))
                }
                ?: run { serviceIcon.visibility = View.GONE }

        // Loaded on every bind, with the default avatar drawable as the placeholder and a circular
        // crop.
        ImageManager.with(context).circleCrop().placeholder(R.drawable.avatar_default).withImage(statusItem.authorImage).into(avatarView)
        authorView.text = statusItem.authorName
        // The username is inserted into the flipboard_username_format string resource, and the
        // view is hidden when there is no username.
        ViewUtils.setTextOrGone(usernameView, statusItem.authorUsername?.let { Format.format(context.getString(R.string.flipboard_username_format), it) })
    }

    companion object
}
