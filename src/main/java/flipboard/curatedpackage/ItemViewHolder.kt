package flipboard.curatedpackage

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Holds the view of one package row.
 */
abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(packageItem: PackageItem)
}
