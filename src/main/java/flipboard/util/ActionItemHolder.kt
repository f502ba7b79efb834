/*
 * Inflates one row and keeps its four child views, found once, so the caller can fill them.
 */
package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R

/** One row of an [ActionSheet]: title, subtitle, icon and a "more" indicator. */
class ActionItemHolder(parent: ViewGroup) {
    /**
     * With attachToRoot false, parent only supplies the layout params, and the caller must add
     * itemView itself.
     */
    val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.action_sheet_item, parent, false)
    /**
     * Each !! throws at construction if the layout lacks this id.
     */
    val titleView: TextView = itemView.findViewById<TextView>(R.id.action_sheet_item_title)!!
    val subtitleView: TextView = itemView.findViewById<TextView>(R.id.action_sheet_item_subtitle)!!
    val iconView: ImageView = itemView.findViewById<ImageView>(R.id.action_sheet_item_icon)!!
    val indicatorView: View = itemView.findViewById<View>(R.id.action_sheet_item_indicator)!!
}
