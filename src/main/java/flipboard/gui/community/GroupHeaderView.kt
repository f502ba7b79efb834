/*
 * Inflates the community group header layout into itself and exposes its title, subtitle,
 * background image and metric bar views by id. The init block pushes the title down by a dimension
 * only on tablets. It also gives the metric bar white text for both selected and unselected items,
 * so colour alone does not mark the selected one.
 */
package flipboard.gui.community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.service.FlipboardManager
import flipboard.toolbox.getColorCompat

class GroupHeaderView : FrameLayout {

    val titleTextView: TextView by bindView(R.id.community_group_header_title)
    val subtitleTextView: TextView by bindView(R.id.community_group_header_subtitle)
    val backgroundImageView: FLMediaView by bindView(R.id.community_group_header_image)
    val metricBar: MetricBar by bindView(R.id.community_group_header_metric_bar)

    constructor(context: Context) : super(context)

    init {
        // Inflation has to come first, because the bound views below are found inside this
        // inflated layout.
        LayoutInflater.from(context).inflate(R.layout.community_group_header, this)
        val params = titleTextView.layoutParams as ViewGroup.MarginLayoutParams
        // Phones get a zero top margin, so the title sits flush at the top; tablets get the
        // item_space_overflow offset.
        params.topMargin = if (FlipboardManager.instance.isTablet) resources.getDimensionPixelOffset(R.dimen.item_space_overflow) else 0
        metricBar.selectedTextColor = context.getColorCompat(R.color.white)
        metricBar.unselectedTextColor = context.getColorCompat(R.color.white)
    }
}
