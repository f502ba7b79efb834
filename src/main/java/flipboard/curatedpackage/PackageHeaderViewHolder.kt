/*
 * Renders the package header row. The constructor inflates package_header into parent without
 * attaching it and caches its views. bind casts the row to PackageHeaderItem, shows or hides the
 * cover image and avatar, and fills the title, a byline built from the cover's legacy item, and
 * the description. The author click handler reads the bound item at click time, so bind must run
 * before any click.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.util.ImageManager
import flipboard.util.buildByline
import flipboard.toolbox.ViewUtils
import flipboard.service.FlipboardManager

class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: PackageFeedController.ActionListener)
    : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)) {
    /**
     * Set on each bind. A click arriving before the first bind would throw, because the property
     * is lateinit.
     */
    private lateinit var packageHeader: PackageHeaderItem

    private val imageContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.package_header_image)
    private val titleView: TextView = itemView.findViewById(R.id.package_header_title)
    private val authorContainer: View = itemView.findViewById(R.id.package_header_author_container)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_header_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_header_author)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_header_subtitle)

    init {
        // Does nothing when the bound header has no author link.
        authorContainer.setOnClickListener {
            packageHeader.authorLink?.let {actionHandler.onAuthorClick(it)}
        }
    }

    override fun bind(packageItem: PackageItem) {
        // The cast throws if the adapter binds a different PackageItem type to this holder.
        packageHeader = packageItem as PackageHeaderItem
        val context = itemView.context

        // A null image collapses the whole container, which removes its space from the layout.
        packageHeader.image.let {
            if (it == null) {
                imageContainer.visibility = View.GONE
            } else {
                imageContainer.visibility = View.VISIBLE
                ImageManager.with(context).withImage(packageHeader.image).into(image)
            }
        }

        titleView.text = packageHeader.title

        packageHeader.authorImage.let {
            if (it == null) {
                // GONE removes the avatar's space when the author has no image.
                avatar.visibility = View.GONE
            } else {
                avatar.visibility = View.VISIBLE
                ImageManager.with(context)
                        .resizeToDefault()
                        .placeholder(R.drawable.avatar_default)
                        .withImage(it)
                        .into(avatar)
            }
        }

        // Used legacy item for byline formatting.
        val item = packageHeader.coverItem.legacyItem
        val color = ViewUtils.getColor(context, R.color.white)
        // The byline is drawn in white, using the device's medium setting.
        val byline = item.buildByline(context, color, FlipboardManager.instance.medium, false, null)
        // setTextOrHide is used for both the byline and the description, so an empty value hides
        // its view.
        ViewUtils.setTextOrHide(authorView, byline)
        ViewUtils.setTextOrHide(subtitleView, packageHeader.description)
    }
}
