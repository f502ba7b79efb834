/*
 * A vertical RecyclerView that shows topic tags in rows and lets the user toggle them. All row
 * data, the selection and the display mode live in the attached TopicPickerList; the topic methods
 * and the adapter callbacks return early while it is null. setTopics feeds topics in, searchTopics
 * swaps in result rows, showOriginalList moves topics picked during a search to the front of the
 * default list and rebuilds its rows, and hideAll empties the view. A click on a tag flips the
 * topic in the shared selection map and reports the whole map to the listener.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.gui.FLTextView
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.applySchedulers
import rx.Observable
import flipboard.resources.AppResources

/**
 * Vertical list of rows of selectable topic tags
 */
class TopicPickerCloud : RecyclerView {
    /**
     * Source of rows, selection and display mode; while null the adapter reports zero items and
     * the topic methods do nothing.
     */
    var topicPickerList: TopicPickerList? = null
    /**
     * Layout inflated for each topic row; it must hold the four tag views topic_1 to topic_4 that
     * TopicRowHolder binds.
     */
    var topicRowLayoutResId: Int = 0
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null
    /**
     * Kept here instead of being handed to the superclass, so dispatchTouchEvent can pass it every
     * event without letting it consume any.
     */
    private var onTouchListener: View.OnTouchListener? = null
    /**
     * Remote ids of every topic bound to a tag so far; entries are added in onBindViewHolder and
     * never removed here.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()
    internal val adapter = TopicRowAdapter()

    /**
     * Programmatic instantiation
     */
    constructor(context: Context) : super(context) {
        setup()
    }

    /**
     * Constructor called by LayoutInflater
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    /**
     * Constructor with a default style attribute
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setup()
    }

    private fun setup() {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * Topics with a null or blank title are dropped before they reach the list; the result is null
     * when no TopicPickerList is attached.
     */
    fun setTopics(topics: List<TopicInfo>): Unit? {
        val topicPickerList = this.topicPickerList ?: return null
        return topicPickerList.addTopics(topics.filter { !it.title.isNullOrBlank() })
    }

    /**
     * The list shows either the default list of topic rows, the search results, or nothing.
     * This method will return the list to its default state and dismiss any search.
     */
    fun showOriginalList(): Unit? {
        val topicPickerList = topicPickerList ?: return null
        if (!topicPickerList.searchResultTopics.isEmpty()) {
            // Move the previously-selected search results into our default list
            for (topic in topicPickerList.searchResultTopics) {
                // The id of each topic carried over from a search is recorded in addedRemoteIds.
                topicPickerList.addedRemoteIds.add(topic.remoteid)
                // Remove the previously-selected topic from our list if it happens to be there
                val id = topic.remoteid
                // Only the first match is removed, so a topic already in the default list does not
                // appear twice once the search picks go to the front.
                if (id != null) {
                    val iterator = topicPickerList.topics.iterator()
                    while (iterator.hasNext()) {
                        if (id == iterator.next().remoteid) {
                            iterator.remove()
                            break
                        }
                    }
                }
            }
            // Search picks go to the front, in the order they were picked.
            topicPickerList.topics.addAll(0, topicPickerList.searchResultTopics)
            // Inserting at the front shifts every topic, so all rows are rebuilt; both row lists
            // are cleared together to keep them holding the same rows.
            topicPickerList.allTopicRows.clear()
            topicPickerList.topicRows.clear()
            // fillRow removes each topic it handles from the list it gets, so it works on a copy
            // and topics stays intact.
            val topics = ArrayList(topicPickerList.topics)
            while (!topics.isEmpty()) {
                val topicRow = TopicPickerList.TopicRow()
                topicPickerList.fillRow(topicRow, topics, 4)
                topicPickerList.allTopicRows.add(topicRow)
                topicPickerList.topicRows.add(topicRow)
            }
            // Cleared so a later call does not move the same picks again.
            topicPickerList.searchResultTopics.clear()
        }

        // Clear previous search results
        topicPickerList.searchRows.clear()
        return topicPickerList.setDisplayState(TopicPickerList.DisplayState.ORIGINAL_LIST)
    }

    /**
     * Shows the topics found for query in place of the default list, as rows of up to four, with
     * topics already picked shown selected; a blank query returns to the default list instead.
     * Topics picked among the results are carried back by showOriginalList. The search runs on
     * subscription and the rows change on the main thread; without a TopicPickerList nothing
     * happens.
     */
    fun searchTopics(query: String): Observable<List<TopicInfo>> {
        val topicPickerList = topicPickerList ?: return Observable.empty()
        if (query.isBlank()) {
            showOriginalList()
            return Observable.empty()
        }
        // A null topics field becomes an empty list, and untitled results are filtered out before
        // the rows are built.
        return FlipboardManager.instance.flapClient.searchSections(query, "vertical")
                .map { response -> (response.topics ?: emptyList()).filter { !it.title.isNullOrBlank() } }
                .applySchedulers()
                .doOnNext { topics ->
                    topicPickerList.searchRows.clear()
                    // Selection is read from selectedTopicsById, so a topic picked earlier in the
                    // default list shows as picked in the results.
                    val remaining = ArrayList(topics)
                    for (topic in remaining) {
                        topic.isSelected = topicPickerList.selectedTopicsById.containsKey(topic.remoteid)
                    }
                    while (remaining.isNotEmpty()) {
                        val row = TopicPickerList.TopicRow()
                        // fillRow takes out every topic it handles, so the loop always ends.
                        topicPickerList.fillRow(row, remaining, 4)
                        // If every remaining topic is wider than a row, fillRow drops them all and
                        // leaves the row empty; this keeps blank rows out of the results.
                        if (row.topics.isNotEmpty()) {
                            topicPickerList.searchRows.add(row)
                        }
                    }
                    // setDisplayState calls notifyDataSetChanged, so the view redraws from
                    // searchRows.
                    topicPickerList.setDisplayState(TopicPickerList.DisplayState.SEARCH_RESULTS)
                }
    }

    /**
     * In HIDE_ALL the rows getter returns an empty list, so nothing is shown while the topics,
     * rows and selection stay as they are.
     */
    fun hideAll(): Unit? {
        val topicPickerList = topicPickerList ?: return null
        return topicPickerList.setDisplayState(TopicPickerList.DisplayState.HIDE_ALL)
    }

    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        this.onTouchListener = onTouchListener
    }

    /**
     * The stored listener sees each event first, including events that children handle; its return
     * value is ignored and dispatch continues as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Called after each tag click with the live selection map, keyed by remote id, and the topic
     * just clicked.
     */
    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(selectedTopics: Map<String, TopicInfo>, lastChangedTopic: TopicInfo)
    }

    inner class HeaderRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: FLTextView by bindView(AppResources.IdRes.board_related_topic_row_header)
    }

    inner class TopicRowHolder(itemView: View, onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
        /**
         * Four tag views per row, matching the limit of four that every fillRow call here passes.
         */
        internal val topicTagViews: List<TopicTagView> by bindViews(AppResources.IdRes.topic_1, AppResources.IdRes.topic_2, AppResources.IdRes.topic_3, AppResources.IdRes.topic_4)

        init {
            for (view in topicTagViews) {
                view.setOnClickListener(onClickListener)
                view.isTouchScalingEnabled = true
            }
        }
    }

    inner class TopicRowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The clicked view's tag holds the TopicInfo set in onBindViewHolder. A quasi-topic is
         * always left unselected and never enters the map. Any other topic is toggled in
         * selectedTopicsById, and while search results are shown it is also added to or removed
         * from searchResultTopics, which showOriginalList later moves into the default list.
         */
        private val clickListener = View.OnClickListener { v ->
            val topicPickerList = topicPickerList ?: return@OnClickListener
            var selected: Boolean
            val info = v.tag as TopicInfo
            if (info.isQuasiTopic()) {
                selected = false
            } else {
                if (topicPickerList.selectedTopicsById.containsKey(info.remoteid)) {
                    selected = false
                    // The object removed from the map is unselected as well, since it may be a
                    // different TopicInfo with the same remote id.
                    topicPickerList.selectedTopicsById.remove(info.remoteid)?.isSelected = false
                    if (topicPickerList.displayState == TopicPickerList.DisplayState.SEARCH_RESULTS) {
                        topicPickerList.searchResultTopics.remove(info)
                    }
                } else {
                    selected = true
                    topicPickerList.selectedTopicsById.put(info.remoteid, info)
                    if (topicPickerList.displayState == TopicPickerList.DisplayState.SEARCH_RESULTS) {
                        topicPickerList.searchResultTopics.add(info)
                    }
                }
            }
            info.isSelected = selected
            onSelectedTopicsChangedListener?.onSelectedTopicsChanged(topicPickerList.selectedTopicsById, info)
            // The view takes the state after the listener has run.
            v.isSelected = info.isSelected
        }

        /**
         * With no list attached this returns 0, the DATA type, though getItemCount is then 0 too.
         */
        override fun getItemViewType(position: Int): Int {
            val topicPickerList = topicPickerList ?: return 0
            return topicPickerList.rows[position].viewType
        }

        /**
         * Every view type other than HEADER gets a topic row inflated from topicRowLayoutResId.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                TopicPickerList.Row.HEADER -> {
                    val headerRow = LayoutInflater.from(parent.context).inflate(AppResources.LayoutRes.board_related_topic_row_header, parent, false)
                    return HeaderRowHolder(headerRow)
                }
                else -> {
                    val topicRow = LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false)
                    return TopicRowHolder(topicRow, clickListener)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val topicPickerList = topicPickerList ?: return
            if (getItemViewType(position) == TopicPickerList.Row.HEADER) {
                val headerRowHolder = holder as HeaderRowHolder
                headerRowHolder.headerRowTextView.text = (topicPickerList.rows[position] as TopicPickerList.HeaderRow).title
            } else {
                val topicRowHolder = holder as TopicRowHolder
                val topicRow = topicPickerList.rows[position] as TopicPickerList.TopicRow
                val topics = topicRow.topics
                // Tags past the row's topic count are set GONE so a recycled holder shows no stale
                // topics; a row of two shows topic_1 and topic_2 and hides the other two.
                for (i in topicRowHolder.topicTagViews.indices) {
                    val view = topicRowHolder.topicTagViews[i]
                    if (i < topics.size) {
                        val info = topics[i]
                        shownTopicsSet.add(info.remoteid)
                        view.tag = info
                        view.setTopicText(info.title)
                        view.isSelected = info.isSelected
                        view.visibility = View.VISIBLE
                    } else {
                        view.visibility = View.GONE
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            val topicPickerList = topicPickerList ?: return 0
            return topicPickerList.rows.size
        }
    }
}
