/*
 * Renders the action row under a feed item and keeps it in step with that item's social state.
 * bind takes a section and an item and does most of the work: it chooses which buttons show and
 * fills the attribution block from the referring authors, or for a status from the status or its
 * original. It also sets the caption and installs click handlers that read the current item and
 * section fields when clicked. When the item carries commentary and the view is attached to a
 * window, the primary item is observed for the social text and the like target is observed for the
 * buttons. Observers are added in bind or onAttachedToWindow, removed at the next bind or in
 * onDetachedFromWindow, and their updates are posted to the main thread. setInverted and onMeasure
 * adjust colors and caption visibility separately from binding.
 */
package flipboard.gui.section

import android.content.Context
import android.text.SpannedString
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.gui.findView
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils
import flipboard.util.ContextUtil
import flipboard.util.ShareHelper
import flipboard.util.SocialActions
import flipboard.util.TextUtil

/**
 * Action bar below an item.
 * <p/>
 * Contains flip, like and more buttons, the social text, the attribution and the caption.
 */
public class ItemActionBar : LinearLayout, FeedItem.CommentaryChangedObserver {
    /**
     * Set by bind and read again when the like or more button is clicked, so a later bind changes
     * what an existing listener acts on.
     */
    public var section: Section? = null

    public var item: FeedItem? = null

    /**
     * Current color scheme; bind also passes it into caption formatting, so the order of
     * setInverted and bind affects caption styling.
     */
    private var isInverted: Boolean = false
    /**
     * Looked up in bind from the item's social service name; while it is null, updateActionButtons
     * does nothing.
     */
    private var configService: ConfigService? = null
    /**
     * True when the bound primary item has a social id or its service is "flipboard"; it gates
     * both registering and removing observers, so the value that held at registration must still
     * hold when they are removed.
     */
    private var mHasCommentary: Boolean = false
    /**
     * Written only by setShowCommentBoxDecoration; bind, setCaptionText and onMeasure change the
     * decoration's visibility without updating it.
     */
    private var mShowCommentBoxDecoration: Boolean = false


    /**
     * Resolved by id through findView against the layout that every constructor inflates, so these
     * are valid only after inflation.
     */
    private val flipButton: FLChameleonImageView by findView(this, R.id.item_action_bar_flip_button)
    private val likeButton: FLChameleonImageView by findView(this, R.id.item_action_bar_like_button)
    private val moreButton: FLChameleonImageView by findView(this, R.id.item_action_bar_more_button)
    private val socialTextView: FLTextView by findView(this, R.id.item_action_bar_social_text)
    public val attribution: ItemActionBarAttribution by findView(this, R.id.item_action_bar_attribution)
    private val captionView: FLTextView by findView(this, R.id.item_action_bar_caption)
    public val commentBoxDecorationView: CommentBoxDecorationView by findView(this, R.id.item_action_bar_comment_box)

    /**
     * A separate observer for the like target, so its changes refresh the buttons rather than the
     * social text.
     */
    private val commentaryObserver = LikeObserver(this)

    /**
     * All three constructors inflate the same layout, force vertical orientation and set the same
     * selector background.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.item_action_bar, this)
        setOrientation(LinearLayout.VERTICAL)
        setBackgroundResource(R.drawable.rich_item_grey_selector)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.item_action_bar, this)
        setOrientation(LinearLayout.VERTICAL)
        setBackgroundResource(R.drawable.rich_item_grey_selector)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(getContext()).inflate(R.layout.item_action_bar, this)
        setOrientation(LinearLayout.VERTICAL)
        setBackgroundResource(R.drawable.rich_item_grey_selector)
    }


    /**
     * Only index 0 maps to a button; any other index gives null. Only GONE counts as hidden, so an
     * INVISIBLE flip button is still returned.
     */
    public fun getFlipButtonIfShown(index: Int): View? {
        when (index) {
            0 ->
                return if (flipButton.getVisibility() != View.GONE) flipButton else null
        }
        return null
    }

    /**
     * Calls with an unchanged value do nothing; on a change the buttons are reinitialized and
     * white text is used when inverted, black otherwise.
     */
    public fun setInverted(inverted: Boolean) {
        if (inverted != isInverted) {
            isInverted = inverted
            updateActionButtons()
            val color = ViewUtils.getColor(getContext(), if (inverted) R.color.white else R.color.black)
            socialTextView.setTextColor(color)
            attribution.inverted = isInverted
            captionView.setTextColor(color)
            captionView.setLinkHighlight(inverted)
            commentBoxDecorationView.setInverted(inverted)
        }
    }

    public fun bind(section: Section, item: FeedItem) {
        // A non-null window token means attached. When detached, observers are left alone here
        // because onAttachedToWindow registers them later.
        val attached = getWindowToken() != null
        // Unregisters from the previous item before it is replaced, using the flag value that
        // matched that item's registration.
        if (attached && mHasCommentary) {
            this.item?.primaryItem?.removeObserver(this)
            this.item?.itemForFlipboardLike?.removeObserver(commentaryObserver)
        }
        this.item = item
        this.section = section
        // An item with no social service name falls back to the "flipboard" config.
        configService = FlipboardManager.requireInstance().getConfigService(item.socialServiceName() ?: "flipboard")
        flipButton.setTag(item)

        fun setButtonVisibility(button: View, visible: Boolean) {
            button.setVisibility(if (visible) View.VISIBLE else View.GONE)
        }

        val likeForAction: FeedItem? = item.itemForFlipboardLike
        // The like button needs a like target, and the flip button needs a shareable link;
        // updateActionButtons must follow the configService assignment above.
        setButtonVisibility(likeButton, likeForAction != null)
        setButtonVisibility(flipButton, item.getCanShareLink())
        updateActionButtons()
        val service = item.primaryItem.getService()
        // For example, a primary item with a null social id but service "flipboard" still counts
        // as having commentary.
        mHasCommentary = (item.primaryItem.socialId != null || service != null && service == "flipboard")
        if (mHasCommentary) {
            updateCommentaryText(item.primaryItem)
            if (attached) {
                item.primaryItem.addObserver(this)
                item.itemForFlipboardLike?.addObserver(commentaryObserver)
            }
        }
        // INVISIBLE rather than GONE keeps the social text's space in the row when replies are not
        // allowed.
        if (item.getCanReply()) {
            socialTextView.setVisibility(View.VISIBLE)
            socialTextView.setOnClickListener(object : View.OnClickListener {
                public override fun onClick(v: View) {
                    // The last argument is true when the social text shows the caption
                    // placeholder, meaning no comment or like text was built. The context must be
                    // a FlipboardActivity, or the cast throws.
                    SocialActions.openComments(item, section, getContext() as FlipboardActivity, "layout_item", socialTextView.getText() == getContext().getString(R.string.write_a_caption_placeholder))
                }
            })
        } else {
            socialTextView.setVisibility(View.INVISIBLE)
            socialTextView.setOnClickListener(null)
        }
        if (item.hasItemActionBarAttribution()) {
            attribution.setVisibility(View.VISIBLE)
            attribution.item = item
            attribution.section = section
            val attributionItems = item.getReferredByItems()
            val author = attributionItems?.firstOrNull()
            var attributionAuthors: List<FeedItem>
            // Attribution is hidden when there are no referring items at all.
            if (attributionItems == null || author == null) {
                attribution.setVisibility(View.GONE)
            } else {
                val sectionLink = author.authorSectionLink
                var authorDescription: String? = null
                if (sectionLink != null) {
                    authorDescription = sectionLink.shortSummary
                }
                // When the first author has neither plain text nor a section summary, referring
                // items of its type are reduced to one per author username, keeping the first
                // occurrence: types [A by u1, B by u3, A by u2, A by u1] give [u1, u2]. Otherwise
                // only the first author is used.
                if (TextUtils.isEmpty(author.plainText) && TextUtils.isEmpty(authorDescription)) {
                    val itemsOfSameType = attributionItems.filter {
                        it.getType() == author.getType()
                    }
                    val seenUsernames = HashSet<String?>()
                    val uniqueAttributionAuthors = ArrayList<FeedItem>()
                    for (itemOfSameType in itemsOfSameType) {
                        // HashSet.add returns false for a repeat, so a second item with a null
                        // username is also dropped.
                        if (seenUsernames.add(itemOfSameType.getAuthorUsername())) {
                            uniqueAttributionAuthors.add(itemOfSameType)
                        }
                    }
                    attributionAuthors = uniqueAttributionAuthors
                } else {
                    attributionAuthors = listOf(author)
                }
                attribution.titleView.setText(attribution.buildAttributionText(attributionAuthors))
                TextUtil.updateDirection(attribution.titleView as TextView)
                val attributionSubtitELText = attribution.buildSubtitleText(attributionAuthors)
                // Text direction is updated only for styled subtitles, after the text is set.
                attribution.subtitleView.setText(attributionSubtitELText)
                if (attributionSubtitELText is SpannedString) {
                    TextUtil.updateDirection(attribution.subtitleView as TextView)
                }
                attribution.avatarView.facePileList = ItemActionBarAttribution.getFacePileAuthors(attributionAuthors)
                attribution.avatarView.setOnClickListener(ItemActionBarAttributionClickListener(attribution, attributionAuthors))
                // The badge always comes from the first referring item, even when several authors
                // are listed.
                attribution.setBadge(author)
            }
        } else if (item.isStatus()) {
            attribution.setVisibility(View.VISIBLE)
            attribution.item = item
            attribution.section = section
            // A status that adds attribution is attributed to its original item
            val statusItem: FeedItem
            // The != comparison uses equals, so an original that is equal to the item keeps the
            // status itself as the author.
            if (item.isStatus() && item.primaryItem.isAttributionAdd() && item.findOriginal() != item) {
                statusItem = item.findOriginal()
            } else {
                statusItem = item
            }
            val statusAuthors = listOf(statusItem)
            attribution.titleView.setText(attribution.buildAttributionText(statusAuthors))
            attribution.subtitleView.setText(attribution.buildSubtitleText(statusAuthors))
            attribution.avatarView.facePileList = ItemActionBarAttribution.getFacePileAuthors(statusAuthors as List<FeedItem>)
            attribution.setBadge(statusAuthors.first())
        } else {
            attribution.setVisibility(View.GONE)
        }

        // Initialize caption
        val caption: String? = item.captionText
        // A null caption clears the text and hides the decoration; an empty but non-null caption
        // still makes the decoration visible until onMeasure recomputes it.
        if (caption != null) {
            captionView.setText(TextUtil.format(caption, null, null, null, "layout", isInverted, FlipboardManager.requireInstance().normalSerif))
        } else {
            captionView.setText("")
        }
        commentBoxDecorationView.setVisibility(if (caption != null) View.VISIBLE else View.GONE)

        // This listener reads the item and section fields at click time rather than capturing
        // bind's arguments. A missing like target makes the click do nothing.
        likeButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                val activity = getContext() as FlipboardActivity
                val likeItem = this@ItemActionBar.item
                val likeSection = this@ItemActionBar.section
                val itemForLike: FeedItem? = likeItem?.itemForFlipboardLike
                if (likeItem != null && likeSection != null && itemForLike != null) {
                    SocialActions.toggleFlipboardLike(activity, likeSection, likeItem, itemForLike, "layout")
                }
            }
        })

        // Like the like button, this listener follows the latest bind and ignores clicks until
        // both an item and a section are set.
        moreButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                val moreSection = this@ItemActionBar.section
                val moreItem = this@ItemActionBar.item
                if (moreSection != null && moreItem != null) {
                    SectionItemMenus.showItemOverflowMenuSimple(ContextUtil.getActivity(this@ItemActionBar), moreButton, moreItem, moreSection)
                }
            }
        })
    }

    /**
     * Visibility set here is provisional; the next onMeasure recomputes caption and decoration
     * visibility from the offered height and the text length.
     */
    public fun setCaptionText(value: String) {
        captionView.setText(value)
        commentBoxDecorationView.setVisibility(if (captionView.getText() != null) View.VISIBLE else View.GONE)
    }

    /**
     * The caption and its decoration show only when the offered height is over 400dp and the
     * caption has text. At a density of 2.0 the threshold is 800px, so 900px shows the caption and
     * 700px hides it. An UNSPECIFIED spec, which usually reports size 0, hides it. Visibility is
     * set before super.onMeasure so hidden children take no space in this pass.
     */
    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val displayMetrics = getResources().getDisplayMetrics()
        val thresholdDip = 400
        val thresholdPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thresholdDip.toFloat(), displayMetrics)
        var showCaption = heightSize.toFloat() > thresholdPx
        showCaption = showCaption && (captionView.getText().length > 0)
        captionView.setVisibility(if (showCaption) View.VISIBLE else View.GONE)
        commentBoxDecorationView.setVisibility(if (showCaption) View.VISIBLE else View.GONE)
        super<LinearLayout>.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    public fun getShowCommentBoxDecoration(): Boolean {
        return mShowCommentBoxDecoration
    }

    public fun setShowCommentBoxDecoration(showCommentBoxDecoration: Boolean) {
        mShowCommentBoxDecoration = showCommentBoxDecoration
        commentBoxDecorationView.setVisibility(if (showCommentBoxDecoration) View.VISIBLE else View.GONE)
    }

    /**
     * Registers the observers and refreshes the social text, because counts may have changed while
     * the view was detached.
     */
    protected override fun onAttachedToWindow() {
        super<LinearLayout>.onAttachedToWindow()
        if (mHasCommentary) {
            val itemValue = item
            if (itemValue != null) {
                itemValue.primaryItem.addObserver(this)
                updateCommentaryText(itemValue.primaryItem)
            }
            val forLike: FeedItem? = itemValue?.itemForFlipboardLike
            forLike?.addObserver(commentaryObserver)
        }
    }

    /**
     * Mirrors onAttachedToWindow so the items do not keep notifying a detached view.
     */
    protected override fun onDetachedFromWindow() {
        super<LinearLayout>.onDetachedFromWindow()
        if (mHasCommentary) {
            item?.primaryItem?.removeObserver(this)
            val forLike: FeedItem? = item?.itemForFlipboardLike
            forLike?.removeObserver(commentaryObserver)
        }
    }

    /**
     * Notifications may come from any thread, so the text update is posted to the main thread.
     */
    public override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.requireInstance().runOnMain {
            updateCommentaryText(item)
        }
    }

    /**
     * Builds the comment phrase and the like phrase from their counts. Null or empty phrases are
     * dropped before joining with the separator, so when only the like phrase exists it appears
     * alone with no separator. If nothing remains, the placeholder is shown.
     */
    private fun updateCommentaryText(item: FeedItem) {
        val primaryCommentary: CommentaryResult.Item = item.commentary
        val activitySuffixList =
                listOf(SectionCoverHelper.getPluralText(getResources(), primaryCommentary.getCountForType("comments"),
                        R.string.comment_single_inline_format, R.string.comments_multiple_inline_format), SectionCoverHelper.getPluralText(getResources(), primaryCommentary.getCountForType("likes"),
                R.string.liked_this_inline_n_person_format, R.string.liked_this_inline_n_people_format))
                .filter { socialText -> socialText?.isNotEmpty() ?: false }
        val fullSocialText = activitySuffixList.joinToString(
                separator = getContext().getResources().getString(R.string.attribution_inline_activity_separator)
        )

        // Twitter items get a reply prompt with the capitalized service name; other items get the
        // write-a-caption placeholder, which the social text click handler compares against.
        val placeholder: String? = if ("twitter" == item.socialServiceName())
            Format.format(getContext().getString(R.string.reply_on_service_title), item.socialServiceName()?.capitalize()) else getContext().getString(R.string.write_a_caption_placeholder)
        socialTextView.setText(if (fullSocialText.isNotBlank()) fullSocialText else placeholder)
    }

    /**
     * The like button is styled from the like target's isLiked only when a target exists; flip and
     * more are always styled as not liked.
     */
    private fun updateActionButtons() {
        if (configService != null) {
            val reposter = item?.itemForFlipboardLike

            if (reposter != null) {
                ShareHelper.initChameleonButton(likeButton, isInverted,
                        reposter.isLiked)
            }
            ShareHelper.initChameleonButton(flipButton, isInverted, false)
            ShareHelper.initChameleonButton(moreButton, isInverted, false)
        }
    }

    /**
     * Refreshes the action buttons when the commentary of the liked item changes.
     */
    private class LikeObserver(private val actionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
        /**
         * Posts to the main thread because the notifying thread is not known here.
         */
        override fun onCommentaryChanged(item: FeedItem) {
            FlipboardManager.requireInstance().runOnMain {
                actionBar.updateActionButtons()
            }
        }
    }
}
