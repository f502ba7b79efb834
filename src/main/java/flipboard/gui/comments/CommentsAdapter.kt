/*
 * Flattens a list of commentary threads into the rows of a comments list and binds each row to a
 * view holder chosen by its view type. The rows are an article header, comments with up to two
 * levels of replies, overflow rows, reply buttons and related magazines. buildItems rebuilds
 * displayItems from items together with the adapter's showThreads and expansion sets. Most actions
 * (opening all threads, loading more comments, blocking an author, removing a comment) change that
 * model or state, then call buildItems and notifyDataSetChanged. Revealing hidden comments instead
 * splices rows into displayItems in place. Companion functions build the per-comment options
 * dialog and run the remove and block requests.
 */
package flipboard.gui.comments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.CommentsView
import flipboard.gui.comments.holders.CommentViewHolder as CommentOverflowViewHolder
import flipboard.gui.comments.holders.OverflowViewHolder
import flipboard.gui.comments.holders.ReplyToThreadButtonViewHolder
import flipboard.gui.comments.holders.RelatedMagazinesViewHolder
import flipboard.gui.comments.holders.ThreadOverflowViewHolder
import flipboard.gui.dialog.DialogListener
import flipboard.gui.dialog.OptionsDialogFragment
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ContextUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.DefaultSubscriber
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.SocialActions
import flipboard.util.bindTo
import rx.Observable

/**
 * items holds one thread per entry, and the first entry is always treated as the article's own
 * thread. Adapter callbacks from the holders (vote, overflow taps, header open) all come back to
 * this one instance.
 */
class CommentsAdapter(private val commentsView: CommentsView,
    context: Context,
    private val section: Section,
    var feedItem: FeedItem,
    var items: List<CommentaryResult.Item>,
    private var commentaryHandler: CommentaryHandler,
    var sourceTag: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), CommentOverflowViewHolder.CommentActionListener,
                                                                                    OverflowViewHolder.OverflowListener,
                                                                                    ThreadOverflowViewHolder.ThreadOverflowListener,
                                                                                    HeaderViewHolder.HeaderListener,
                                                                                    CommentViewHolder.CommentVoteListener {
    private val inflater: LayoutInflater
    /**
     * One entry per adapter position. getItemCount, getItemViewType and onBindViewHolder all index
     * into it, so it must only change together with a matching notify call.
     */
    val displayItems: ArrayList<AdapterItem> = ArrayList()
    var headerHolder: HeaderViewHolder? = null
    /**
     * Once set to false, nothing in this class sets it back to true, so later rebuilds keep every
     * thread expanded.
     */
    private var showThreads = true
    private val flagInappropriateText: String
    private val removeCommentText: String
    private val blockUserText: String
    /**
     * Holds threads whose full comment list was requested. Membership hides the "more comments"
     * overflow row and lets that thread's hidden comments appear.
     */
    private val expandedItems = mutableSetOf<CommentaryResult.Item>()
    /**
     * Holds threads whose hidden comments were revealed. It is only consulted when the thread is
     * also in expandedItems.
     */
    private val expandedHiddenItems = mutableSetOf<CommentaryResult.Item>()
    /**
     * Maps each comment, including nested replies added by addComment, to its thread. Flagging
     * uses it to find the thread's feed item, and removal uses it to find the list to remove from.
     */
    private val commentToItemMap = mutableMapOf<Commentary, CommentaryResult.Item>()

    /**
     * This block must stay below the property declarations above: Kotlin runs initializers in
     * order, and buildItems uses the sets and map, which would not yet be created if this block
     * came first.
     */
    init {
        this.inflater = LayoutInflater.from(context)
        flagInappropriateText = context.resources.getString(R.string.flag_inappropriate)
        removeCommentText = context.resources.getString(R.string.action_sheet_remove_comment)
        blockUserText = context.resources.getString(R.string.block_user_with_name)
        buildItems()
    }

    /**
     * Rebuilds every row from scratch: first the header, then the first thread, then either a
     * thread overflow row or every other thread, then related magazines. Calling it twice gives
     * the same rows as long as the model and state sets are unchanged.
     */
    fun buildItems() {
        displayItems.clear()

        displayItems.add(ArticleHeaderItem(section, feedItem))

        // With no threads, the list is the header row alone.
        if (items.isEmpty()) {
            return
        }


        // Threads without a feed item borrow the article's, so each CommentItem built later has a
        // non-null feedItem, which onBindViewHolder relies on with !!.
        for (item in items) {
            if (item.item == null) {
                item.item = feedItem
            }
            for (commentary in item.commentary) {
                commentToItemMap[commentary] = item
            }
        }

        val item0 = items[0]
        val commentary0 = item0.commentary

        // If the first thread has commentary but none of it is a comment (for example only
        // shares), all threads are shown straight away instead of behind the thread overflow row.
        if (commentary0 != null) {
            val commentary0Comments = commentary0.filter { it.isComment() }
            if (commentary0Comments.isEmpty()) {
                showThreads = false
            }
        }

        // While showThreads is true, only thread 0 is laid out. Otherwise each later thread gets a
        // NoCommentsItem header row followed by its own rows.
        for ((index, item) in items.withIndex()) {
            if (index == 0) {
                addResultItem(item, true)
            } else if (!showThreads) {
                displayItems.add(NoCommentsItem(item))
                addResultItem(item, false)
            }
        }

        // Example: with 4 threads and showThreads true, one row reading 3 stands for the threads
        // not shown.
        if (showThreads && items.size > 1) {
            displayItems.add(ThreadOverflowItem(items.size - 1))
            UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                    .set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow")
                    .submit()
        }

        val relatedMagazines = buildRelatedMagazines()
        if (relatedMagazines.isNotEmpty()) {
            displayItems.add(RelatedMagazinesItem(relatedMagazines))
        }
    }

    /**
     * Appends one thread's rows in this order: an optional attribution comment, visible comments
     * with replies, a "more" overflow, hidden comments or their overflow, and a reply button.
     */
    private fun addResultItem(item: CommentaryResult.Item, isFirst: Boolean) {
        //for hidden comments testing
        if (FlipboardManager.instance.defaultPreferences.getBoolean("pref_key_hidden_comments_test", false)) {
            // When the test preference is on, commentary at even positions (0, 2, 4, …) is marked
            // hidden in the model itself, so the marks persist across rebuilds.
            var i = 0
            for (hiddenCommentary in item.commentary) {
                if (i % 2 == 0) {
                    hiddenCommentary.hidden = true
                }
                i++
            }
        }
        val originalItem = feedItem.findOriginal()

        // For an attribution tweet in the first thread, the original item's text is turned into a
        // synthetic response comment and shown above the real comments.
        if (isFirst && feedItem.isAttributionTweet && originalItem != feedItem && !feedItem.primaryItem.isRetweetText) {
            val commentary = Commentary()
            commentary.authorDisplayName = originalItem.authorDisplayName
            commentary.text = originalItem.plainText
            commentary.userid = originalItem.userid
            commentary.dateCreated = originalItem.dateCreated
            commentary.isResponse = true
            commentary.service = originalItem.service
            displayItems.add(AttributionCommentItem(commentary, feedItem))
        }

        // Only top-level entries are filtered for hidden and blocked authors. Replies reached
        // through addComment are added without this filter.
        val comments = item.commentary
                ?.filter { it.isComment() && !it.hidden && !FlipboardManager.instance.user.isBlocked(it.userid) }
                ?: emptyList<Commentary>()

        for (comment in comments) {
            addComment(comment, item, 0, comment)
        }

        // countComments counts every comment at any depth, including hidden and blocked ones.
        // Example: the server reports commentCount 12, and the thread has 5 comments with 3
        // replies, which makes 8. That leaves 4 for the overflow row.
        val commentCount = countComments(item)
        val overflowCount = item.commentCount - commentCount

        if ("flipboard" == feedItem.service && !expandedItems.contains(item) && overflowCount > 0) {
            displayItems.add(CommentOverflowItem(item, overflowCount))
        }

        val hiddenComments = item.commentary.filter { it.isComment() && it.hidden }
        // Hidden comments appear only after the thread was expanded. They show first as one
        // overflow row, then, after onOverflowClicked, as indent-0 rows.
        if (expandedItems.contains(item) && hiddenComments.isNotEmpty()) {
            if (!expandedHiddenItems.contains(item)) {
                displayItems.add(HiddenCommentOverflowItem(item, hiddenComments))
            } else {
                for (comment in hiddenComments) {
                    displayItems.add(CommentItem(comment, item.item, 0, comment))
                }
            }
        }

        item.item?.let {
            if (it.canReply) {
                // comments.size counts only visible top-level comments, not replies.
                displayItems.add(ReplyToThreadItem(it, comments.size, isFirst))
            }
        }
    }

    /**
     * Recurses through replies down to indent 2. Children of an indent-2 reply are not shown,
     * though countComments still counts them. At indent 1 the parent is the top-level comment; at
     * indent 2 each reply is its own parent. Example: A(0, parent A) → B(1, parent A) → C(2,
     * parent C), and C's replies are skipped.
     */
    private fun addComment(c: Commentary, item: CommentaryResult.Item, indent: Int, parentComment: Commentary) {
        displayItems.add(CommentItem(c, item.item, indent, parentComment))
        commentToItemMap[c] = item

        if (indent > 1) {
            return
        }
        c.referredByItems?.let {
            for (nested in it) {
                val nextIndent = indent + 1
                addComment(nested, item, nextIndent, if (nextIndent == 1) parentComment else nested)
            }
        }
    }

    private fun countComments(item: CommentaryResult.Item): Int {
        return item.commentary.filter { it.isComment() }.sumBy { countNestedComments(it) }
    }

    private fun countNestedComments(commentary: Commentary): Int {
        // Counts the comment itself plus all comment-type replies at every depth.
        return 1 + (commentary.referredByItems?.filter { it.isComment() }?.sumBy { countNestedComments(it) } ?: 0)
    }

    override fun getItemViewType(position: Int): Int {
        // The enum ordinal is the view type, so onCreateViewHolder can map it back with
        // ViewType.values()[viewType].
        return displayItems[position].viewType.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val typeEnum = ViewType.values()[viewType]
        return when (typeEnum) {
            // Both header types share one layout and holder, and COMMENT and QUOTE likewise share
            // the comment holder.
            ViewType.LOCAL_COMMENTARY_HEADER, ViewType.GLOBAL_COMMENTARY_HEADER -> {
                HeaderViewHolder(this, inflater.inflate(R.layout.commentary_viewholder_header, parent, false))
            }
            ViewType.COMMENT, ViewType.QUOTE -> {
                val commentViewHolder = CommentViewHolder(commentaryHandler, this, inflater.inflate(R.layout.commentary_viewholder_comment, parent, false))
                commentViewHolder
            }
            ViewType.COMMENT_OVERFLOW -> {
                CommentOverflowViewHolder(this, inflater.inflate(R.layout.commentary_viewholder_comment_overflow, parent, false))
            }
            ViewType.REPLY_TO_THREAD_BUTTON -> {
                ReplyToThreadButtonViewHolder(parent.context, inflater.inflate(R.layout.commentary_viewholder_reply_to_thread_button, parent, false))
            }
            ViewType.THREAD_OVERFLOW -> {
                ThreadOverflowViewHolder(this, inflater.inflate(R.layout.commentary_viewholder_thread_overflow, parent, false))
            }
            ViewType.HIDDEN_COMMENT_OVERFLOW -> {
                OverflowViewHolder(this, inflater.inflate(OverflowViewHolder.overflowTextRes, parent, false))
            }
            ViewType.RELATED_MAGAZINES -> {
                RelatedMagazinesViewHolder(inflater.inflate(R.layout.commentary_viewholder_related_magazines, parent, false))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = displayItems[position]
        // Each branch casts the holder to the class that onCreateViewHolder makes for that row's
        // view type. A row class whose viewType maps to a different holder would fail here with a
        // ClassCastException.
        when (item) {
            is ArticleHeaderItem -> {
                (holder as HeaderViewHolder).bind(item.section, item.feedItem)
            }
            is NoCommentsItem -> {
                (holder as HeaderViewHolder).bind(item.item)
            }
            is AttributionCommentItem -> {
                val h = holder as CommentViewHolder
                h.bind(item.commentary, item.feedItem, item.indent)
                // The listener is reassigned on every bind because holders are recycled across
                // rows.
                h.moreClickListener = { showCommentOptions(this, h) }
            }
            is ReplyToThreadItem -> {
                val b = holder as ReplyToThreadButtonViewHolder
                b.bind(item.feedItem, this.commentaryHandler, item.size, item.isFirst)
            }
            is ThreadOverflowItem -> {
                (holder as ThreadOverflowViewHolder).onCount(item.count)
            }
            is CommentItem -> {
                val h = holder as CommentViewHolder
                h.bind(item.commentary, item.feedItem!!, item.indent, item.parent)
                h.moreClickListener = { showCommentOptions(this, h) }
            }
            is CommentOverflowItem -> {
                val h = holder as CommentOverflowViewHolder
                h.item = item.item
                h.remainderDisplay.text = item.count.toString()
                // The click reuses this holder so onShowMoreClicked can show its progress bar and
                // read its thread.
                h.itemView.setOnClickListener { onShowMoreClicked(h) }
            }
            is HiddenCommentOverflowItem -> {
                val h = holder as OverflowViewHolder
                h.overflowCountTextView.text = item.comments.size.toString()
                h.itemView.setOnClickListener { onOverflowClicked(item) }
            }
            is RelatedMagazinesItem -> {
                (holder as RelatedMagazinesViewHolder).bind(item.magazines)
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions, so a row's id changes whenever rows are inserted or removed before
        // it.
        return position.toLong()
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // Position 0 is always the ArticleHeaderItem, which is bound through HeaderViewHolder. The
        // field therefore holds the header holder only while it is attached.
        if (holder.adapterPosition == 0) {
            headerHolder = holder as HeaderViewHolder
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = null
        }
    }

    override fun openItemInActivity(activity: FlipboardActivity) {
        SocialActions.openComments(feedItem, section, activity, "social_card", false)
    }

    override fun onVote(comment: Commentary, vote: Commentary.CommentVote, voteAction: String) {
        // The request and usage event go out first, then the vote is reflected on the local
        // comment. The row is not rebound here.
        SocialActions.voteOnComment(comment, vote)

        UsageTracker.createEvent(UsageEvent.EventCategory.social,
                UsageEvent.EventAction.vote_comment,
                section,
                feedItem,
                null)
                .set(UsageEvent.CommonEventData.method, voteAction)
                .submit()

        comment.setUserVoteState(vote)
    }

    override fun onThreadOverflowTapped() {
        // Setting this before buildItems makes the rebuild lay out every thread, each after its
        // own NoCommentsItem header.
        showThreads = false
        buildItems()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow")
                .submit()
    }

    /**
     * Fetches the full comment list for the thread behind this overflow row, replaces the thread's
     * commentary with it (minus blocked authors), and rebuilds.
     */
    override fun onShowMoreClicked(commentOverflowHolder: CommentOverflowViewHolder) {
        val commentItem = commentOverflowHolder.item
        commentItem?.let {
            val resultItem = it.item
            resultItem?.let {
                // The thread is marked expanded before the request, so any rebuild from here on
                // omits its overflow row, whether or not the fetch succeeds.
                expandedItems.add(commentItem)

                commentOverflowHolder.progressBar.visibility = View.VISIBLE

                val commentsCall: Observable<CommentaryResult> = FlipboardManager.instance.flapClient.client.getComments(it.id)
                commentsCall.subscribeOnIo().observeOnMain()
                        .subscribe(object : ErrorSubscriber<CommentaryResult>() {
                            override fun onCompleted() {
                                commentOverflowHolder.progressBar.visibility = View.GONE
                            }

                            override fun onNext(commentaryResult: CommentaryResult) {
                                val items = commentaryResult.items
                                // Only the first thread of the response is used. Its comments
                                // replace the old list in place, so the same CommentaryResult.Item
                                // object, already a key in expandedItems, stays valid.
                                val item = items[0]
                                val commentary = item.commentary
                                val filteredComments = commentary.filter { c -> !FlipboardManager.instance.user.isBlocked(c.userid) }
                                commentItem.commentary.clear()
                                commentItem.commentary.addAll(filteredComments)
                                expandedItems.add(commentItem)
                                buildItems()
                                notifyDataSetChanged()
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                commentOverflowHolder.progressBar.visibility = View.GONE
                            }
                        })
            }
        }
    }

    /**
     * Unlike the other actions, this updates rows incrementally. Example: an overflow row at
     * position 7 covering 3 hidden comments is removed, then rows 7–9 are inserted. Adding to
     * expandedHiddenItems first makes later rebuilds produce the same rows.
     */
    override fun onOverflowClicked(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        val resultItem = hiddenCommentOverflow.item
        expandedHiddenItems.add(resultItem)

        val currentPosition = displayItems.indexOf(hiddenCommentOverflow)
        displayItems.remove(hiddenCommentOverflow)
        notifyItemRemoved(currentPosition)

        val comments = hiddenCommentOverflow.comments
        // The rows match what addResultItem builds for an expanded hidden thread: indent 0, and
        // each comment is its own parent.
        displayItems.addAll(currentPosition, comments.map { CommentItem(it, resultItem.item, 0, it) })
        val numberShowed = comments.size
        notifyItemRangeInserted(currentPosition, numberShowed)

        UsageTracker.createEvent(UsageEvent.EventCategory.social,
                UsageEvent.EventAction.show_hidden_comment,
                section,
                feedItem,
                null)
                .set("number_items", numberShowed)
                .submit()
    }

    override fun getItemCount(): Int {
        return displayItems.size
    }

    /**
     * Only shares in the first thread produce magazines, one per share, built from its magazine
     * section link.
     */
    private fun buildRelatedMagazines(): List<Magazine> {
        if (items.isNotEmpty()) {
            val commentary = items[0].commentary
            return commentary.filter { it.isShare() }.map { Magazine(it.findMagazineSectionLink()) }.toList()
        }
        return emptyList()
    }

    companion object {
        /**
         * Builds the options list in a fixed order (remove, block, flag, copy) and records each
         * option's index, using -1 when it is absent. Example: with both permissions the list has
         * 4 entries, with remove at 0, block at 1, flag at 2 and copy at 3. With neither, copy
         * alone is at 0.
         */
        private fun showCommentOptions(commentsAdapter: CommentsAdapter, holder: CommentViewHolder): Boolean {
            var options = 1
            var showRemove = false
            var showBlock = false
            val currentUserCanDelete = holder.comment.canDelete
            if (currentUserCanDelete) {
                options++
                showRemove = true
            }
            val currentUserCanReport = SocialActions.canShowCommentAction(holder.comment)
            if (currentUserCanReport) {
                // Reporting permission adds two entries at once, block and flag.
                options += 2
                showBlock = true
            }
            val choices = arrayOfNulls<CharSequence>(options)
            var i = 0
            // position of each option in the dialog, -1 when it is not shown
            var removeIndex = -1
            var blockIndex = -1
            var flagIndex = -1
            if (showRemove) {
                removeIndex = i
                choices[i++] = commentsAdapter.removeCommentText
            }
            if (showBlock) {
                blockIndex = i
                choices[i++] = Format.format(commentsAdapter.blockUserText, holder.comment.authorDisplayName)
                flagIndex = i
                choices[i++] = commentsAdapter.flagInappropriateText
            }
            val copyIndex = i
            choices[i] = commentsAdapter.commentsView.resources.getString(R.string.copy_button)

            val activity = ContextUtil.findActivity(holder.itemView.context) as FlipboardActivity
            val dialog = OptionsDialogFragment()
            dialog.setItems(*choices)
            // The choice is matched against the recorded indices. An absent option keeps -1, which
            // never equals a selected position.
            dialog.setListener(DialogListener { choice ->
                when (choice) {
                    removeIndex -> removeComment(commentsAdapter, activity, holder)
                    blockIndex -> blockAuthor(commentsAdapter, holder.comment)
                    // The feed item comes from the comment's thread in commentToItemMap and is
                    // null when the comment is not in that map.
                    flagIndex -> SocialActions.flagComment(activity, commentsAdapter.section,
                            commentsAdapter.commentToItemMap[holder.comment]?.item, holder.comment, commentsAdapter.sourceTag)
                    copyIndex -> {
                        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("comment", holder.comment.text))
                    }
                }
            })
            dialog.show(activity, "comment_options")
            return options != 0
        }

        private fun blockAuthor(commentsAdapter: CommentsAdapter, commentary: Commentary) {
            // After the block succeeds the list is rebuilt, and addResultItem and
            // onShowMoreClicked re-apply the isBlocked filter as they lay out rows.
            val call = FlipboardManager.instance.flapClient.client.block(listOf(commentary.userid), "flipboard")
            call.subscribeOnIo().observeOnMain().bindTo(commentsAdapter.commentsView)
                    .subscribe(object : ErrorSubscriber<FlapObjectResult<*>>() {
                        override fun onNext(result: FlapObjectResult<*>) {
                            commentsAdapter.buildItems()
                            commentsAdapter.notifyDataSetChanged()
                        }
                    })
        }

        /**
         * Removes the comment from parent's replies, then searches every remaining reply's
         * subtree. Every copy at any depth below parent is therefore removed.
         */
        private fun removeReply(parent: Commentary, comment: Commentary) {
            parent.referredByItems?.let {
                it.remove(comment)
                for (nested in it) {
                    removeReply(nested, comment)
                }
            }
        }

        private fun removeComment(commentsAdapter: CommentsAdapter,
                                  activity: FlipboardActivity, holder: CommentViewHolder) {
            val socialItem = commentsAdapter.feedItem
            // The holder is put into a removing state before the request, and doOnError restores
            // it when the request fails. On success, the rebuild rebinds the rows.
            holder.setRemoving(true)

            val call = FlipboardManager.instance.flapClient.client
                    .removeComment(socialItem.socialId, holder.comment.id)
            call.subscribeOnIo().observeOnMain().bindTo(commentsAdapter.commentsView)
                    .doOnError { holder.setRemoving(false) }
                    .doOnNext {
                        // Removes the comment from the thread recorded for it in commentToItemMap,
                        // or from the replies it sits under, then rebuilds from the updated model.
                        commentsAdapter.commentToItemMap[holder.comment]?.commentary?.remove(holder.comment)
                        // This runs after the top-level removal above, so a comment that was
                        // itself a reply is also removed from every top-level comment's reply
                        // tree.
                        commentsAdapter.commentToItemMap[holder.comment]?.commentary?.forEach { removeReply(it, holder.comment) }
                        // The rebuild reads the updated model, so the removed comment and any rows
                        // nested under it disappear.
                        commentsAdapter.buildItems()
                        commentsAdapter.notifyDataSetChanged()
                    }
                    .subscribe(DefaultSubscriber<FlapObjectResult<Map<String, Any>>>())
        }
    }
}
