/*
 * Holds the topic data behind TopicPickerCloud and packs topics into rows of up to four tags whose
 * measured widths, margins included, fit the screen width minus the row padding. It keeps default
 * rows and search rows, and the display state picks which set rows returns to the adapter; each
 * state change calls notifyDataSetChanged. addTopics keeps only topics with new remote ids, tops
 * up the last row, then appends rows, notifying the adapter only while the default list is shown.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

class TopicPickerList(private val adapter: TopicPickerCloud.TopicRowAdapter, screenWidth: Int, rowLayoutResId: Int, tagLayoutResId: Int) {
    val topics = ArrayList<TopicInfo>()
    /**
     * Keyed by remote id; filled from the isSelected flags of added topics and by tag clicks.
     */
    val selectedTopicsById = HashMap<String, TopicInfo>()
    val topicRows: MutableList<Row> = ArrayList()
    val allTopicRows = ArrayList<TopicRow>()
    /**
     * Widths keyed by title, so topics that share a title are measured once.
     */
    private val textWidthCache = HashMap<String, Int>()
    val searchRows = ArrayList<Row>()
    val searchResultTopics = ArrayList<TopicInfo>() // When a search is dismissed, the topic cloud will use these
    val addedRemoteIds = HashSet<String>()
    /**
     * A detached tag view used only for measuring; it is inflated against the row so its layout
     * params, and so its margins, come from the row layout.
     */
    private val measureTagView: TopicTagView
    private val maxRowWidth: Int
    internal var displayState: DisplayState = DisplayState.ORIGINAL_LIST
        private set

    val rows: List<Row>
        get() {
            return when (displayState) {
                TopicPickerList.DisplayState.ORIGINAL_LIST -> topicRows
                TopicPickerList.DisplayState.SEARCH_RESULTS -> searchRows
                TopicPickerList.DisplayState.HIDE_ALL -> ArrayList()
            }
        }

    init {
        val inflater = LayoutInflater.from(FlipboardManager.instance.appContext)
        val rowView = inflater.inflate(rowLayoutResId, null) as ViewGroup
        measureTagView = inflater.inflate(tagLayoutResId, rowView, false) as TopicTagView
        // For example, a screen width of 1080 with 24 padding on each side gives 1032.
        maxRowWidth = screenWidth - rowView.paddingLeft - rowView.paddingRight
    }

    internal fun setDisplayState(displayState: DisplayState) {
        this.displayState = displayState
        adapter.notifyDataSetChanged()
    }

    /**
     * Uniqueness is checked only against topics already held, so two new topics with the same id
     * are both added.
     */
    fun addTopics(newTopics: List<TopicInfo>) {
        val addTopics = ArrayList<TopicInfo>()
        for (t in newTopics) {
            var isUnique = true
            for (u in topics) {
                if (t.remoteid == u.remoteid) {
                    isUnique = false
                    break
                }
            }
            if (isUnique) {
                addTopics.add(t)
            }
        }
        topics.addAll(addTopics)
        for (t in addTopics) {
            if (t.isSelected) {
                selectedTopicsById.put(t.remoteid, t)
            }
        }

        // Add as many topics to the last row as it can fit
        var notifyInsertOffset = 0
        if (!allTopicRows.isEmpty()) {
            val lastTopicRow = allTopicRows[allTopicRows.size - 1]
            // fillRow removes the topics it places from addTopics, so the loop below only builds
            // rows from the rest.
            val topicsFit = fillRow(lastTopicRow, addTopics, 4)
            if (topicsFit && displayState == DisplayState.ORIGINAL_LIST) {
                adapter.notifyItemChanged(indexOfRow(lastTopicRow))
            }
        }

        // New rows go after the existing ones, so their adapter positions start at the current row
        // count.
        notifyInsertOffset = topicRows.size
        var numNewRows = 0
        while (!addTopics.isEmpty()) {
            val topicRow = TopicRow()
            fillRow(topicRow, addTopics, 4)
            allTopicRows.add(topicRow)
            topicRows.add(topicRow)
            numNewRows++
        }
        if (displayState == DisplayState.ORIGINAL_LIST) {
            adapter.notifyItemRangeInserted(notifyInsertOffset, numNewRows)
        }
    }

    /**
     * Takes topics in list order and stops at the first one that does not fit, so a narrower topic
     * further on is not pulled ahead. Topics wider than a whole row are removed and skipped.
     * Returns true if any topic was placed. Example: maxRowWidth 1000, row width 700, widths 250
     * and 100 place the first at 950, then stop on the second at 1050.
     */
    internal fun fillRow(row: TopicRow, addTopics: MutableList<TopicInfo>, maxTopicsPerRow: Int): Boolean {
        val topicsToRemove = ArrayList<TopicInfo>()
        var topicsFit = false
        for (t in addTopics) {
            var textWidth: Int
            if (textWidthCache.containsKey(t.title)) {
                textWidth = textWidthCache[t.title]!!
            } else {
                measureTagView.setTopicText(t.title)
                // UNSPECIFIED lets the tag take its natural width for its text.
                measureTagView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                textWidth = MarginViewGroup.getWidthWithMargins(measureTagView)
                textWidthCache.put(t.title, textWidth)
            }

            // Skip topics too wide to fit on any row
            if (textWidth > maxRowWidth) {
                topicsToRemove.add(t)
                continue
            }
            val newRowWidth = row.width + textWidth
            if (row.topics.size < maxTopicsPerRow && newRowWidth <= maxRowWidth) {
                topicsToRemove.add(t)
                row.topics.add(t)
                row.width = newRowWidth
                topicsFit = true
            } else {
                break
            }
        }
        addTopics.removeAll(topicsToRemove)
        return topicsFit
    }

    /**
     * Matches by identity, searching from the end; returns -1 when the row is not in topicRows.
     */
    private fun indexOfRow(row: Row): Int {
        var i = topicRows.size - 1
        while (i >= 0) {
            if (topicRows[i] === row) {
                return i
            }
            i--
        }
        return -1
    }

    interface Row {
        val viewType: Int

        companion object {
            const val DATA = 0
            const val HEADER = 1
        }
    }

    class HeaderRow : Row {
        override val viewType: Int
            get() {
                return Row.HEADER
            }

        var title: String? = null
    }

    class TopicRow : Row {
        override val viewType: Int
            get() {
                return Row.DATA
            }

        val topics: MutableList<TopicInfo> = ArrayList(4)
        var width: Int = 0
    }

    internal enum class DisplayState {
        ORIGINAL_LIST,
        SEARCH_RESULTS,
        HIDE_ALL
    }
}
