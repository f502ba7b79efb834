package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/**
 * Opens the section of the first person an attribution names when its face pile is tapped.
 */
internal class ItemActionBarAttributionClickListener(private val attribution: ItemActionBarAttribution,
                                                     private val authors: List<FeedItem>) : View.OnClickListener {
    override fun onClick(view: View) {
        authors.firstOrNull()?.authorSectionLink?.let {
            SectionNavigator.ofLink(it, null, null).launch(attribution.context, "layout")
        }
    }
}
