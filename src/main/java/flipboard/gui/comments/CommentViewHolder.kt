/*
 * Binds one Commentary to a comment row in a RecyclerView: author avatar and name, linked body
 * text, relative timestamp, optional service icon, a reply/more action line, and up/down vote
 * toggles. `bind` stores the comment, parent, indent level and reply item in fields that the click
 * handlers set up in `init` read later, so `bind` must run before any tap reaches the row. Vote
 * taps update the toggles and the action text at once, then report the new vote through
 * CommentVoteListener. Reply taps go through CommentaryHandler, and `setRemoving` swaps the action
 * line for a progress row while a comment is being removed.
 */
package flipboard.gui.comments

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.section.SectionCoverHelper
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.ViewUtils
import flipboard.util.DateFormatter
import flipboard.util.ImageManager
import flipboard.util.SocialActions
import flipboard.util.TextUtil

class CommentViewHolder(
    val commentaryHandler: CommentaryHandler,
    private val onVoteListener: CommentVoteListener,
    itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val context: Context = itemView.context
    /**
     * Each view is looked up once, on first access; the `init` block touches the progress view,
     * name, avatar and both toggles, so those are resolved when the holder is built.
     */
    private val avatarImageView by lazy { itemView.findViewById(R.id.comment_avatar) as ImageView }
    private val usernameTextView by lazy { itemView.findViewById(R.id.comment_name) as TextView }
    private val commentBodyTextView by lazy { itemView.findViewById(R.id.comment_body) as TextView }
    private val commentActionsTextView by lazy { itemView.findViewById(R.id.comment_stats) as TextView }
    private val timestampTextView by lazy { itemView.findViewById(R.id.comment_timestamp) as TextView }
    private val commentResponseHeader by lazy { itemView.findViewById(R.id.comment_response_header) as FLTextView }
    private val upvoteToggle by lazy { itemView.findViewById(R.id.comment_upvote) as FLChameleonToggleButton }
    private val downvoteToggle by lazy { itemView.findViewById(R.id.comment_downvote) as FLChameleonToggleButton }
    private val serviceIconView by lazy { itemView.findViewById(R.id.comment_service_icon) as FLMediaView }
    private val commentActionsView by lazy { itemView.findViewById<View>(R.id.comment_actions_layout) }
    private val commentRemovingStatusView by lazy { itemView.findViewById<View>(R.id.comment_removing_status_layout) }
    private val commentRemovingProgressView by lazy { itemView.findViewById(R.id.comment_removing_progress) as FLBusyView }

    private val replyString: String by lazy { itemView.context.getString(R.string.reply_button) }
    private val separator: String by lazy { itemView.context.getString(R.string.list_tags_separator) }
    private val moreString: String by lazy { itemView.context.getString(R.string.more_button) }
    private val upvotedLabel: String by lazy { itemView.context.getString(R.string.upvoted_label) }
    private val downvotedLabel: String by lazy { itemView.context.getString(R.string.downvoted_label) }
    private val avatarSize: Int by lazy { itemView.resources.getDimensionPixelSize(R.dimen.content_drawer_notification_avatar) }
    private val baseLeftPadding: Int by lazy { itemView.resources.getDimensionPixelSize(R.dimen.comments_view_margin_large) }
    private val indentationPadding: Int by lazy { itemView.resources.getDimensionPixelSize(R.dimen.comments_view_margin_indent) }

    /**
     * Sets the start padding in `bind` and decides, in the reply handler, whether a reply targets
     * this comment or its parent.
     */
    var indentLevel = 0
    private var parentComment: Commentary? = null
    /**
     * Called by the "more" span; if it is null, tapping "more" does nothing.
     */
    var moreClickListener: (() -> Unit)? = null
    /**
     * Read by every click handler, so a tap before the first `bind` throws
     * UninitializedPropertyAccessException.
     */
    lateinit var comment: Commentary
    private lateinit var replyItem: FeedItem

    init {
        val indeterminateDrawable = commentRemovingProgressView.indeterminateDrawable
        indeterminateDrawable.setColorFilter(ColorUtil.colorFilter(itemView.context, R.color.brand_red))

        val clickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // If the comment has no author section link, tapping the name or avatar does
                // nothing.
                val authorTile = comment.findAuthorSectionLink()
                if (authorTile != null) {
                    SectionNavigator.ofLink(authorTile, null, null).launch(itemView.context, "social_card")
                }
            }
        }

        usernameTextView.setOnClickListener(clickListener)
        avatarImageView.setOnClickListener(clickListener)
        upvoteToggle.setOnClickListener {
            // The downvote is cleared first, so at most one toggle is checked after the tap.
            downvoteToggle.isChecked = false
            // A checked upvote is turned off and reported as NONE with "cancel_upvote"; an
            // unchecked one is turned on and reported as UP with "upvote".
            val deselectUpvote = upvoteToggle.isChecked
            upvoteToggle.isChecked = !deselectUpvote
            val commentVote = when (deselectUpvote) {
                true -> Commentary.CommentVote.NONE
                false -> Commentary.CommentVote.UP
            }
            // The label is rebuilt locally before the listener is told, so the row shows the new
            // vote without waiting for a rebind.
            commentActionsTextView.text = buildVoteText(commentVote)
            onVoteListener.onVote(comment, commentVote, if (deselectUpvote) "cancel_upvote" else "upvote")
        }
        downvoteToggle.setOnClickListener {
            // Mirrors the upvote handler: clears the upvote, flips this toggle, and reports DOWN
            // or NONE with "downvote" or "cancel_downvote".
            upvoteToggle.isChecked = false
            val deselectDownvote = downvoteToggle.isChecked
            downvoteToggle.isChecked = !deselectDownvote
            val commentVote = when (deselectDownvote) {
                true -> Commentary.CommentVote.NONE
                false -> Commentary.CommentVote.DOWN
            }
            commentActionsTextView.text = buildVoteText(commentVote)
            onVoteListener.onVote(comment, commentVote, if (deselectDownvote) "cancel_downvote" else "downvote")
        }
    }

    /**
     * While removing, author taps are disabled and the status row with the red busy indicator
     * replaces the action line; passing false restores both.
     */
    fun setRemoving(isRemoving: Boolean) {
        avatarImageView.isClickable = !isRemoving
        usernameTextView.isClickable = !isRemoving
        commentRemovingStatusView.visibility = if (isRemoving) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (isRemoving) View.GONE else View.VISIBLE
    }

    fun bind(
            comment: Commentary,
            replyItem: FeedItem,
            indentLevel: Int,
            parentComment: Commentary? = null) {
        // Every field is overwritten because the holder is recycled across comments, and the click
        // handlers read these values later.
        this.comment = comment
        this.parentComment = parentComment
        this.indentLevel = indentLevel
        this.replyItem = replyItem

        // Clears any removing state left over from the comment this recycled row showed before.
        setRemoving(false)
        usernameTextView.text = comment.authorDisplayName

        // Each level adds one indent step, so with a base of 16 px and an indent of 24 px, level 2
        // gives 16 + 2 × 24 = 64 px. Only the start padding changes.
        val padding = baseLeftPadding + indentLevel * indentationPadding
        itemView.setPaddingRelative(padding, itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)

        val placeholderDrawable = SectionCoverHelper.getAvatarDrawable(context, comment.authorDisplayName, avatarSize)
        // Clearing the image first keeps a recycled row from showing the previous comment's avatar
        // while the new one loads.
        avatarImageView.setImageDrawable(null)
        val authorImage = comment.authorImage
        // A missing or blank image URL shows only the generated placeholder; otherwise the URL is
        // loaded with a circle crop, and the placeholder is shown until it arrives.
        if (authorImage == null || authorImage.image.isNullOrBlank()) {
            avatarImageView.setImageDrawable(placeholderDrawable)
        } else {
            val requestBuilder = ImageManager.with(context).circleCrop().withUrl(authorImage.image)
            requestBuilder.placeholder3(placeholderDrawable).into(avatarImageView)
        }
        commentBodyTextView.text = TextUtil.buildLinkedText(comment.text, comment.sectionLinks, null, null,
                "sectionLink", -0x1000000, null)

        // Long press is enabled only when the comment can be deleted or a comment action is
        // available for it.
        itemView.isLongClickable = comment.canDelete || SocialActions.canShowCommentAction(comment)

        // `dateCreated` is in seconds; multiplying by the Long 1000L gives milliseconds without
        // Int overflow.
        timestampTextView.text = DateFormatter.getRelativeTime(context, comment.dateCreated * 1000L, true)

        // The icon is shown only for a non-null service other than the one excluded here, and only
        // if its configured icon URL is non-null; in every other case the icon view is GONE.
        val hasService = comment.service != null && "flipboard" != comment.service
        var hasIcon = false
        if (hasService) {
            val service = FlipboardManager.instance.getConfigService(comment.service!!)
            val iconUrl = service.icon
            if (iconUrl != null) {
                ImageManager.with(context).withUrl(iconUrl).into(serviceIconView)
                hasIcon = true
            }
        }
        serviceIconView.visibility = if (hasIcon) View.VISIBLE else View.GONE
        commentActionsTextView.text = buildActionsText()
        TextUtil.makeLinksClickable(commentActionsTextView)

        // Hidden comments dim the avatar, name, timestamp and body to 40% opacity; the action line
        // and toggles stay at full opacity.
        val isHidden = comment.hidden
        avatarImageView.alpha = if (isHidden) 0.4f else 1f
        timestampTextView.alpha = if (isHidden) 0.4f else 1f
        usernameTextView.alpha = if (isHidden) 0.4f else 1f
        commentBodyTextView.alpha = if (isHidden) 0.4f else 1f

        // The toggles mirror the stored vote, so NONE leaves both unchecked. The action text is
        // rebuilt to include any vote label.
        val hasVoted = comment.commentVoteState
        upvoteToggle.isChecked = hasVoted == Commentary.CommentVote.UP
        downvoteToggle.isChecked = hasVoted == Commentary.CommentVote.DOWN
        commentActionsTextView.text = buildVoteText(hasVoted)
        // Responses show the response header and no vote toggles. `buildActionsText` also leaves
        // out their reply link.
        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE
        upvoteToggle.visibility = if (comment.isResponse) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (comment.isResponse) View.GONE else View.VISIBLE
    }

    /**
     * Returns reply, separator, then more, or only "more" for a response. Each link is a gray,
     * non-underlined clickable span, built fresh on every call.
     */
    private fun buildActionsText(): SpannableStringBuilder {
        var actionsString = SpannableStringBuilder()
        if (!comment.isResponse) {
            actionsString = TextUtil.appendClickable(
                    actionsString,
                    replyString, object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val handler = commentaryHandler
                    // Clears the reply input's previous state before a new reply is started.
                    handler.socialCardInteractionHandler?.reset()

                    val levelOneParent = parentComment
                    // A reply to a level-one comment goes to its parent and pre-mentions this
                    // comment's author; at any other level, or with no parent, the reply targets
                    // this comment.
                    if (indentLevel == 1 && levelOneParent != null) {
                        handler.socialCardInteractionHandler?.addMention(comment.findAuthorSectionLink()?.userID, comment.authorDisplayName)
                        handler.startReply(replyItem, levelOneParent)
                    } else {
                        // start a reply for the focused comment
                        handler.startReply(replyItem, comment)
                    }
                    // Focus and the soft keyboard are requested only when the handler has an
                    // interaction handler.
                    val listener = handler.socialCardInteractionHandler
                    if (listener != null) {
                        listener.requestFocus()
                        DisplayUtil.showSoftKeyboard(itemView.context, listener, 1)
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = ViewUtils.getColor(context, R.color.gray_medium)
                }
            })
            actionsString.append(separator)
        }

        actionsString = TextUtil.appendClickable(
                actionsString,
                moreString, object : ClickableSpan() {
            override fun onClick(widget: View) {
                moreClickListener?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = ViewUtils.getColor(context, R.color.gray_medium)
            }
        })
        return actionsString
    }

    /**
     * Appends a separator and a bold vote label to the action text when there is a vote. UP gives
     * the upvoted label, any other non-NONE vote gives the downvoted label, and NONE returns the
     * action text alone.
     */
    private fun buildVoteText(vote: Commentary.CommentVote): SpannableStringBuilder {
        var string = buildActionsText()
        if (vote != Commentary.CommentVote.NONE) {
            string.append(separator)
            string = TextUtil.appendTypeface(string, when (vote) {
                Commentary.CommentVote.UP -> upvotedLabel
                else -> downvotedLabel
            }, FlipboardManager.instance.bold)
        }
        return string
    }

    /**
     * `action` is one of "upvote", "cancel_upvote", "downvote" or "cancel_downvote", as sent by
     * the toggle handlers in `init`.
     */
    interface CommentVoteListener {
        fun onVote(comment: Commentary, commentVote: Commentary.CommentVote, action: String)
    }

}
