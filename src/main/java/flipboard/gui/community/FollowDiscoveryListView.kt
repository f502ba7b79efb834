/*
 * Draws a feed card that suggests up to five content-guide entries to follow, under an uppercased
 * header. onFinishInflate must run before bindItem, because it creates the five hidden rows that
 * bindItem fills in content-guide order. onMeasure then hides any visible row that no longer fits
 * the given height, and onLayout stacks the header and the rows from the top. The bound item and
 * section are kept for onActiveChanged, which logs one usage event per item per tracker session
 * and stamps the section's last-shown time.
 */
package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bind
import flipboard.gui.bindDimen
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.filter.BooleanFilter
import flipboard.usage.UsageLogger

class FollowDiscoveryListView : MarginViewGroup, SectionItem, BooleanFilter {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private var item: FeedItem? = null
    private var section: Section? = null
    private var shownCount: Int = 0
    var sectionViewUsageTracker: SectionUsageTracker? = null

    private val headerContainer: View by bind(this, R.id.follow_discovery_list_header)
    private val headerTextView: TextView by bind(this, R.id.actionbar_franchise_title)

    private val itemViews = mutableListOf<FollowDiscoveryItemView>()
    private val childViewMargin: Int by bindDimen(this, R.dimen.comments_view_margin_half)
    private val space: Int by bindDimen(this, R.dimen.item_space)

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<View>(R.id.actionbar_franchise_more_text).visibility = View.GONE
        headerTextView.text = context.getString(R.string.follow_discovery_title).toUpperCase()
        headerTextView.visibility = View.VISIBLE

        // The first row gets the extra item space on top of the half margin, which sets it apart
        // from the header. Rows start GONE until bindItem gives them an entry.
        for (i in 1..5) {
            FollowDiscoveryItemView(context).apply {
                itemViews.add(this)
                this@FollowDiscoveryListView.addView(this)
                val topMargin = if (i == 1) childViewMargin + space else childViewMargin
                val margins = layoutParams as ViewGroup.MarginLayoutParams
                margins.setMargins(margins.leftMargin, topMargin, margins.rightMargin, childViewMargin)
                layoutParams = margins
                visibility = View.GONE
            }
        }
    }

    override fun setClickListener(position: Int, listener: OnClickListener) {
    }

    override fun isFullBleed(): Boolean = false

    override fun applyTopPadding(topPadding: Int): Boolean = false

    override fun getItem(): FeedItem? = item

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        shownCount = 0

        // An entry is kept when the user has no section with its remoteId, or when that section
        // has no new items; the filtered list is then used one entry per row.
        val candidates = section.contentGuide
                .filter { contentGuideEntry ->
                    val existingSection = FlipboardManager.instance.user.findSection(contentGuideEntry.remoteId)
                    existingSection == null || !existingSection.hasNewItems
                }
                .iterator()
        // Yields the next remaining candidate, or null once all are used
        val nextEntry = { if (candidates.hasNext()) candidates.next() else null }

        // With three candidates, rows one to three are filled and shown, and rows four and five
        // keep the visibility they already had.
        for (itemView in itemViews) {
            val contentGuideEntry = nextEntry()
            contentGuideEntry?.let { entry ->
                itemView.visibility = View.VISIBLE
                itemView.setItem(entry)
                itemView.onFollow = {
                }
                // Counts only the item views that got an entry in this bind.
                shownCount++
            }
        }
    }

    override fun getView(): View = this

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Space left for rows after padding and the header. Example: height 1000, no padding, a
        // 100 px header and 250 px rows leave 900, so three rows fit (650, 400, 150) and rows four
        // and five are set GONE.
        var childSpace = height - paddingTop - paddingBottom

        measureView(headerContainer, widthMeasureSpec, heightMeasureSpec)
        childSpace -= headerContainer.heightWithMargins

        for (child in itemViews) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val childHeight = child.heightWithMargins
            // A row stays only if it was visible and fits. A row set GONE here stays hidden until
            // a later bindItem shows it, and the view always takes the full spec size.
            if (child.visibility == View.VISIBLE && childSpace >= childHeight) {
                childSpace -= childHeight
            } else {
                child.visibility = View.GONE
            }
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var offset = paddingTop
        val offsetLeft = paddingLeft
        val width = r - l - paddingRight

        // Each call's return value is added to offset, so the next child starts below the previous
        // one.
        layoutVerticalTop(headerContainer, offset, offsetLeft, width, Gravity.CENTER).let { offset += it }
        itemViews.forEach { child ->
            layoutVerticalTop(child, offset, offsetLeft, width, Gravity.CENTER)
                    .let { offset += it }
        }
    }

    override fun onActiveChanged(viewed: Boolean): Boolean {
        val item = item
        if (viewed && item != null) {
            sectionViewUsageTracker?.let { tracker ->
                val section = section
                val shownCount = shownCount
                // The viewedItems check logs the event only once per item per session. The count
                // sent is the number of rows filled at bind time, which can include rows that
                // onMeasure later hid.
                if (!tracker.session.viewedItems.contains(item)) {
                    tracker.session.viewedItems.add(item)
                    UsageLogger.log(section?.sectionInfo?.remoteid, "pageboxList", "recommended_profiles", shownCount)
                }
            }
        }
        // The last-shown time is stamped on every activation, even when there is no tracker or
        // item.
        if (viewed) {
            section?.meta?.setLastShownFollowDiscoveryTimeMillis(System.currentTimeMillis())
        }
        return viewed
    }
}
