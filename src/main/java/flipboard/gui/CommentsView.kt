/*
 * Shows the commentary for one feed item and its cross posts in a RecyclerView, with a busy
 * indicator while loading. Callers set section, item and commentaryHandler, then call show, which
 * installs an adapter and requests commentary for every collected activity id through
 * FlipboardManager's flapClient. The results refill the adapter on the main thread. When the item
 * reports changed commentary, onCommentaryChanged sorts the comments by date and, once after a
 * show that asked for it, scrolls to the reply target or to the current user's latest comment.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.util.ArrayMap
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.res.AppResources
import flipboard.gui.comments.CommentaryHandler
import flipboard.gui.comments.CommentsAdapter
import flipboard.gui.comments.CommentItem
import flipboard.model.CommentaryResult
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.CommentaryCollector
import flipboard.service.CommentaryFlattener
import flipboard.service.FlipboardManager
import flipboard.service.NonNullCommentary
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.bindTo
import rx.Observable

class CommentsView : LinearLayout, FeedItem.CommentaryChangedObserver {
    val commentaryRecyclerView by findView<RecyclerView>(AppResources.IdRes.comments_list)
    val loadingIndicator by findView<FLBusyView>(AppResources.IdRes.comments_progress)
    val preview by findView<SocialItemPreview>(AppResources.IdRes.comments_preview)

    /**
     * Must be assigned, together with section and item, before show is called, since the adapter
     * is built from all three and reading an unassigned lateinit throws.
     */
    lateinit var commentaryHandler: CommentaryHandler

    private var commentAdapter: CommentsAdapter? = null

    /**
     * Set by show and consumed once by onCommentaryChanged, which clears it after scrolling.
     */
    private var scrollToTopPending = false

    @JvmField internal var configService: ConfigService? = null

    lateinit var section: Section

    lateinit var item: FeedItem

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        commentaryRecyclerView.layoutManager = layoutManager
    }

    /**
     * Initialized during construction, so it exists by the time onFinishInflate hands it to the
     * list; in layout-editor previews isInEditMode is true and FlipboardManager is not consulted.
     */
    private val layoutManager: LinearLayoutManager =
        if (!isInEditMode && FlipboardManager.instance.isTablet) {
            FixedLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        } else {
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

    fun setPreviewClickListener(listener: View.OnClickListener) = preview.setOnClickListener(listener)

    fun show(scrollToTopPending: Boolean, sourceTag: String?) {
        // Installs an empty adapter only on the first show so the list has one while loading;
        // later calls keep the existing adapter and only reload.
        if (commentaryRecyclerView.adapter == null) {
            commentAdapter = CommentsAdapter(this, context, section, item, listOf(), commentaryHandler, sourceTag)
            commentaryRecyclerView.adapter = commentAdapter
        }
        this.scrollToTopPending = scrollToTopPending
        loadComments(sourceTag)
    }

    fun loadComments(sourceTag: String?) {
        val flapClient = FlipboardManager.instance.flapClient
        val items = arrayOf(item)
        val itemsByActivityId = ArrayMap<String, FeedItem>()
        val activityIds = ArrayList<String>()
        // collect the activity ids of the item and of its cross posts
        for (feedItem in items) {
            // A repeated activity id keeps the last item in the map but is added to activityIds
            // once per occurrence.
            feedItem.itemActivityId?.let {
                itemsByActivityId[it] = feedItem
                activityIds.add(it)
            }
            feedItem.crossPosts?.forEach { crossPost ->
                crossPost.itemActivityId?.let {
                    itemsByActivityId[it] = crossPost
                    activityIds.add(it)
                }
            }
        }
        // The ids pass through CommentaryFlattener, NonNullCommentary and CommentaryCollector,
        // which is given the id map, and are gathered into one list for the observer; the busy
        // indicator appears when the subscription starts.
        flapClient.client2
                .commentary(activityIds, true)
                .observeOnMain()
                .flatMap(CommentaryFlattener)
                .map(NonNullCommentary)
                .doOnNext(CommentaryCollector(itemsByActivityId))
                .toList()
                .observeOnMain()
                .filter(HasCommentaryFilter)
                .subscribeOnIo()
                .doOnSubscribe { loadingIndicator.visibility = View.VISIBLE }
                .bindTo(this)
                .subscribe(object : ObserverAdapter<List<CommentaryResult.Item>>() {
                    override fun onNext(feedItems: List<CommentaryResult.Item>) {
                        loadingIndicator.visibility = View.GONE
                        val commentAdapter = commentAdapter
                        // With no adapter yet, a new one is built around the results; otherwise
                        // the existing one gets the new item, list and tag and rebuilds its rows
                        // before being notified.
                        if (commentAdapter == null) {
                            this@CommentsView.commentAdapter = CommentsAdapter(
                                this@CommentsView,
                                context,
                                section,
                                item,
                                feedItems,
                                commentaryHandler,
                                sourceTag
                            )
                        } else {
                            commentAdapter.feedItem = item
                            commentAdapter.items = feedItems
                            commentAdapter.sourceTag = sourceTag
                            commentAdapter.buildItems()
                            commentAdapter.notifyDataSetChanged()
                        }

                        // Reassigned in both branches so that a newly built adapter is attached to
                        // the list.
                        commentaryRecyclerView.adapter = this@CommentsView.commentAdapter
                    }

                    // Only hides the indicator; the list keeps whatever it showed before.
                    override fun onError(e: Throwable) {
                        loadingIndicator.visibility = View.GONE
                    }
                })
    }

    override fun onCommentaryChanged(item: FeedItem) {
        val commentAdapter = commentAdapter ?: return

        val items = ArrayList<FeedItem>()
        items.add(item)
        item.crossPosts?.let { items.addAll(it) }
        // The cut-off is the feed item's creation date only when its caption is shown and its
        // plain text is non-empty; a hidden caption, null text or empty text all give 0. Example:
        // caption shown, text "hi", dateCreated 5000 gives 5000 for CommentDateFilter.
        val timeCutOff: Long = if (!commentAdapter.feedItem.hideCaptionInAttribution) {
            commentAdapter.feedItem.plainText?.let {
                if (it.isEmpty()) 0L else commentAdapter.feedItem.dateCreated
            } ?: 0L
        } else {
            0L
        }

        Observable.from(items)
                .observeOnMain()
                .map(CommentItemMapper)
                .flatMap(CommentDateFilter(timeCutOff))
                .toSortedList { lhs, rhs ->
                    val difference = lhs.dateCreated - rhs.dateCreated
                    // Compares by the sign of the Long difference rather than converting it to
                    // Int, so large date gaps cannot overflow. Example: lhs 200, rhs 100 gives x =
                    // 1; with newestCommentsFirst the sign is -1, the result is -1, and the newer
                    // comment sorts first.
                    val sign = (if (configService?.newestCommentsFirst == true) -1 else 1)
                    val x = if (difference > 0) 1 else if (difference == 0L) 0 else -1
                    (x * sign)
                }
                .subscribeOnIo()
                .doOnNext {
                    // Positions come from the adapter's current displayItems, not from the sorted
                    // list this step receives.
                    if (scrollToTopPending) {
                        val index: Int
                        // if we're replying to a comment, find its position and scroll to it
                        if (commentaryHandler.commentaryForReply != null) {
                            index = commentAdapter.displayItems
                                    .indexOfLast { it is CommentItem && it.feedItem == commentaryHandler.commentaryForReply }
                        } else {
                            // if we're adding a new comment, find current user comment position and scroll to it
                            val account = FlipboardManager.instance
                                    .user.getAccount("flipboard")
                            val i = if (account == null) -1 else {
                                commentAdapter.displayItems
                                        .indexOfLast { it is CommentItem && it.commentary.authorDisplayName == account.screenName }
                            }
                            // A missing account or no matching comment gives -1, which is raised
                            // to 0, and the target is one row past the match. Example: last match
                            // at 4 scrolls to 5, no match scrolls to 1.
                            index = (i.coerceAtLeast(0)) + 1
                        }
                        commentaryRecyclerView.scrollToPosition(index)
                        scrollToTopPending = false
                    }
                }
                .doOnTerminate { loadingIndicator.visibility = View.GONE }
                .bindTo(this)
                .subscribe(ObserverAdapter<List<Commentary>>())

        // Called right after subscribing, without waiting for the sorted list.
        commentAdapter.headerHolder?.refresh()
    }

    override fun onDetachedFromWindow() {
        // Stops commentary change callbacks for the item, so item must already have been assigned.
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Held in the companion, so one entry is shared by every CommentsView and outlives any
         * single view.
         */
        @JvmStatic
        var commentCache: SocialCardEntry? = null
    }

    /**
     * Holds a feed item, a comment text and an optional related item, all fixed at construction.
     */
    class SocialCardEntry(@JvmField val socialCardItem: FeedItem, @JvmField val comment: CharSequence, @JvmField val relatedItem: FeedItem?)
}
