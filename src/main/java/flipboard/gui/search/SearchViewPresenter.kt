/*
 * Builds and drives a search screen: a text box and back button sit above a ViewFlipper that
 * switches between suggestions, typeahead, a loading view and tabbed results. Typed text is
 * debounced to feed the typeahead list, while Enter, a picked suggestion or typeahead row, or the
 * constructor's query runs search. search requests results off the main thread and fills the tabs
 * through updateSearchResults. The social, story and profile/magazine/topic tabs load extra data
 * when first selected, guarded by flags that resetTabs restores. Story results arrive as Section
 * progress events handled by ArticleSearchCallback, and each result path reports timing to
 * SearchHelper.logSearch with a Firebase trace.
 */
package flipboard.gui.search

import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ViewFlipper
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLSearchEditText
import flipboard.gui.section.SectionNavigator
import flipboard.json.JsonUtil
import flipboard.json.StringListTypeToken
import flipboard.model.PostItem
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.loadMoreItems
import flipboard.service.refreshSection
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.rx.FlattenIterable
import flipboard.util.ContextUtil
import java.util.concurrent.TimeUnit
import rx.Subscription
import rx.functions.Action1

class SearchViewPresenter(
        private val activity: FlipboardActivity,
        query: String?,
        showSearchIcon: Boolean,
        private val onSectionSelected: ((Section) -> Unit)?
) {
    /**
     * Each index must match the order in which the ViewFlipper children are added in init, because
     * showPage uses index directly as displayedChild; reordering those addView calls would show
     * the wrong page.
     */
    enum class ViewFlipperContentPage constructor(val index: Int) {
        SUGGESTIONS(0),
        TYPEAHEAD(1),
        LOADING(2),
        SEARCH_RESULTS(3)
    }

    /**
     * Root view inflated without a parent; the host attaches it, and every other view here is
     * looked up inside it or added to its flipper.
     */
    val contentView: View

    private val searchInput: FLSearchEditText
    private val spinner: ProgressBar
    private val backButton: ImageButton
    private val resultViewFlipper: ViewFlipper
    private val suggestionsView: SearchSuggestionsView
    private val typeaheadView: TypeaheadView
    private val loadingView: View

    private val resultTabAdapter: SearchTabsAdapter
    private val resultTabView: View
    private val searchResultViewPager: ViewPager

    /**
     * Set just before search writes a query into the box, so the next debounced text change is
     * swallowed instead of reopening the typeahead page; that emission clears it again.
     */
    private var ignoreQueryChange: Boolean = false

    private var pendingQuery: String = ""
    /**
     * Trimmed box text captured when a search starts; it goes into every log call and is compared
     * with new box text to decide between typeahead and results.
     */
    private var lastSearchQuery: String = ""
    /**
     * Keyed by category name, not by query: onSocialTab stores the full rows of each social
     * category here and seeMoreSocial consumes them once.
     */
    private val pendingItemsByQuery = mutableMapOf<String, List<ResultItem>>()
    /**
     * Start of the latest main search, used only to measure time from search to item click.
     */
    private var searchStartTime: Long = System.currentTimeMillis()

    /**
     * Story tab's subscription to section events, replaced on each story load and cancelled by
     * resetTabs.
     */
    private var subscription: Subscription? = null
    /**
     * Kept so a new search can cancel the previous request before its results land on the tabs.
     */
    private var searchSubscription: Subscription? = null

    /**
     * Stays true until a social search succeeds, so selecting the social tab again does not repeat
     * the request; resetTabs sets it back.
     */
    private var allowFullSearch = true
    /**
     * After a story load finishes, ArticleSearchCallback leaves this true only when the load
     * failed with no items, allowing a retry.
     */
    private var allowSectionSearch = true
    private var storySection: Section? = null
    private var lastSearchedQuery: String = ""
    /**
     * Remote id of the first story result, recorded only when onSectionSelected is null;
     * onStoryTab needs it before it will load anything.
     */
    private var storyRemoteId: String? = null
    /**
     * Running maximum of item counts across categories; onProfileOrMagazineOrTopicTab loads more
     * only when a tab's last index does not exceed it.
     */
    private var maxItemCount: Int = 0
    /**
     * Start time and trace for a load-more triggered by reachEndOfList, read by
     * ArticleSearchCallback when an event ends an update.
     */
    private var storySearchStartTime: Long = 0
    private var storyTrace: Trace? = null

    init {
        this.contentView = LayoutInflater.from(this.activity).inflate(R.layout.search_view_new, null)
        this.searchInput = this.contentView.findViewById(R.id.search_view_input)
        this.spinner = this.contentView.findViewById(R.id.search_view_spinner)
        this.backButton = this.contentView.findViewById(R.id.search_view_back_button)
        this.resultViewFlipper = this.contentView.findViewById(R.id.search_view_result_view_flipper)
        // Both lists report a chosen query and a navigation source straight back into search.
        this.suggestionsView = SearchSuggestionsView(this.activity) { query, navFrom -> search(query, navFrom) }
        this.typeaheadView = TypeaheadView(this.activity) { query, navFrom -> search(query, navFrom) }
        this.loadingView = LayoutInflater.from(this.activity).inflate(R.layout.search_result_loading_view, null)
        this.loadingView.findViewById<FLBusyView>(R.id.search_result_loading_spinner).indeterminateDrawable.setColorFilter(ColorUtil.colorFilter(this.activity, R.color.brand_red))
        this.loadingView.visibility = View.GONE

        // Row actions from every result tab are routed back to the presenter through these
        // callbacks.
        this.resultTabAdapter = SearchTabsAdapter(
                this.activity,
                { category, searchType, tabPosition -> seeMoreSearch(category, searchType, tabPosition) },
                { seeMoreNavigate(it) },
                { category, tabPosition -> seeMoreSocial(category, tabPosition) },
                { type, item -> handleOnItemClicked(type, item) },
                { handleOnSocialMoreItemClicked(it) },
                { reachEndOfList() }
        )
        this.resultTabView = LayoutInflater.from(this.activity).inflate(R.layout.search_result_tab_view, null)
        this.searchResultViewPager = this.resultTabView.findViewById(R.id.search_result_tab_view_pager)
        this.searchResultViewPager.adapter = resultTabAdapter
        resultTabView.findViewById<TabLayout>(R.id.search_result_tab_title_tabs).setupWithViewPager(searchResultViewPager)
        // Fills tabs 0 to 5 with a single LoadingRow before any search has run.
        this.resetTabs()

        this.searchResultViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Selecting a tab triggers that category's lazy load, if it has one, and then logs the
            // tap under "tap_" plus the lowercased tab title.
            override fun onPageSelected(position: Int) {
                val category = SearchTabsAdapter.categoryForTab(position)
                category?.let {
                    when (it) {
                        "social" -> onSocialTab(position)
                        "profile" -> onProfileOrMagazineOrTopicTab(position)
                        "magazine" -> onProfileOrMagazineOrTopicTab(position)
                        "story" -> onStoryTab(position)
                        "topic" -> onProfileOrMagazineOrTopicTab(position)
                    }
                }
                val s: String = resultTabAdapter.getPageTitle(position).toString().toLowerCase()
                SearchHelper.logTabTap(enteredText(), lastSearchQuery, "tap_" + s)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })

        this.spinner.indeterminateDrawable.setColorFilter(ColorUtil.colorFilter(this.activity, R.color.brand_red))
        this.backButton.setColorFilter(ColorUtil.colorFilter(this.activity, R.color.nav_gray))

        // With the search icon the button gets no click listener; otherwise it closes the
        // activity.
        if (showSearchIcon) {
            this.backButton.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_search_black_24px))
        } else {
            this.backButton.setOnClickListener { activity.finish() }
        }

        this.searchInput.requestFocus()
        DisplayUtil.showSoftKeyboard(this.activity, this.searchInput, 0)

        // The addView order here defines the page indexes used by ViewFlipperContentPage.
        this.resultViewFlipper.addView(this.suggestionsView.recyclerView)
        this.resultViewFlipper.addView(this.typeaheadView.recyclerView)
        this.resultViewFlipper.addView(this.loadingView)
        this.resultViewFlipper.addView(this.resultTabView)
        this.showPage(ViewFlipperContentPage.SUGGESTIONS)

        // Text changes are debounced by 250 ms and handled on the main thread; errors end up in
        // ErrorSubscriber.
        ViewUtils.observeOnMain(RxTextView.textChanges(searchInput).debounce(250L, TimeUnit.MILLISECONDS))
                .doOnNext { text ->
                    // text set by a search itself does not trigger a typeahead lookup
                    if (ignoreQueryChange) {
                        ignoreQueryChange = false
                    } else {
                        this.typeaheadView.update(text.toString())
                        // The typeahead page shows while the box holds text other than the query just searched.
                        if (text.isBlank()) showPage(ViewFlipperContentPage.SUGGESTIONS)
                        else if (text.toString().trim() != lastSearchQuery) showPage(ViewFlipperContentPage.TYPEAHEAD)
                    }
                }
                .subscribe(ErrorSubscriber())

        // Only the Enter key-down searches; returning false in both branches leaves the event
        // unconsumed for the edit text's own handling.
        this.searchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val query = searchInput.text.toString()
                search(query.trim(), "main_search")
                false
            } else {
                false
            }
        }

        SearchHelper.logSearchOpen()
        // A non-empty initial query is searched right away; search then overwrites lastSearchQuery
        // with the box text it finds.
        if (query != null && query.isNotEmpty()) {
            lastSearchQuery = query
            search(query.trim(), "main_search")
        }
    }

    private fun enteredText(): String = searchInput.text.toString()

    /**
     * Runs a main search: hides the keyboard, shows the loading page, requests results for query
     * and stores query in the recent-search list.
     */
    private fun search(query: String, method: String) {
        DisplayUtil.hideSoftKeyboard(activity)
        lastSearchedQuery = query

        // An empty query still hides the keyboard and records lastSearchedQuery, but sends no
        // request and leaves recent searches unchanged.
        if (query.isEmpty()) {
            return
        }
        // The local copy is captured by the lambdas below, so each delta measures its own request
        // even if another search starts.
        val searchStartTime = System.currentTimeMillis()
        this.searchStartTime = searchStartTime
        val traceName = "Time to search"
        val trace = FirebasePerformance.startTrace(traceName)
        val enteredQuery = searchInput.text.toString().trim()
        this.lastSearchQuery = enteredQuery
        // The comparison ignores case, so a typed "Cats" searched as "cats" keeps the box as
        // typed; otherwise the box is rewritten with ignoreQueryChange set, so typeahead does not
        // reappear.
        if (query.toLowerCase() != enteredQuery.toLowerCase()) {
            this.ignoreQueryChange = true
            this.searchInput.setText(query)
        }
        showPage(ViewFlipperContentPage.LOADING)
        this.loadingView.visibility = View.VISIBLE
        val flapClient = FlipboardManager.requireInstance().flapClient
        val call = flapClient.client.sectionSearch(query)
        val request = ViewUtils.subscribeOnIo(call)
        // Cancels any earlier search so stale results cannot overwrite newer ones.
        searchSubscription?.unsubscribe()
        searchSubscription = ViewUtils.observeOnMain(request
                .map { stream -> stream.searchResultCategories.filter { !it.searchResultItems.isNullOrEmpty() } })
                .doOnNext { searchResults ->
                    val delta = System.currentTimeMillis() - searchStartTime
                    this.updateSearchResults(query, this.lastSearchQuery, delta, method, searchResults, trace)
                    this.showPage(ViewFlipperContentPage.SEARCH_RESULTS)
                }
                .doOnError {
                    this.hideLoading()
                    val delta = System.currentTimeMillis() - searchStartTime
                    SearchHelper.logSearch(query, this.lastSearchQuery, 0, "initial_search", 0, method, delta, 0, trace)
                }
                .doOnTerminate {
                    loadingView.visibility = View.GONE
                    if (resultViewFlipper.displayedChild == ViewFlipperContentPage.LOADING.index) {
                        showPage(ViewFlipperContentPage.SUGGESTIONS)
                    }
                }
                .subscribe(ErrorSubscriber())

        // Recent searches are a JSON list of lowercase strings, newest first, kept to at most five
        // when the stored list holds five or fewer. For example, ["a","b","c","d","e"] plus "f"
        // drops "e" and gives ["f","a","b","c","d"], while "c" is moved to the front to give
        // ["c","a","b","d","e"]. This runs when the request starts, not when it succeeds.
        val preferences = FlipboardManager.requireInstance().defaultPreferences
        val jsonString = preferences.getString("recent_search_suggestions", "")
        val type = StringListTypeToken<List<String>>()
        val recent : MutableList<String> = if (jsonString.isEmpty()) {
            mutableListOf()
        } else {
            JsonUtil.fromJson(jsonString, type).toMutableList()
        }

        if (recent.isNotEmpty()) {
            val qlowercase = query.toLowerCase()
            if (recent.contains(qlowercase)) {
                recent.remove(qlowercase)
            } else if (recent.size == 5) {
                recent.removeAt(4)
            }
        }
        recent.add(0, query.toLowerCase())
        val recentJsonString = JsonUtil.toJson(recent)
        FlipboardManager.requireInstance().defaultPreferences.edit().putString("recent_search_suggestions", recentJsonString).apply()
        SearchHelper.eventBus.post(SearchHelper.SearchEvent.RecentSearchesUpdatedEvent())
    }

    /**
     * Only shows a generic error toast; the loading view itself is hidden in doOnTerminate.
     */
    private fun hideLoading() {
        activity.toastHelper.showError(activity.resources.getString(R.string.something_wrong_error_message))
    }

    /**
     * Loads more results for one category using the box text lowercased and the given searchType.
     * Only the first returned category is used: its rows, plus a MoreResultItem when the server
     * reports more, are inserted at tabPosition in that category's tab, or in tab 0 if the
     * category has no tab.
     */
    private fun seeMoreSearch(category: String, searchType: String, tabPosition: Int) {
        val categoryPosition = SearchTabsAdapter.tabPositionForCategory(category)
        val position = if (categoryPosition == -1) 0 else categoryPosition
        val searchStartTime = System.currentTimeMillis()
        val traceName = "Time to search"
        val trace = FirebasePerformance.startTrace(traceName)
        val flapClient = FlipboardManager.requireInstance().flapClient
        val request = flapClient.client.sectionSearchSeeMore(searchInput.text.toString().trim().toLowerCase(), searchType)
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(request)
                .map { stream -> stream.searchResultCategories.filter { it.searchResultItems.isNotEmpty() } })
                .doOnNext { searchResults ->
                    if (!searchResults.isEmpty()) {
                        val searchResultCategories = searchResults
                        val items = categoryItems(searchResultCategories[0])
                        if (searchResultCategories[0].moreResult != null) {
                            items.add(MoreResultItem(searchResultCategories[0].category, searchResultCategories[0].categoryTitle, searchResultCategories[0].moreResult))
                        }
                        replaceTabItems(items, position, tabPosition)
                    }
                    val delta = System.currentTimeMillis() - searchStartTime
                    val totalResults = if (searchResults.isEmpty()) 0 else searchResults[0].searchResultItems.size
                    SearchHelper.logSearch(enteredText(), lastSearchQuery, totalResults, "more_results", 0, "main_search", delta, 1, trace)
                }
                .doOnError {
                    hideLoading()
                    val delta = System.currentTimeMillis() - searchStartTime
                    SearchHelper.logSearch(enteredText(), lastSearchQuery, 0, "more_results", 0, "main_search", delta, 0, trace)
                }
                .subscribe(ErrorSubscriber())
    }

    /**
     * Switches the pager to the category's own tab, and does nothing when the category has none.
     */
    private fun seeMoreNavigate(category: String) {
        val navigatableCategory = SearchTabsAdapter.tabPositionForCategory(category)
        if (navigatableCategory != -1) {
            searchResultViewPager.currentItem = navigatableCategory
        }
    }

    /**
     * Shows the social rows stashed by onSocialTab beyond the three already visible; removing the
     * entry makes a second tap a no-op. For example, 7 stored rows inserts the last 4 into the
     * social tab at tabPosition.
     */
    private fun seeMoreSocial(category: String, tabPosition: Int) {
        val searchResultItems = pendingItemsByQuery[category]
        if (searchResultItems == null) {
            return
        }
        pendingItemsByQuery.remove(category)

        // the first three rows are already shown
        val moreItems = searchResultItems.size - 3
        if (moreItems > 0) {
            replaceTabItems(searchResultItems.takeLast(moreItems), SearchTabsAdapter.tabPositionForCategory("social"), tabPosition)
        }
    }

    /**
     * Items with a null or empty title are skipped; the list is mutable so callers can add a top
     * result or more row.
     */
    private fun categoryItems(category: SearchResultCategory): MutableList<ResultItem> {
        return category.searchResultItems
                .filter { !it?.title.isNullOrEmpty() }
                .map { itemToRow(it) }
                .toMutableList()
    }

    /**
     * Topic and magazine results get their own row types; every other feed type becomes a general
     * row.
     */
    private fun itemToRow(item: SearchResultItem) : ResultItem =
            when (item.feedType) {
                SearchResultItem.FEED_TYPE_TOPIC -> TopicTagResultItem(item)
                SearchResultItem.FEED_TYPE_MAGAZINE -> MagazineResultItem(item)
                else -> GeneralResultItem(item)
            }

    private fun showPage(page: ViewFlipperContentPage) {
        if (this.resultViewFlipper.displayedChild != page.index) {
            this.resultViewFlipper.displayedChild = page.index
        }
    }

    /**
     * Cancels the story subscription, clears story state and re-enables the social and story lazy
     * loads. It then puts a single LoadingRow into pages 0 to 5 and into any tab adapter that
     * exists yet.
     */
    private fun resetTabs() {
        subscription?.unsubscribe()
        subscription = null
        storyRemoteId = null
        storySection = null
        allowFullSearch = true
        allowSectionSearch = true
        for (i in 0..5) {
            val rows : List<ResultItem> = listOf(LoadingRow())
            resultTabAdapter.pages[i] = rows
            val tab = resultTabAdapter.getAdapter(i)
            tab?.setItems(rows)
        }
    }

    /**
     * insertItems returns the tab's full new list, which is stored back into pages so it stays
     * equal to what the adapter shows; the call does nothing when the tab has no adapter.
     */
    private fun replaceTabItems(items: List<ResultItem>, categoryTabPosition: Int, tabPosition: Int) {
        val tab = this.resultTabAdapter.getAdapter(categoryTabPosition) ?: return
        val newItems = tab.insertItems(items, tabPosition)
        this.resultTabAdapter.pages[categoryTabPosition] = newItems
    }

    /**
     * pages is written even when the tab has no adapter yet.
     */
    private fun setTabItems(position: Int, items: List<ResultItem>) {
        this.resultTabAdapter.pages[position] = items
        this.resultTabAdapter.getAdapter(position)?.setItems(items)
    }

    /**
     * Rebuilds every tab from a main search response. The pager first moves to the profile tab for
     * a query containing "@", the topic tab for "#", and tab 0 otherwise, and each visible tab
     * list is scrolled to the top. With null or empty categories the tabs are only reset and the
     * search is logged with zero results.
     */
    private fun updateSearchResults(query: String, enteredQuery: String, delta: Long, navFrom: String, searchResultCategories: List<SearchResultCategory>?, trace: Trace) {
        if (query.contains("@")) {
            val tabPosition = SearchTabsAdapter.tabPositionForCategory("profile")
            this.searchResultViewPager.setCurrentItem(tabPosition, true)
        } else if (query.contains("#")) {
            val tabPosition = SearchTabsAdapter.tabPositionForCategory("topic")
            this.searchResultViewPager.setCurrentItem(tabPosition, true)
        } else {
            this.searchResultViewPager.setCurrentItem(0, true)
        }
        for (i in 0 until searchResultViewPager.childCount) {
            // Every pager child is cast to RecyclerView here.
            val recyclerView = searchResultViewPager.getChildAt(i) as RecyclerView
            recyclerView.scrollToPosition(0)
        }

        this.resetTabs()
        var totalResults = 0
        var topResultSet = false
        var topResult: SearchResultItem? = null
        if (searchResultCategories != null && searchResultCategories.isNotEmpty()) {
            val topItems = mutableListOf<ResultItem>()
            for (searchResultCategory in searchResultCategories) {
                // The first item of the "top_result" category is held back until a later category
                // matches its feed type through tabCategoryMap, and is then put first in that
                // category's rows. The top_result category's own items still get their own header
                // block in tab 0.
                if (searchResultCategory.category == "top_result") {
                    topResult = searchResultCategory.searchResultItems.firstOrNull()
                    topResultSet = true
                }

                val items = categoryItems(searchResultCategory)
                if (topResult != null && SearchHelper.tabCategoryMap()[topResult.feedType] == searchResultCategory.category) {
                    items.add(0, itemToRow(topResult))
                    topResult = null
                }

                if (items.isEmpty()) {
                    continue
                }
                // totalResults counts item rows plus one per more row, but not headers.
                this.maxItemCount = Math.max(this.maxItemCount, items.size)
                val categoryTab = SearchTabsAdapter.tabPositionForCategory(searchResultCategory.category)
                val hasTab = categoryTab != -1

                topItems.add(HeaderResultItem(searchResultCategory.categoryTitle, false))
                topItems.addAll(items)
                totalResults += items.size

                // In tab 0 a category with its own tab gets a row that jumps to that tab; a
                // category without a tab gets a MoreResultItem that loads more in place.
                if (searchResultCategory.moreResult != null) {
                    val moreResult = if (hasTab) {
                        MoreNavigateResultItem(searchResultCategory.category, searchResultCategory.categoryTitle)
                    } else {
                        MoreResultItem(searchResultCategory.category, searchResultCategory.categoryTitle, searchResultCategory.moreResult) as ResultItem
                    }
                    topItems.add(moreResult)
                    totalResults += 1
                }

                // In standalone mode, meaning onSectionSelected is null, the story tab is not
                // filled here: the first story's remote id is saved and onStoryTab loads that
                // section when the tab is opened. Other tabbed categories get their items plus a
                // MoreResultItem when more exist.
                if (hasTab) {
                    if (onSectionSelected == null && searchResultCategory.category == SearchResultItem.FEED_TYPE_STORY) {
                        this.storyRemoteId = searchResultCategory.searchResultItems.get(0).remoteid.toString()
                    } else {
                        if (searchResultCategory.moreResult != null) {
                            items.add(MoreResultItem(searchResultCategory.category, searchResultCategory.categoryTitle, searchResultCategory.moreResult))
                        }
                        setTabItems(categoryTab, items)
                    }
                }
            }
            // A top result that no later category absorbed becomes the only row of its category's
            // tab, replacing that tab's items.
            if (topResult != null) {
                val level1TabCategory = SearchHelper.tabCategoryMap()[topResult.feedType]
                if (level1TabCategory != null) {
                    val tabPosition = SearchTabsAdapter.tabPositionForCategory(level1TabCategory)
                    if (tabPosition != -1) {
                        setTabItems(tabPosition, listOf(itemToRow(topResult)))
                    }
                }
            }

            // Tab 0 is set last with the combined header, item and more rows of all categories.
            setTabItems(0, topItems)
        }

        this.resultTabAdapter.notifyDataSetChanged()
        SearchHelper.logSearch(query, enteredQuery, totalResults, "initial_search", if (topResultSet) 1 else 0, navFrom, delta, 1, trace)
    }

    /**
     * Runs a full social search the first time the social tab is shown after a search, showing a
     * placeholder while it loads. Each category keeps all its rows in pendingItemsByQuery but
     * shows only a header and its first three rows. allowFullSearch is cleared only on success, so
     * reselecting the tab after an error retries. The logged count includes header rows.
     */
    private fun onSocialTab(tabPosition: Int) {
        if (!this.allowFullSearch) {
            return
        }

        setTabItems(tabPosition, listOf(PlaceholderRow()))
        val enteredQuery = searchInput.text.trim().toString()

        val searchStartTime = System.currentTimeMillis()
        val traceName = "Time to search"
        val trace = FirebasePerformance.startTrace(traceName)
        val apiClient = FlipboardManager.requireInstance().flapClient
        val upstream = ViewUtils.subscribeOnIo(apiClient.client.sectionFullSearch(enteredQuery))
                .map { response -> JsonUtil.readStream(response.charStream(), SearchResultCategory::class.java) }
                .flatMap(FlattenIterable<SearchResultCategory>())
                .filter { category -> !category.searchResultItems.isNullOrEmpty() }
                .toList()
        ViewUtils.observeOnMain(upstream)
                .doOnNext { searchResultCategories ->
                    allowFullSearch = false
                    val rows = mutableListOf<ResultItem>()
                    for (category in searchResultCategories) {
                        val items = categoryItems(category)
                        pendingItemsByQuery[category.category] = items
                        rows.add(HeaderResultItem(category.categoryTitle, false))
                        rows.addAll(items.take(3))
                    }
                    setTabItems(tabPosition, rows)
                    val delta = System.currentTimeMillis() - searchStartTime
                    SearchHelper.logSearch(enteredText(), lastSearchQuery, rows.size, "social_search", 0, "main_search", delta, 1, trace)
                }
                .doOnError {
                    hideLoading()
                    setTabItems(tabPosition, listOf(LoadingRow()))
                    val delta = System.currentTimeMillis() - searchStartTime
                    SearchHelper.logSearch(enteredText(), lastSearchQuery, 0, "social_search", 0, "main_search", delta, 0, trace)
                }
                .doOnTerminate { }
                .subscribe(ErrorSubscriber())
    }

    /**
     * Loads more only when the tab's last row is still a MoreResultItem and its index is at most
     * maxItemCount. For example, five items plus the more row gives lastIndex 5, which loads when
     * maxItemCount is 5 or more.
     */
    private fun onProfileOrMagazineOrTopicTab(position: Int) {
        val lastItem = resultTabAdapter.pages[position].lastOrNull()
        val lastIndex = resultTabAdapter.pages[position].lastIndex
        if (lastItem is MoreResultItem && lastIndex <= maxItemCount) {
            seeMoreSearch(lastItem.category, lastItem.moreResult, lastIndex)
        }
    }

    /**
     * Loads the story section recorded by updateSearchResults when the tab is shown. The
     * subscription is made before refreshSection starts the load, is bound to the pager through
     * ContextUtil.bindTo and filters out Error events. Any earlier story subscription is cancelled
     * first.
     */
    private fun onStoryTab(position: Int) {
        val sectionIdentifier = storyRemoteId
        if (!this.allowSectionSearch || sectionIdentifier == null) {
            return
        }

        val user = FlipboardManager.requireInstance().user
        val section = user.getOrCreateSection(sectionIdentifier)
        this.storySection = section
        this.setTabItems(position, listOf(PlaceholderRow()))

        val items = mutableListOf<PostItem>()
        val traceName = "Time to search"
        val trace = FirebasePerformance.startTrace(traceName)
        val jobs = section.messages.events()
        this.subscription?.unsubscribe()
        this.subscription = ViewUtils.observeOnMain(ContextUtil.bindTo(jobs, this.searchResultViewPager)
                .filter { event -> event !is Section.ProgressEvent.Error })
                .subscribe(ArticleSearchCallback(this, items, position, section, trace))
        refreshSection(section, false)
        this.storySearchStartTime = System.currentTimeMillis()
    }

    /**
     * In standalone mode a keyword-search row jumps to the story tab instead of opening anything.
     * With onSectionSelected the section is found or created and handed back; otherwise the user's
     * section is opened, creating a pending one if needed. The click is logged with secondary
     * navigation 1 only for type 1 on tab 0.
     */
    private fun handleOnItemClicked(type: Int, searchResultItem: SearchResultItem) {
        if (this.onSectionSelected == null && searchResultItem.feedType == SearchResultItem.FEED_TYPE_KEYWORD_SEARCH) {
            this.searchResultViewPager.setCurrentItem(SearchTabsAdapter.tabPositionForCategory("story"), true)
            return
        }
        if (this.onSectionSelected != null) {
            val user = FlipboardManager.requireInstance().user
            val section = user.findOrCreateSection(searchResultItem.remoteid.toString(), searchResultItem.feedType, searchResultItem.title, searchResultItem.service, searchResultItem.imageURL)
            this.onSectionSelected.invoke(section)
        } else {
            val user = FlipboardManager.requireInstance().user
            var section = user.getSection(searchResultItem.remoteid.toString())
            if (section == null) {
                section = Section(searchResultItem)
                user.addPendingSection(section)
            }
            SectionNavigator.of(section).launch(this.activity, "main_search")
        }
        val tabPosition = searchResultViewPager.currentItem
        val s = resultTabAdapter.getPageTitle(tabPosition).toString().toLowerCase()
        val secondaryTabNavigation = if (tabPosition == 0 && type == 1) 1 else 0
        val timeSearchToClick = System.currentTimeMillis() - this.searchStartTime
        SearchHelper.logItemClicked(enteredText(), this.lastSearchQuery, type, searchResultItem, secondaryTabNavigation, s + "_tab", timeSearchToClick)
    }

    private fun handleOnSocialMoreItemClicked(tabTitle: String) {
        SearchHelper.logTabTap(enteredText(), lastSearchQuery, "more_$tabTitle")
    }

    /**
     * Loads more stories only when a story section exists, the story tab is shown and the section
     * is not a stub. An EmptyStateRow is appended first, and the timer and trace are reset for
     * ArticleSearchCallback to report the load.
     */
    private fun reachEndOfList() {
        val section = this.storySection ?: return
        val storyPos = SearchTabsAdapter.tabPositionForCategory("story")
        if(!(searchResultViewPager.currentItem == storyPos && !section.isStub)) return

        this.resultTabAdapter.getAdapter(storyPos)?.let {
            this.resultTabAdapter.pages[storyPos] = it.appendItems(listOf(EmptyStateRow()))
        }
        loadMoreItems(section)
        this.storySearchStartTime = System.currentTimeMillis()
        this.storyTrace = FirebasePerformance.startTrace("Time to search")
    }

    /**
     * Accumulates valid PostItems from section events: Stopped clears the list, and Completed or
     * Failed writes the collected rows into the story tab and logs the outcome.
     */
    private class ArticleSearchCallback(private val presenter: SearchViewPresenter,
                                        private val items: MutableList<PostItem>,
                                        private val position: Int,
                                        private val section: Section,
                                        private val trace: Trace) : Action1<Section.ProgressEvent> {

        override fun call(progressEvent: Section.ProgressEvent) {
            when (progressEvent) {
                is Section.ProgressEvent.Stopped -> {
                    this.items.clear()
                }
                is Section.ProgressEvent.ItemChanged -> {
                    val validItem = progressEvent.item.toValidItem()
                    if (validItem is PostItem) {
                        this.items.add(validItem)
                    }
                }
                is Section.ProgressEvent.Completed, is Section.ProgressEvent.Failed -> {
                    // When the tab still begins with the placeholder and nothing arrived, a
                    // LoadingRow is shown instead. Rows are inserted at the page's last index, so
                    // a page of just [PlaceholderRow] inserts at 0.
                    val rows: List<ResultItem> = if (this.presenter.resultTabAdapter.pages[this.position].firstOrNull() is PlaceholderRow && this.items.isEmpty()) {
                        listOf(LoadingRow())
                    } else {
                        items.map { SectionPostSearchItem(this.section, it) }
                    }
                    this.presenter.replaceTabItems(rows, this.position, this.presenter.resultTabAdapter.pages[this.position].size - 1)

                    val failed = progressEvent is Section.ProgressEvent.Failed
                    // Story search is allowed again only after a failure that produced no items.
                    this.presenter.allowSectionSearch = failed && this.items.isEmpty()
                    val status = if (failed) 0 else 1
                    // Events that end an update are logged as a load-more with the trace from
                    // reachEndOfList; others use the trace passed in by onStoryTab.
                    val action = if (progressEvent.endsUpdate) "more_article_request" else "article_search"
                    val delta = System.currentTimeMillis() - this.presenter.storySearchStartTime
                    val tryTrace = if (progressEvent.endsUpdate) this.presenter.storyTrace else this.trace
                    SearchHelper.logSearch(this.presenter.enteredText(), this.presenter.lastSearchQuery, this.items.size, action, 0, "main_search", delta, status, tryTrace)
                }
            }
        }
    }
}
