/*
 * Shows an intro row: the item's title as text, plus the author name and description, each hidden
 * when absent. Tapping the author name passes the item's author link, if any, to the action
 * listener.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.AppResources as R
import flipboard.toolbox.ViewUtils

class IntroViewHolder(parent: ViewGroup, actionHandler: PackageFeedController.ActionListener) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_intro, parent, false)) {
    private val textView: TextView = itemView.findViewById(R.id.package_item_intro_text)
    private val authorNameView: TextView = itemView.findViewById(R.id.package_item_intro_author_name)
    private val authorDescriptionView: TextView = itemView.findViewById(R.id.package_item_intro_author_description)
    /**
     * Set on each bind, and the click listener reads the latest value, so the holder must be bound
     * before the author name can be tapped.
     */
    private lateinit var introItem: IntroItem

    init {
        authorNameView.setOnClickListener {
            introItem.authorLink?.let { actionHandler.onAuthorClick(it) }
        }
    }

    override fun bind(packageItem: PackageItem) {
        introItem = packageItem as IntroItem
        textView.text = introItem.title
        ViewUtils.setTextOrHide(authorNameView, introItem.authorName)
        ViewUtils.setTextOrHide(authorDescriptionView, introItem.description)
    }
}
