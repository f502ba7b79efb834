/*
 * Builds a board-picking page: it loads recommended boards together with the user's favorites,
 * lists the recommendations that are not already favorites, and swaps that default list for
 * section-search results while the user types. The stored `boards` list is the default;
 * `setBoards` shows any list and marks whether that exact list is shown, which lets back-press
 * clear a search. An outside caller drives `updateTransition` with scroll progress from 0 to 1 to
 * fade and show the mask, the input, the bottom line and the search icon. Favorites,
 * recommendation and manager events all lead back to `buildBoardList`. A back-press listener is
 * registered while the view is attached.
 */
package flipboard.gui.board

import android.app.Activity
import android.support.annotation.ColorRes
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.bindColor
import flipboard.gui.bindString
import flipboard.io.FavoriteSections
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.res.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.TextUtil
import flipboard.util.UsageTracker
import flipboard.util.bindTo
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1

/**
 * `onBoardClick` may be null; it gets every tapped board except the custom placeholder when the
 * topic locale is supported, because that tap focuses the search field instead.
 */
class BoardCreator(
        private val activity: FlipboardActivity,
        onBoardClick: ((TopicInfo) -> Unit)?
) {
    /**
     * Last successful recommendations response; while it is null, `buildBoardList` produces only
     * the custom-board entry.
     */
    private var recommendedBoards: RecommendedBoards? = null

    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val maskView: View = contentView.findViewById(R.id.board_creator_mask)
    private val searchIcon: FLChameleonImageView = contentView.findViewById(R.id.board_creator_search_icon)
    private val searchInput: FLSearchEditText = contentView.findViewById(R.id.board_creator_input)
    private val bottomLine: View = contentView.findViewById(R.id.board_creator_bottom_line)
    private val boardsList: BoardsRecyclerView = contentView.findViewById(R.id.board_creator_boards_list)
    private val loadingIndicator: View = contentView.findViewById(R.id.board_creator_loading_indicator)
    private val loadingFailedViewStub: ViewStub = contentView.findViewById(R.id.board_creator_loading_failed_viewstub)
    /**
     * Created by `LoadBoardsHandler` on the first load error from the view stub, then reused and
     * hidden on later loads.
     */
    private var loadingView: LoadingFailedViewHolder? = null

    /**
     * Mirrors whether the input is non-empty; the icon click uses it to choose between clearing
     * the text and opening the keyboard.
     */
    private var hasText = false
    /**
     * The scroll value from the previous `updateTransition` call, kept so a move out of the fully
     * open state can be detected.
     */
    private var scrollProgress = 0f

    /**
     * All three thresholds are points on the 0 to 1 scroll progress passed to `updateTransition`.
     */
    private val maskAlphaThreshold = 0.2f
    private val searchIconFadeStart = 0.9f
    private val bottomLineFadeStart = 0.75f

    private val recommendationsHeaderTitle by contentView.bindString(R.string.vertical_group_for_you)
    private val defaultListHeaderTitle by contentView.bindString(R.string.vertical_group_popular)
    private val relatedHeaderTitle by contentView.bindString(R.string.related_title)
    private val findMoreTitle by contentView.bindString(R.string.find_more_verticals_placeholder)
    private val createCustomTitle by contentView.bindString(R.string.vertical_create_placeholder_title)

    private val searchIconColor by contentView.bindColor(R.color.brand_red)
    private val clearIconColor by contentView.bindColor(R.color.gray_medium)

    /**
     * The default list built by `buildBoardList`; `boardsUnchanged` is true only while this same
     * instance is the one shown.
     */
    private var boards: List<TopicInfo> = emptyList()
    private var boardsUnchanged = true
    /**
     * When the topic locale is unsupported, search is disabled, the search icon is hidden and the
     * recommended section is left out.
     */
    private val isIntl = !FlipboardManager.instance.isTopicLocaleSupported
    /**
     * Set once in the init block after the hint has been fitted to the available width.
     */
    val titleScale: Float
    val titleOffset: Float

    init {
        // Starts the fetch first; the list is filled asynchronously once recommendations and
        // favorites arrive.
        loadRecommendedBoards()

        // A tap on the custom entry focuses the input and opens the keyboard; any other tap closes
        // the keyboard before handing the board to the callback.
        boardsList.onBoardClick = { board ->
            val inputManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            if (board is BoardsRecyclerView.CustomBoardInfo && FlipboardManager.instance.isTopicLocaleSupported) {
                searchInput.requestFocus()
                inputManager.showSoftInput(searchInput, 0)
            } else {
                inputManager.hideSoftInputFromWindow(contentView.windowToken, 0)
                onBoardClick?.invoke(board)
            }
        }

        // The keyboard is hidden only on the step from idle to dragging or settling, so once per
        // gesture rather than on every state change.
        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastState = RecyclerView.SCROLL_STATE_IDLE
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (this.lastState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    DisplayUtil.hideSoftKeyboard(this@BoardCreator.activity)
                }
                this.lastState = newState
            }
        })

        // In the intl case the input only acts as a title, so its hint gets dark text and a
        // different string.
        searchInput.isEnabled = !isIntl
        @ColorRes val hintTextColor = if (isIntl) {
            R.color.text_black
        } else {
            R.color.gray_light
        }
        searchInput.setHintTextColor(activity.getColorCompat(hintTextColor))
        if (isIntl) {
            searchInput.hint = activity.getString(R.string.find_your_passion_title_intl).toUpperCase()
        } else {
            searchInput.hint = activity.getString(R.string.find_your_passion_title).toUpperCase()
        }
        // Uppercases typed text to match the uppercased hint.
        searchInput.filters = arrayOf<InputFilter>(InputFilter.AllCaps())

        // Query search results as the user types
        RxTextView.textChanges(searchInput)
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .flatMap(SearchQueryHandler(this))
                .subscribe(ObserverAdapter<Any>())

        // Switches the icon between search and clear as the text becomes empty or non-empty.
        searchInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                if (editable == null || editable.length == 0) {
                    hasText = false
                    searchIcon.setImageResource(R.drawable.search)
                    searchIcon.setDefaultColor(searchIconColor)
                } else {
                    hasText = true
                    searchIcon.setImageResource(R.drawable.icon_clear)
                    searchIcon.setDefaultColor(this@BoardCreator.clearIconColor)
                }
            }
        })

        val resources = activity.resources
        // This inset is subtracted from the display width here and later scales `titleOffset`.
        val maxSearchInputSize = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)
        // Width left for the title; the icon width is also taken off below when the icon is shown.
        var maxTitleInputWidth = DisplayUtil.getDisplayWidth() - maxSearchInputSize

        if (isIntl) {
            searchIcon.visibility = View.GONE
        } else {
            // Clearing the text sends an empty query through the debounced search stream, which
            // restores the default list.
            searchIcon.setOnClickListener({
                if (hasText) {
                    searchInput.setText(null as CharSequence?)
                } else {
                    searchInput.requestFocus()
                    DisplayUtil.showSoftKeyboard(activity, searchInput, InputMethodManager.SHOW_IMPLICIT)
                }
            })

            maxTitleInputWidth -= resources.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_search_icon_width)
        }

        // Make sure the search input text fits into the available space
        val origTextSize = searchInput.textSize
        // Shrinks the text size until the hint fits `maxTitleInputWidth`, but not below the
        // minimum dimension.
        TextUtil.adjustTextSize(searchInput, searchInput.hint.toString(), maxTitleInputWidth,
                resources.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_header_min_text_size),
                DisplayUtil.displayMetrics.density)
        // Ratio of fitted to original size, e.g. 30px after fitting from 40px gives 0.75, and with
        // an 80px inset `titleOffset` becomes 80 × 0.25 = 20px.
        titleScale = searchInput.textSize / origTextSize
        // Offset of the title after it has been scaled
        titleOffset = maxSearchInputSize * (1f - titleScale)

        // Sets the collapsed state: mask fully opaque, input, bottom line and icon invisible;
        // `scrollProgress` is still 0, so no keyboard hide occurs.
        updateTransition(0f)

        // Rebuild the list of boards when the favorites change
        FavoriteSections.eventBus.events()
                .bindTo(contentView)
                .applySchedulers()
                .doOnNext(Action1<FavoriteSections.FavoriteChange> { event ->
                    if (event is FavoriteSections.FavoriteChange.SectionsUpdated) {
                        // Rebuilding also clears the search text, so a favorites change ends any
                        // search in progress.
                        buildBoardList(event.sections)
                    }
                })
                .subscribe(ObserverAdapter<Any>())

        // While search results are shown, back clears the text and consumes the press; otherwise
        // the activity handles it.
        val listener = object : FlipboardActivity.OnBackPressedListener {
            override fun handleBackPressed(): Boolean {
                if (!this@BoardCreator.boardsUnchanged) {
                    searchInput.setText(null as CharSequence?)
                    return true
                }
                return false
            }
        }

        // Each attach registers the back listener and subscribes to recommendation and manager
        // events; detach unregisters only the back listener.
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                this@BoardCreator.activity.registerOnBackPressedListener(listener)

                // Reload the list of recommended boards when recommendations change
                FlipboardManager.instance.user.messageBus
                        .events(User.Message.RECOMMENDATIONS_CHANGED)
                        .bindTo(contentView)
                        .applySchedulers()
                        .doOnNext(Action1<Any> { this@BoardCreator.loadRecommendedBoards() })
                        .subscribe()

                // Reload the list of recommended boards on FlipboardManager events
                FlipboardManager.instance.eventBus.events()
                        .bindTo(contentView)
                        .applySchedulers()
                        .doOnNext(Action1<Any> { this@BoardCreator.loadRecommendedBoards() })
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                this@BoardCreator.activity.unregisterOnBackPressedListener(listener)
            }
        })
    }

    /**
     * Uses an identity comparison, so an equal list built separately, such as search results,
     * still counts as changed; the list is scrolled back to the top each time.
     */
    fun setBoards(boardsList: List<TopicInfo>) {
        boardsUnchanged = boardsList === this.boards
        this.boardsList.setBoards(boardsList)
        this.boardsList.smoothScrollToPosition(0)
    }

    /**
     * Mask alpha falls linearly to zero at 0.2, e.g. scroll 0.1 gives (0.2 − 0.1) / 0.2 = 0.5.
     */
    fun updateTransition(scroll: Float) {
        if (scroll <= maskAlphaThreshold) {
            maskView.alpha = (maskAlphaThreshold - scroll) / maskAlphaThreshold
            maskView.visibility = View.VISIBLE
        } else {
            maskView.visibility = View.INVISIBLE
        }

        // The input is shown only when the page is effectively fully open.
        if (scroll >= 0.999f) {
            searchInput.visibility = View.VISIBLE
        } else {
            searchInput.visibility = View.INVISIBLE
            // Compares against the previous value, so the keyboard is hidden only on leaving the
            // open state; this is why `scrollProgress` is updated after this check.
            if (this.scrollProgress >= 0.999f) {
                DisplayUtil.hideSoftKeyboard(activity)
            }
        }
        scrollProgress = scroll

        if (scroll >= bottomLineFadeStart) {
            // Fades from 0.75 to 1, e.g. scroll 0.875 gives (0.875 − 0.75) / 0.25 = 0.5.
            bottomLine.alpha = (scroll - bottomLineFadeStart) / (1f - bottomLineFadeStart)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }

        // A GONE icon (intl case) is skipped so this code never makes it visible.
        if (searchIcon.visibility != View.GONE) {
            if (scroll >= searchIconFadeStart) {
                val alphaProgress = (scroll - searchIconFadeStart) / (1f - searchIconFadeStart)
                val totalWidth = searchIcon.measuredWidth.toFloat()
                // Slides in from one icon width to its resting place while fading in, e.g. scroll
                // 0.95 gives progress 0.5, offset half the width, alpha 0.5.
                searchIcon.translationX = totalWidth + (0f - totalWidth) * alphaProgress
                searchIcon.alpha = alphaProgress
                searchIcon.visibility = View.VISIBLE
            } else {
                searchIcon.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Submits a usage event with the enter action and no further fields.
     */
    fun trackEnterUsage() {
        UsageTracker.create(UsageEvent.EventAction.enter)
                .submit()
    }

    /**
     * Shows the spinner and hides any failure view, fetches recommendations and then favorites,
     * stores the response and rebuilds the list; errors go to `LoadBoardsHandler`.
     */
    private fun loadRecommendedBoards() {
        loadingIndicator.visibility = View.VISIBLE
        if (loadingView != null) {
            loadingView!!.hide()
        }

        // Filled inside the inner map before `doOnNext` reads it, so the rebuild sees the
        // favorites fetched with this response.
        var favoriteSections = emptyList<Section>()
        FlipboardManager.instance.user.fetchRecommendedBoards()
                // Fetch the favorites as well so that boards already added can be left out
                .flatMap(Func1<RecommendedBoards, Observable<RecommendedBoards>> { recommendedBoardsResponse ->
                    FavoriteSections.favorites()
                            .map(Func1<List<Section>, RecommendedBoards> { sections ->
                                favoriteSections = sections
                                // Passes the response through unchanged; the favorites travel only
                                // through the captured local.
                                recommendedBoardsResponse
                            })
                })
                .applySchedulers()
                .doOnNext(Action1<RecommendedBoards> { response ->
                    recommendedBoards = response
                    buildBoardList(favoriteSections)
                })
                .doOnCompleted(Action0 {
                    loadingIndicator.visibility = View.GONE
                    if (loadingView != null) {
                        loadingView!!.hide()
                    }
                })
                .doOnError(LoadBoardsHandler(this))

                .subscribe(ObserverAdapter<Any>())
    }

    private fun buildBoardList(sections: List<Section>) {
        // Favorite titles used for exclusion; sections without a title are dropped.
        val existingBoards = sections.mapNotNull { it.title }

        // Create the list of boards
        val list = ArrayList<TopicInfo>()

        // Recommended
        if (!isIntl) {
            // Recommended boards get their header only when some remain after the favorites are
            // removed.
            recommendedBoards?.recommendedResults?.filter { !existingBoards.contains(it.title) }?.let {
                if (it.isNotEmpty()) {
                    list.add(BoardsRecyclerView.HeaderInfo(recommendationsHeaderTitle))
                    list.addAll(it)
                }
            }
        }

        // Editorial
        recommendedBoards?.editorialResults?.filter { !existingBoards.contains(it.title) }?.let {
            if (it.isNotEmpty()) {
                // The editorial header appears only below another section; with nothing before it,
                // for example in the intl case, editorial boards lead the list without a header.
                if (!list.isEmpty()) {
                    list.add(BoardsRecyclerView.HeaderInfo(defaultListHeaderTitle))
                }
                list.addAll(it)
            }
        }

        // Custom board
        val placeholder = if (FlipboardManager.instance.isTopicLocaleSupported) findMoreTitle else createCustomTitle
        // The custom entry always ends the list; its label depends on topic-locale support.
        list.add(BoardsRecyclerView.CustomBoardInfo(placeholder))

        this.boards = list
        // Clearing the text also runs an empty query through the debounced stream, which shows the
        // same default list again.
        searchInput.setText(null as CharSequence?)
        setBoards(this.boards)
    }

    /**
     * Maps each debounced text to a result stream: a blank trimmed query restores the default list
     * and emits nothing, otherwise sections are searched. Search errors become an empty stream, so
     * a failed query does not end the text subscription.
     */
    private class SearchQueryHandler(private val boardCreator: BoardCreator) : Func1<CharSequence, Observable<*>> {
        override fun call(text: CharSequence): Observable<*> {
            val query = text.toString().trim()
            return if (query.length > 0) {
                FlipboardManager.instance
                        .flapClient
                        .searchSections(query, "vertical")
                        .flatMap(SearchResultHandler(query))

                        .onErrorResumeNext(Observable.empty())
            } else {
                // Passing the stored instance makes `boardsUnchanged` true again.
                boardCreator.setBoards(boardCreator.boards)
                Observable.empty<Any>()
            }
        }

        /**
         * Handles the search results:
         * - Filters out sections that are already favorites
         * - Shows the results in the list
         */
        inner class SearchResultHandler internal constructor(private val query: String) : Func1<SectionSearchResponse, Observable<*>> {

            /**
             * Each result list ends with a custom entry holding the query, so even a search with
             * no topics shows one item; the related header appears only when topics remain after
             * removing favorites.
             */
            override fun call(sectionSearchResponse: SectionSearchResponse): Observable<*> {
                return FavoriteSections.favorites()
                        .map(Func1<List<Section>, List<TopicInfo>> { favorites ->
                            val favoriteTitles = favorites.mapNotNull { it.title }
                            val results = ArrayList<TopicInfo>()
                            val topics = sectionSearchResponse.topics.filter { !favoriteTitles.contains(it.title) }
                            if (topics.isNotEmpty()) {
                                results.add(BoardsRecyclerView.HeaderInfo(boardCreator.relatedHeaderTitle))
                                results.addAll(topics)
                            }
                            results.add(BoardsRecyclerView.CustomBoardInfo(query))
                            results
                        })
                        .applySchedulers()
                        .doOnNext(Action1<List<TopicInfo>> { results -> boardCreator.setBoards(results) })
            }
        }
    }

    /**
     * Hides the spinner, creates the failure view on first use with a retry that reloads, and
     * picks offline or error text from network availability.
     */
    private class LoadBoardsHandler(private val boardCreator: BoardCreator) : Action1<Throwable> {
        override fun call(error: Throwable?) {
            boardCreator.loadingIndicator.setVisibility(View.GONE)

            // Show the loading-failed view
            if (boardCreator.loadingView == null) {
                // A ViewStub can be inflated only once, which is why the holder is created only
                // when it is null.
                val inflatedView = boardCreator.loadingFailedViewStub.inflate()
                val onRetry: (View) -> Unit = { boardCreator.loadRecommendedBoards() }
                boardCreator.loadingView = LoadingFailedViewHolder(inflatedView, onRetry)
            }
            val loadingView = boardCreator.loadingView
            if (loadingView != null) {
                if (!FlipboardManager.instance.networkManager.isNetworkAvailable) {
                    loadingView.titleView.text = loadingView.offlineTitle
                    loadingView.subtitleView.text = loadingView.offlineSubtitle
                } else {
                    loadingView.titleView.text = loadingView.errorTitle
                    loadingView.subtitleView.text = loadingView.errorSubtitle
                }
                loadingView.actionButton.visibility = View.VISIBLE
            }
        }
    }
}
