/*
 * Shows a group's title and, when one exists, its subtitle, in a package_group_header row inflated
 * into the parent without attaching.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.AppResources as R
import flipboard.toolbox.ViewUtils

class GroupHeaderViewHolder(parent: ViewGroup) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_group_header, parent, false)) {
    private val titleView: TextView = itemView.findViewById(R.id.package_group_header_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_group_header_subtitle)

    override fun bind(packageItem: PackageItem) {
        // Throws ClassCastException if any item other than a GroupHeaderItem is bound here.
        packageItem as GroupHeaderItem
        titleView.text = packageItem.title
        ViewUtils.setTextOrHide(subtitleView, packageItem.subtitle)
    }
}
