/*
 * Shows the search suggestion list: a "recent searches" section read from preferences, followed by
 * a trending section built from the manager's topic list. The trending rows are built once in init
 * and kept in suggestions. refreshSuggestions rebuilds the whole list by putting the current
 * recent searches in front of them, and it runs again on each RecentSearchesUpdatedEvent from the
 * search event bus. Header rows and clickable suggestion rows share one adapter. Tapping a
 * suggestion reports its text and a search type, and the header's clear button erases the stored
 * recent searches.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.res.AppResources.IdRes
import flipboard.res.AppResources.LayoutRes
import flipboard.res.AppResources.StringRes
import flipboard.json.JsonUtil
import flipboard.json.StringListTypeToken
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager
import flipboard.util.ContextUtil

internal class SearchSuggestionsView(private val activity: FlipboardActivity,
                                     private val onSuggestionClicked: ((suggestionText: String, searchType: String) -> Unit)?) {

    /**
     * Holds the combined list that refreshSuggestions last built; suggestions below holds only the
     * trending part.
     */
    private val adapter = SuggestionAdapter()
    internal val recyclerView = RecyclerView(activity)
    /**
     * Trending header plus topics; filled once in init and never changed after, so it can be
     * handed to the adapter directly.
     */
    private val suggestions: MutableList<SuggestedSearchItem> = mutableListOf()

    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        // Blank topic names are dropped, so a topic list made only of blank names gives no
        // trending section and no header.
        val topics = FlipboardManager.requireInstance().topicList.filter({ topic -> topic.isNotEmpty() })

        if (topics.isNotEmpty()) {
            suggestions.add(SuggestedSearchItem(activity.resources.getString(StringRes.trending_searches), true, SuggestedSearchItem.TYPE_TRENDING))
            suggestions.addAll(topics.map({ topic -> SuggestedSearchItem(topic, false, SuggestedSearchItem.TYPE_TRENDING) }))
        }

        // Must run after suggestions is filled, because refreshSuggestions appends that list
        // behind the recent searches.
        refreshSuggestions()

        ContextUtil.bindTo(SearchHelper.eventBus.events(), recyclerView)
                .filter({ it is SearchHelper.SearchEvent.RecentSearchesUpdatedEvent })
                .doOnNext({ refreshSuggestions() })
                .subscribe()
    }

    fun refreshSuggestions() {
        val newSuggestions: MutableList<SuggestedSearchItem> = mutableListOf()
        val recentSearchString = FlipboardManager.requireInstance().defaultPreferences
                .getString("recent_search_suggestions", "")

        // An empty string means no history; the clear button writes exactly this value.
        if (recentSearchString.isNotEmpty()) {
            val recentSearch: List<String> = JsonUtil.fromJson(recentSearchString, StringListTypeToken())

            if (recentSearch.isNotEmpty()) {
                newSuggestions.add(SuggestedSearchItem(activity.resources.getString(StringRes.recent_searches), true, SuggestedSearchItem.TYPE_RECENT))
                newSuggestions.addAll(recentSearch.map({ topic -> SuggestedSearchItem(topic, false, SuggestedSearchItem.TYPE_RECENT) }))
            }
        }

        // Recent rows always come first, which the clear button relies on when it removes rows
        // from position 0.
        newSuggestions.addAll(suggestions)

        adapter.setItems(newSuggestions)

        adapter.notifyDataSetChanged()
    }

    private inner class SuggestionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var items: List<SuggestedSearchItem> = emptyList()

        fun setItems(suggestions: List<SuggestedSearchItem>) {
            items = suggestions
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 0 (header) and 1 (suggestion) come from getItemViewType; any other value
            // is also treated as a header.
            return when (viewType) {
                1 -> SuggestionViewHolder(parent)
                else -> HeaderViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                val text = items[position].itemText
                holder.titleView.text = text
                // The clear button is shown only on the header whose text matches the recent
                // searches title, so the trending header never shows it.
                holder.clearView.visibility = if (text == activity.resources.getString(StringRes.recent_searches)) View.VISIBLE else View.GONE
            } else if (holder is SuggestionViewHolder) {
                val item = items[position]
                holder.textView.text = item.itemText
                holder.searchType = if (item.type == SuggestedSearchItem.TYPE_RECENT) {
                    "recent_search"
                } else {
                    "trending_search"
                }

            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return if (items[position].isHeaderTitle) 0 else 1
        }

        private inner class HeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.search_suggested_header, parent, false)) {

            val titleView: TextView = itemView.findViewById(IdRes.search_suggested_header_title_text)
            val clearView: TextView = itemView.findViewById(IdRes.search_suggested_header_clear_text)

            init {
                clearView.setOnClickListener {
                    // Emptying the stored value makes later calls to refreshSuggestions build no
                    // recent section.
                    FlipboardManager.requireInstance().defaultPreferences.edit().putString("recent_search_suggestions", "").apply()
                    // recent searches and their header sit at the top of the list
                    val changeLength = items.indexOfLast({ search -> search.type == SuggestedSearchItem.TYPE_RECENT })
                    // changeLength was read from the old items before they are replaced here. With
                    // a header and three recent rows at positions 0 to 3 it is 3, so 4 rows are
                    // removed. With no recent rows it is -1, and 0 rows are removed.
                    this@SearchSuggestionsView.adapter.setItems(suggestions)
                    this@SearchSuggestionsView.adapter.notifyItemRangeRemoved(0, changeLength + 1)
                    SearchHelper.logSearchEvent(null, null, "clear_search_history")
                }
            }
        }

        private inner class SuggestionViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.search_suggested_item, parent, false)) {

            /**
             * Stays null until the first bind; a tap before that reports nothing.
             */
            var searchType: String? = null
            val textView: TextView = itemView.findViewById(IdRes.search_suggested_item_text_view)

            init {
                itemView.setOnClickListener {
                    // Copied into a local so the null check holds for the call below.
                    val currentSearchType = searchType
                    if (currentSearchType != null) {
                        this@SearchSuggestionsView.onSuggestionClicked?.invoke(textView.text.toString(), currentSearchType)
                    }
                }
            }
        }
    }
}
