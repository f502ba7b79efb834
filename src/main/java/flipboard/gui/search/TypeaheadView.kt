/*
 * Typeahead list under the search box. update starts a section search for the trimmed query on an
 * IO thread, flattens all result categories into one list and posts it as a SearchResultsEvent on
 * the shared search bus. The subscription made in init takes those events on the main thread, tied
 * to the recyclerView. It rebuilds the rows with the query itself first, followed by matching
 * result titles. Tapping any row passes its text to onSearchSubmitted with "typeahead_search".
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.res.AppResources.ColorRes
import flipboard.res.AppResources.IdRes
import flipboard.res.AppResources.LayoutRes
import flipboard.gui.bindView
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.ViewUtils
import flipboard.util.ContextUtil
import flipboard.toolbox.rx.ObserverAdapter

internal class TypeaheadView(activity: FlipboardActivity,
                        private val onSearchSubmitted: ((query: String, search_type: String) -> Unit)?) {

    val recyclerView: RecyclerView
    private val adapter = TypeaheadAdapter()

    init {
        recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        ViewUtils.observeOnMain(ContextUtil.bindTo(SearchHelper.eventBus.events(), recyclerView)).doOnNext { event ->
            if (event is SearchHelper.SearchEvent.SearchResultsEvent) {
                val queryResults = event.results
                val query = event.query
                // The query row always comes first, so tapping it submits exactly the trimmed text
                // that was searched.
                val typeaheadResults = mutableListOf(TypeaheadItem(query))
                // Titles are compared case-sensitively with the lowercased query. For the query
                // "Cats", a title "cats" is dropped but a title "Cats" stays, so both rows would
                // show.
                typeaheadResults.addAll(queryResults.filter { searchResultItem -> searchResultItem.title != query.toLowerCase() }.map { searchResultItem -> TypeaheadItem(searchResultItem.title) })
                // Each event replaces the whole list; rows from earlier events are not kept.
                adapter.suggestions = typeaheadResults
                adapter.notifyDataSetChanged()
            }
        }.subscribe()
    }


    /**
     * Looks up results for the typed query; they arrive as a SearchResultsEvent on the search bus.
     */
    fun update(query: String) {
        val trimmed = query.trim()
        // Blank input makes no request, so the list keeps showing the previous results.
        if (trimmed.isEmpty()) {
            return
        }
        ViewUtils.subscribeOnIo(FlipboardManager.requireInstance().flapClient.client.sectionSearch(trimmed))
                .map { stream -> stream.searchResultCategories.flatMap { it.searchResultItems ?: emptyList() } }
                .subscribe(object : ObserverAdapter<List<SearchResultItem>>() {
                    override fun onNext(results: List<SearchResultItem>) {
                        // Results reach the view only through the bus, so every subscriber to
                        // SearchResultsEvent also receives them.
                        SearchHelper.eventBus.post(SearchHelper.SearchEvent.SearchResultsEvent(trimmed, results))
                    }
                })
    }

    private inner class TypeaheadAdapter : RecyclerView.Adapter<TypeaheadViewHolder>() {

        var suggestions: List<TypeaheadItem> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeaheadViewHolder {
            return TypeaheadViewHolder(parent)
        }

        override fun onBindViewHolder(holder: TypeaheadViewHolder, position: Int) {
            holder.itemTextView.text = suggestions[position].text
        }

        override fun getItemCount(): Int {
            return suggestions.size
        }
    }

    private inner class TypeaheadViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.search_auto_suggest, parent, false)) {
        val itemTextView: TextView by bindView(IdRes.search_auto_suggest_text)
        val imageView: ImageView by bindView(IdRes.search_auto_suggest_icon)

        init {
            // The search icon is tinted once per holder, when the holder is created.
            imageView.setColorFilter(ColorUtil.getColor(itemView.context, ColorRes.auto_suggest_search_icon))

            itemView.setOnClickListener {
                // Submits the text shown on the row, which for the first row is the query as
                // typed.
                onSearchSubmitted?.invoke(itemTextView.text.toString(), "typeahead_search")
            }
        }
    }
}
