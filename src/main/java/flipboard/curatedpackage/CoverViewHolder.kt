package flipboard.curatedpackage

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.app.R

/**
 * The back cover closing a package that has no more items ([EndItem]): an empty space after the
 * last row.
 */
class CoverViewHolder(parent: ViewGroup, @Suppress("UNUSED_PARAMETER") actionHandler: PackageFeedController.ActionListener) : ItemViewHolder(View(parent.context)) {
    init {
        val height = parent.resources.getDimensionPixelSize(R.dimen.item_space) * 4
        itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }

    override fun bind(packageItem: PackageItem) {
    }
}
