package flipboard.gui.community

import flipboard.gui.BottomSheetDialog
import flipboard.model.Metric
import flipboard.service.Section
import flipboard.util.ContextUtil

/**
 * A tap on the contributors count of a group's header opens the group's member lists in a bottom
 * sheet; other metrics do nothing.
 */
class MetricClickListener(private val groupHeader: GroupHeaderView, private val section: Section) : (String) -> Unit {
    override fun invoke(metricType: String) {
        if (metricType == Metric.TYPE_CONTRIBUTORS) {
            val activity = ContextUtil.getActivity(groupHeader)
            val sheet = BottomSheetDialog(activity)
            sheet.setContentView(GroupContributorsHeader(activity, section).contentView)
            sheet.show()
        }
    }
}
