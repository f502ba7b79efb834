/*
 * Shows a section's title as a hashtag above its follower count, with both lines centred
 * horizontally and the pair centred vertically. onMeasure adds the two children's heights, margins
 * included, to the vertical padding. onLayout recomputes that same sum to find the top offset of
 * the pair. setItem sets the title at once and fills the count later from an observable that is
 * observed on the main thread.
 */
package flipboard.gui.section.header

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import flipboard.resources.AppResources
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.Metric
import flipboard.service.Section
import flipboard.toolbox.ViewUtils
import flipboard.util.makeHashtag

class TopicHeaderView : MarginViewGroup {
    private val topicTextView: TextView by findView(this, AppResources.IdRes.topic_header_tag)
    private val followerCountTextView: TextView by findView(this, AppResources.IdRes.topic_header_follower_count)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(topicTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(followerCountTextView, widthMeasureSpec, heightMeasureSpec)

        val height = getHeightWithMargins(topicTextView) +
                getHeightWithMargins(followerCountTextView) +
                paddingTop +
                paddingBottom

        // Width always takes the full spec size. resolveSize keeps the summed height unless the
        // spec's size is smaller and the mode is not unspecified.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                View.resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val splitHeight = bottom - top - paddingTop - paddingBottom
        val contentHeight = getHeightWithMargins(topicTextView) +
                getHeightWithMargins(followerCountTextView)
        val l = paddingLeft
        val r = right - left - paddingRight
        // Free space is split evenly above and below the content. For example, with 200 px between
        // paddings and 120 px of content, the title starts 40 px below the top padding.
        val t = paddingTop + (splitHeight - contentHeight) / 2
        // The height consumed by the title, as returned by layoutVerticalTop, puts the follower
        // count directly beneath it.
        val t2 = t + layoutVerticalTop(topicTextView, t, l, r, Gravity.CENTER_HORIZONTAL)
        layoutVerticalTop(followerCountTextView, t2, l, r, Gravity.CENTER_HORIZONTAL)
    }

    fun setItem(section: Section) {
        // A null displayTitle leaves the title text null.
        topicTextView.text = section.displayTitle?.let { it.makeHashtag() }
        // The count text is replaced each time the follower metric emits, so it can arrive after
        // the view is already showing the title.
        ViewUtils.observeOnMain(section.getSidebarMetric("follower")
            .map { metric: Metric? ->
                metric?.let { SectionCoverHelper.getFollowerText(context, it) }
            })
            .subscribe { text: String? -> ViewUtils.setText(followerCountTextView, text) }

    }
}
