/*
 * Adds client-side behaviour to a feed item from the server: it checks `type` against the
 * constants at the bottom, chooses images and ad sizes, looks up section links by type, and
 * decides attribution by walking `referredByItems`, `original` and `originalFlip`. Social state
 * lives in the lazily created `commentary`. `isLiked`, `setShared`, `setActivity` and
 * `setNewCommentary` change it, mostly inside `FlipboardManager.instance.runOnMain`, and then
 * notify observers that are held only as weak references. Runtime-only fields such as `adHolder`,
 * the native ad objects and `parentGroup` are marked `@Transient`, so JVM serialization skips
 * them.
 */
package flipboard.model

import android.text.TextUtils
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import flipboard.activities.PreferencesFragment
import flipboard.social.CommentaryActions
import flipboard.model.utils.ConversionHelper
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.PreloadStats
import flipboard.service.User
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.LazyProperty
import flipboard.toolbox.ViewUtils
import java.lang.ref.WeakReference
import kotlin.math.abs

class FeedItem : ItemFromServer {

    constructor() : super()

    /**
     * Builds an author-style item from a section link: it copies the service, user and title
     * fields and wraps the link's image URL as the author image, leaving the other Image fields
     * null.
     */
    constructor(link: FeedSectionLink) : super() {
        service = link.service
        authorUsername = link.username
        userid = link.userID
        authorDisplayName = link.title
        sourceURL = link.sourceURL
        authorImage = Image(link.imageURL, null, null, null, null, null)
    }

    /**
     * Sets only the type; every other field keeps its default.
     */
    constructor(type: String) : super() {
        this.type = type
    }

    @Transient
    var hideCaptionInAttribution: Boolean = false
    /**
     * The group this item is shown inside; `findAdditionalUsage` walks this chain upward.
     */
    @Transient
    var parentGroup: FeedItem? = null
    @Transient
    var hideAvatar: Boolean = false

    /**
     * Computed once, on first read, from `text` with HTML stripped. It stays null if `text` is
     * null, and later changes to `text` are not reflected.
     */
    @delegate:Transient
    val plainText by lazy { text?.let { HttpUtil.stripHTML(it) } }
    @delegate:Transient
    val strippedTitle by lazy { title?.let { HttpUtil.stripHTML(it) } }

    /**
     * Liked means `CommentaryActions.hasLike` finds a like by the user's account for
     * `socialServiceName()`. With no such account the item reads as not liked, and the setter does
     * nothing.
     */
    var isLiked: Boolean
        get() {
            val account = FlipboardManager.instance.user.getAccount(socialServiceName()) ?: return false
            return CommentaryActions.hasLike(commentary, account)
        }
        set(liked) {
            // Read once so that every edit below goes to the same commentary object.
            val commentary = commentary
            val account = FlipboardManager.instance.user.getAccount(socialServiceName()) ?: return
            val wasLiked = CommentaryActions.hasLike(commentary, account)
            var didChanged = false
            if (liked != wasLiked) {
                // Unlike: only the first like that matches this account's service and user id is
                // removed, and the local count, plus the global count when present, drops by one.
                if (!liked) {
                    val itr = commentary.commentary.iterator()
                    while (itr.hasNext()) {
                        val existingComment = itr.next()
                        if ("like" == existingComment.type && account.matchesServiceAndUserId(existingComment.service, existingComment.userid)) {
                            itr.remove()
                            commentary.likeCount--
                            if (commentary.global != null) {
                                commentary.global!!.likeCount--
                            }
                            break
                        }
                    }
                } else {
                    // Like: an entry built from the account goes to the front of the list, and
                    // both counts rise by one.
                    val likeItem = ConversionHelper.accountToCommentary("like", null, account)
                    commentary.commentary.add(0, likeItem)
                    commentary.likeCount++
                    if (commentary.global != null) {
                        commentary.global!!.likeCount++
                    }
                }

                didChanged = true
            }

            // Observers are notified, on the main thread, only when the state actually flipped;
            // assigning the current value is a no-op.
            if (didChanged) {
                FlipboardManager.instance.runOnMain { notifyCommentaryChanged() }
            }
        }

    /**
     * Follows `original` first, then `originalFlip`, recursively until an item has neither. For
     * example, A.original=B and B.originalFlip=C gives C. An item with neither returns itself.
     */
    fun findOriginal(): FeedItem =
            original?.findOriginal() ?: originalFlip?.findOriginal() ?: this


    /**
     * Returns the first non-null `additionalUsage` from this item or its `parentGroup` chain,
     * nearest first, or null if the whole chain has none.
     */
    fun findAdditionalUsage(): Map<String, Any>? =
            generateSequence(this) { it.parentGroup }
                    .mapNotNull { it.additionalUsage }
                    .firstOrNull()

    @Transient var adHolder: FLAdManager.AdHolder? = null

    /**
     * The ad carried by `adHolder`; null when no holder is attached.
     */
    val flintAd: Ad?
        get() = adHolder?.ad

    @Transient var dfpUnifiedNativeAd: UnifiedNativeAd? = null

    @Transient var facebookNativeAd: NativeAd? = null

    /**
     * Bounds over `dfp_ad_sizes`. When that list is null, the fallback is 300 for widths and 250
     * for heights, in this getter and the three below.
     */
    val minDfpAdWidth: Int
        get() = dfp_ad_sizes?.map { it.width }?.min() ?: 300

    val maxDfpAdWidth: Int
        get() = dfp_ad_sizes?.map { it.width }?.max() ?: 300

    val minDfpAdHeight: Int
        get() = dfp_ad_sizes?.map { it.height }?.min() ?: 250

    val maxDfpAdHeight: Int
        get() = dfp_ad_sizes?.map { it.height }?.max() ?: 250

    /**
     * True if the inline, album-art or main image allows cover display; a null image counts as
     * false.
     */
    fun canShowOnCover(): Boolean =
            inlineImage?.canShowOnCover() == true
                    || albumArtImage?.canShowOnCover() == true
                    || image?.canShowOnCover() == true

    /**
     * Lists this item's own image first, then those of inline image items, in order. Items with no
     * valid image and images marked no-crop are dropped before `limit` is applied. For example,
     * limit 2 with a no-crop own image and three croppable inline images gives the first two
     * inline images.
     */
    fun getCroppableImages(limit: Int): List<Image> =
            (listOf(this) + (inlineItems?.filter { it.isImage() } ?: emptyList()))
                    .mapNotNull(FeedItem::availableImage)
                    .filter { !it.noCrop() }
                    .take(limit)

    /**
     * Matches `audioUrl` against this item first, then against the first inline audio item with
     * that URL. A null URL or no match gives null.
     */
    fun getAudioItem(audioUrl: String?): FeedItem? =
            if (audioUrl == null) {
                null
            } else if (isAudio() && audioUrl == this.audioURL) {
                this
            } else {
                inlineItems?.firstOrNull { it.isAudio() && audioUrl == it.audioURL }
            }

    /**
     * Null when there is no valid image. When the animate_gifs preference is on (its default comes
     * from `PreferencesFragment.hasLargeHeap`) and the MIME type from the large URL's file name
     * contains gif, the large URL is returned unscaled. Otherwise the image picks its best fit for
     * the bounds.
     */
    fun getBestUrl(maxWidth: Int, maxHeight: Int): String? {
        val image = availableImage ?: return null

        // If image can be animated, use its large URL
        val largeUrl = image.largeURL
        val gifUrl = if (largeUrl != null && FlipboardManager.instance.defaultPreferences.getBoolean("animate_gifs", PreferencesFragment.hasLargeHeap))
            HttpUtil.getMimeType(null, HttpUtil.getFileName(largeUrl))
        else
            null

        return if (gifUrl != null && gifUrl.contains("gif")) largeUrl else image.getBestFitUrl(maxWidth, maxHeight)
    }

    fun canLike(service: ConfigService): Boolean =
            service.supportsLike && this.canLike

    /**
     * Unliking also requires liking to be allowed, plus unlike support on both the service and the
     * item.
     */
    fun canUnlike(service: ConfigService): Boolean =
            canLike(service) && service.supportsUnlike && this.canUnlike

    /**
     * Requires that both the item and the service allow sharing, and that the service has at least
     * one share-button title key.
     */
    fun canShare(service: ConfigService): Boolean =
            this.canShare && service.canShare
                    && (service.primaryShareButtonTitleKey != null
                    || service.secondaryShareButtonTitleKey != null)

    /**
     * Returns the first section link of the given type. Each getter below calls this with a fixed
     * type, so every read scans the list again.
     */
    private fun getSectionLink(type: String): FeedSectionLink? =
            sectionLinks?.firstOrNull { it.isType(type) }

    val authorSectionLink: FeedSectionLink?
        get() = getSectionLink("author")

    val communitySectionLink: FeedSectionLink?
        get() = getSectionLink("community")

    val detailSectionLink: FeedSectionLink?
        get() = getSectionLink("link")

    val magazineSectionLink: FeedSectionLink?
        get() = getSectionLink("magazine")

    val moreStoriesSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStories")

    val moreStoriesUserSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStoriesUser")

    /**
     * Unlike the other getters, this matches `type` and `linkType` directly instead of calling
     * `isType`.
     */
    val optOutSectionLink: FeedSectionLink?
        get() = sectionLinks?.firstOrNull { it.type == "subsection" && it.linkType == "feature" }

    val topicSectionLink: FeedSectionLink?
        get() = getSectionLink("topic")

    fun hasReferredByItems(): Boolean =
            referredByItems != null && !referredByItems!!.isEmpty()

    fun isType(type: String): Boolean =
            this.type == type

    fun isActivityItem(): Boolean =
            isType("activity")

    fun isAlbum(): Boolean =
            isType(TYPE_ALBUM)

    fun isAMP(): Boolean =
            !TextUtils.isEmpty(sourceAMPURL)

    fun isAudio(): Boolean =
            isType("audio")

    private fun isComment(): Boolean =
            "comment" == type

    fun isImage(): Boolean =
            isType(TYPE_IMAGE)

    /**
     * A substring match: any service name containing flipboard or googlereader counts.
     */
    fun isFlipboardItem(): Boolean =
            service != null && (service!!.contains("flipboard") || service!!.contains("googlereader"))

    fun isFlipmagItem(): Boolean =
            sourceMagazineURL != null

    /**
     * Requires a service of exactly googlereader and a `sectionID` that is exactly googlereader or
     * starts with auth/googlereader.
     */
    fun isGoogleReaderItem(): Boolean =
            if ("googlereader" != service) {
                false
            } else if ("googlereader" == sectionID || sectionID != null && sectionID!!.startsWith("auth/googlereader")) {
                true
            } else {
                false
            }

    fun isGroup(): Boolean =
            isType(TYPE_GROUP)

    fun isLikeSubtype(): Boolean =
            "like" == subtype

    /**
     * `multiPageSpan` is -1 when no customizer is present, so only a positive span from the render
     * hints makes the item multi-page.
     */
    val isMultiPage: Boolean
        get() {
            val multiPageSpan = multiPageSpan
            return multiPageSpan != null && multiPageSpan > 0
        }

    fun isNativeAd(): Boolean =
            isType(TYPE_NATIVE_AD)

    fun isMraidAd(): Boolean =
            isType(TYPE_MRAID)

    fun isMraidAdx(): Boolean =
            isType(TYPE_MRAID_ADX)

    fun isNativeAdx(): Boolean =
            isType(TYPE_NATIVE_ADX)

    /**
     * Full bleed is signalled only by a first ad size of exactly 1x1; a 1x1 entry later in the
     * list does not count.
     */
    fun isMraidAdxFullBleed(): Boolean =
            if (isType(TYPE_MRAID_ADX)) {
                val firstDfpAdSize = dfp_ad_sizes?.firstOrNull()
                firstDfpAdSize != null && firstDfpAdSize.width == 1 && firstDfpAdSize.height == 1
            } else {
                false
            }

    fun isPagebox(): Boolean =
            isType("pagebox")

    fun isPost(): Boolean =
            isType(TYPE_POST)

    fun isPromotedAction(): Boolean =
            isType(TYPE_PROMOTED_ACTION)

    /**
     * A VAST payload makes any item a video ad, whatever its type.
     */
    fun isVideoAd(): Boolean =
            isType(TYPE_PROMOTED_VIDEO) || vast != null

    fun isVast(): Boolean =
            vast != null

    fun isRateMe(): Boolean =
            isType(TYPE_RATE_ME)

    fun isRoundUp(): Boolean =
            similarItems != null && !similarItems!!.isEmpty()

    fun isRssItem(): Boolean =
            this.rssText != null && this.rssBaseURL != null

    fun isSection(): Boolean =
            isType(TYPE_SECTION)

    fun isSectionCover(): Boolean =
            isType(TYPE_SECTION_COVER)

    fun isSidebar(): Boolean =
            isType("sidebar")

    fun isStatus(): Boolean =
            isType("status")

    /**
     * The carousel layout hint counts only on phones; other devices always get false.
     */
    fun isStoryBoard(): Boolean =
            if (FlipboardManager.instance.isPhone) {
                "carousel" == groupRenderHints?.preferredLayoutStyle
            } else {
                false
            }

    fun isVideo(): Boolean =
            isType(TYPE_VIDEO)

    fun isBriefingTopicCard(): Boolean =
            isType(TYPE_BRIEFING_TOPIC_CARD)

    /**
     * Status items count as attribution adds unless their service is twitter.
     */
    fun isAttributionAdd(): Boolean =
            !isAttributionTweet() && "status" == type

    fun isAttributionLike(): Boolean =
            "like" == type

    fun isAttributionTweet(): Boolean =
            "twitter" == service

    // First referring item that is not a comment, or this item itself
    val primaryItem: FeedItem
        get() = referredByItems?.firstOrNull { !it.isComment() } ?: this

    /**
     * Compared by identity: true only when a non-comment referring item exists.
     */
    fun hasServiceItem(): Boolean =
            this.primaryItem !== this

    /**
     * Null when there is no service item, when its stripped text is empty, or when
     * `ViewUtils.isTextDifferent` reports it is not different from this item's title. Otherwise
     * the service item itself is returned.
     */
    val captionItem: FeedItem?
        get() {
            val item = this.primaryItem
            if (item === this) {
                return null
            } else {
                val text = item.plainText
                return if (TextUtils.isEmpty(text) || !ViewUtils.isTextDifferent(title, text)) null else item
            }
        }

    /**
     * Cases in order: a primary item with retweet text shows nothing. A twitter primary item whose
     * original differs by `equals` (id and hash value, not identity) shows this item's plain text.
     * Next comes the first referring item's plain text, which may come from a comment, if it is
     * non-empty, not retweet text and differs from the title. Last comes the caption item's raw
     * `text`.
     */
    val captionText: String?
        get() = if (this.primaryItem.isRetweetText) {
            null
        } else {
            val shouldShowCaptionText = this.primaryItem.isAttributionTweet() && !this.primaryItem.isRetweetText && this.primaryItem.findOriginal() != this.primaryItem
            val referredByItem : FeedItem? = referredByItems?.firstOrNull()
            when {
                shouldShowCaptionText -> plainText
                referredByItem != null && !referredByItem.plainText.isNullOrEmpty() && !referredByItem.isRetweetText && ViewUtils.isTextDifferent(title, referredByItem.plainText) -> referredByItem.plainText
                else -> captionItem?.text
            }
        }

    /**
     * A creation date of zero hides the date even when the server flag is off.
     */
    fun hideTimelineDate(): Boolean =
            hideTimelineDate || dateCreated == 0L

    val customizerVideoUrl: String?
        get() = customizer?.url

    fun canShareUrl(): Boolean =
            canShareLink && !TextUtils.isEmpty(sourceURL)

    /**
     * Observers are held weakly, so one referenced only here may be collected and is then dropped
     * on the next notify. Adding the same observer twice stores two references and gives two
     * callbacks.
     */
    fun addObserver(observer: CommentaryChangedObserver): Boolean =
            commentaryChangedObservers.add(WeakReference(observer))

    /**
     * Removes every reference to this exact observer, matched by identity.
     */
    fun removeObserver(observer: CommentaryChangedObserver) {
        commentaryChangedObservers
                .filter { it.get() === observer }
                .forEach { commentaryChangedObservers.remove(it) }
    }

    /**
     * Iterates over a copy so that dead references can be removed from the live list during the
     * loop; each live observer receives this item.
     */
    private fun notifyCommentaryChanged() {
        commentaryChangedObservers.toList().forEach {
            it.get()
                    ?.onCommentaryChanged(this)
                    ?: commentaryChangedObservers.remove(it)
        }

    }

    interface CommentaryChangedObserver {
        fun onCommentaryChanged(t: FeedItem)
    }

    /**
     * Created empty on first access through `LazyProperty`; the delegate is transient, so it is
     * not serialized.
     */
    @delegate:Transient
    private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by LazyProperty { mutableListOf() }

    /**
     * The time after which `shouldFetchActivity` reports the activity as stale; at 0, any
     * non-negative time counts as stale.
     */
    @Transient
    private var activityExpires: Long = 0


    /**
     * Social state (commentary list, like and share counts, page keys) that the methods above and
     * below edit. It is created empty on first read.
     */
    @delegate:Transient
    var commentary: CommentaryResult.Item by LazyProperty { CommentaryResult.Item() }

    /**
     * Null activity is ignored. Otherwise, on the main thread, it stores the expiry, runs
     * `hasChanged` before merging with `withActivity` so the check compares against the earlier
     * state, and notifies only if that check reported a change.
     */
    fun setActivity(activity: CommentaryResult.Item?, activityExpires: Long) {
        if (activity != null) {
            FlipboardManager.instance.runOnMain(Runnable {
                this.activityExpires = activityExpires
                val didChange = this.commentary.hasChanged(activity)
                this.commentary = this.commentary.withActivity(activity)
                if (didChange) {
                    notifyCommentaryChanged()
                }
            })
        }
    }

    /**
     * Null input is ignored. With reset, the new item replaces `commentary`, and old facepile
     * entries are carried over when the new list has none. Without reset, the new entries are
     * appended as a further page, and the page key matching the first new entry's type (comment,
     * share or like) is copied; an empty page changes no key. Observers are notified even when a
     * null list meant nothing changed.
     */
    @JvmOverloads
    fun setNewCommentary(newItem: CommentaryResult.Item?, reset: Boolean = true) {
        if (newItem == null) return

        FlipboardManager.instance.runOnMain(Runnable {
            if (commentary.commentary != null && newItem.commentary != null) {
                if (reset) {
                    if (newItem.commentary.none { it.isFacepile }) {
                        commentary.commentary
                                .filter { it.isFacepile }
                                .forEach { newItem.commentary.add(it) }
                    }
                    commentary = newItem
                } else {
                    commentary.commentary.addAll(newItem.commentary)
                    when {
                        newItem.commentary.isEmpty() -> {
                        }
                        "comment" == newItem.commentary[0].type -> commentary.commentsPageKey = newItem.commentsPageKey
                        "share" == newItem.commentary[0].type -> commentary.sharesPageKey = newItem.sharesPageKey
                        "like" == newItem.commentary[0].type -> commentary.likesPageKey = newItem.likesPageKey
                    }
                }
            }
            notifyCommentaryChanged()
        })
    }

    /**
     * Only types listed in `PreloadStats.postTypes` that the server also marks as fetchable
     * qualify.
     */
    fun canFetchActivity(): Boolean =
            PreloadStats.postTypes.contains(type) && canFetchCommentary

    fun shouldFetchActivity(curTime: Long): Boolean =
            activityExpires <= curTime

    /**
     * Priority: a section's social id, then `flipboardSocialId` when the social service is
     * flipboard, then `id`, which must be non-null here or the getter throws.
     */
    val activityId: String?
        get() = if (isSection() && section?.socialId != null) section?.socialId else
            if ("flipboard" == socialServiceName() && flipboardSocialId != null) flipboardSocialId else this.id!!

    /**
     * Same as `activityId` but without the section case and without requiring `id`.
     */
    val itemActivityId: String?
        get() = if ("flipboard" == socialServiceName() && flipboardSocialId != null) flipboardSocialId else this.id

    val socialId: String?
        get() = flipboardSocialId ?: this.id

    /**
     * Computed once under the object's lock: it strips HTML from `excerptText`, normalizes
     * whitespace in the opening characters, caches the result and clears `excerptText`. Later
     * reads return the cache. If nothing is cached and `excerptText` is null, the result is null.
     */
    var strippedExcerptText: String? = null
        @Synchronized
        get() = field ?: excerptText?.let { text ->
            val unescapedExcerptText = HttpUtil.stripHTML(text)
            field = stripInitialIndentsAndNewlines(unescapedExcerptText)
            excerptText = null
            field
        }

    /**
     * Because `socialId` is `flipboardSocialId ?: id`, the two are equal whenever
     * `flipboardSocialId` is set, so the result is flipboard exactly then; otherwise it is
     * `service`.
     */
    fun socialServiceName(): String? =
            if (socialId != null && flipboardSocialId != null && socialId!!.equals(flipboardSocialId!!)) {
                "flipboard"
            } else service


    /**
     * Marks the item as shared by the user's account for its service, adding a share if there is none yet.
     */
    fun setShared() {
        // Looks up the account by `service`, not `socialServiceName()`. The share count rises only
        // when a share is added, but observers are notified whenever an account exists, even if a
        // share was already present.
        FlipboardManager.instance.runOnMain(Runnable {
            val account = FlipboardManager.instance.user.getAccount(service)
            if (account != null) {
                val commentary = commentary
                if (!CommentaryActions.hasShare(commentary, account)) {
                    val shareItem = ConversionHelper.accountToCommentary("share", null, account)
                    commentary.commentary.add(0, shareItem)
                    commentary.shareCount++
                }
                notifyCommentaryChanged()
            }
        })
    }

    fun hasAnyActivity(): Boolean {
        // Checks this item's own commentary first, then each cross-post recursively, starting from
        // the last.
        return commentary.anyActivity() || crossPosts?.asReversed()?.any { it.hasAnyActivity() } == true
    }

    fun canShowFullBleedImage(imageMaxWidth: Float, imageMaxHeight: Float): Boolean {
        val currentImage = availableImage ?: return false
        // Don't render full-bleed for NSFW items
        if (nsfw > 0) {
            return false
        }
        // Don't render full-bleed unless image is at least as large as device screen
        val density = FlipboardManager.instance.resources.displayMetrics.density
        // Bounds are screen fractions divided by density. For example, 1.0 times a 1080-pixel
        // width at density 3.0 gives 360, and narrower images are rejected. Bounds of 360x640 give
        // a target ratio of 0.5625, so an image ratio of 1.0 passes (difference 0.4375) while 1.5
        // fails.
        val maxWidth = imageMaxWidth * DisplayUtil.getScreenWidth() / density
        val maxHeight = imageMaxHeight * DisplayUtil.getScreenHeight() / density
        if (currentImage.original_width.toFloat() < maxWidth || currentImage.original_height.toFloat() < maxHeight) {
            return false
        }
        // Don't render full-bleed unless image supports it
        if (!currentImage.canShowFullBleed()) {
            return false
        }
        // Only render full-bleed when the aspect ratio is close to that of the available area
        return abs(currentImage.aspectRatio() - maxWidth / maxHeight) < 0.5f
    }

    /**
     * True when the primary item came through the flipboard service and resolves to a different
     * original. `hasRetweetAttribution` runs the same test for other services, so at most one of
     * the two is true.
     */
    fun hasDoubleChinAttribution(): Boolean {
        val serviceItem = primaryItem
        val originalItem = serviceItem.findOriginal()
        val isFlipboardService = serviceItem.service != null &&
                serviceItem.service == "flipboard"

        return originalItem !== serviceItem && isFlipboardService
    }

    fun hasRetweetAttribution(): Boolean {
        val serviceItem = primaryItem
        val originalItem = serviceItem.findOriginal()
        val isFlipboardService = serviceItem.service != null &&
                serviceItem.service == "flipboard"

        return originalItem !== serviceItem && !isFlipboardService
    }

    /**
     * True for status items, or for items with at least one referring item.
     */
    fun hasSocialContext(): Boolean =
            isStatus() || referredByItems?.isEmpty() == false


    //Evaluate action bar attributions based on the referring items' author display names.
    fun hasItemActionBarAttribution(): Boolean =
            referredByItems?.any { it.authorDisplayName != null } ?: false


    /**
     * Items are equal when both `id` and the `hashCode` property match; the property is a data
     * field, not the `hashCode()` method. Null ids on both sides count as equal.
     */
    override fun equals(other: Any?): Boolean =
            when {
                other === this -> true
                other is FeedItem -> other.id == this.id && other.hashCode == this.hashCode
                else -> false
            }

    /**
     * Combines the same two values as `equals`, so equal items hash alike.
     */
    override fun hashCode(): Int =
            31 * (this.id?.hashCode() ?: 0) + this.hashCode.hashCode()

    /**
     * Follows `primaryItem` until an item has no non-comment referring item, computed once. For
     * example, A referred by B and B referred by C gives C.
     */
    @delegate:Transient
    val itemForFlipboardLike: FeedItem by lazy {
        var item = this

        while (item.hasServiceItem()) {
            item = item.primaryItem
        }

        item
    }

    fun hasReason(): Boolean =
            this.reason?.sectionLinks?.isNotEmpty() == true

    /**
     * The article's partner id is preferred over the item's own.
     */
    val articlePartnerID: String?
        get() = article?.partnerID ?: partnerID

    /**
     * The best URL with no size limit: the largest fit, or the GIF large URL.
     */
    val largestUrl: String?
        get() = getBestUrl(Integer.MAX_VALUE, Integer.MAX_VALUE)

    /**
     * Tries the video poster first, without a validity check. For albums it then takes the first
     * sub-item with an image URL, recursively. Otherwise it goes by size: medium, then large, then
     * small, trying inline, album-art and main image at each size. So a main image's medium URL
     * beats an inline image's large one.
     */
    val imageUrl: String?
        get() {
            if (isVideo() && posterImage != null) {
                return posterImage!!.image
            }
            if (isAlbum()) {
                items?.forEach { feedItem ->
                    feedItem.imageUrl?.let {
                        return it
                    }
                }
            }
            return (inlineImage?.mediumURL ?: albumArtImage?.mediumURL ?: image?.mediumURL
            ?: inlineImage?.largeURL ?: albumArtImage?.largeURL ?: image?.largeURL
            ?: inlineImage?.smallURL ?: albumArtImage?.smallURL ?: image?.smallURL)
        }

    /**
     * Unlike `imageUrl`, this requires `isValid`: a valid video poster, then, for albums, the
     * first valid sub-item image, then the first valid image among inline, album-art and main.
     * Null if none is valid.
     */
    val availableImage: Image?
        get() {
            posterImage?.let {
                if (isVideo() && it.isValid) {
                    return it
                }
            }
            if (isAlbum()) {
                val albumSubItemImage = { item: FeedItem -> item.availableImage }
                items?.asSequence()
                        ?.map(albumSubItemImage)
                        ?.firstOrNull { it?.isValid == true }
                        ?.let { return it }

            }
            return listOf(inlineImage, albumArtImage, image).firstOrNull { it?.isValid == true }
        }

    val articleUrl: String?
        get() = article?.url

    /**
     * The config for `contentService`; null when that field is null.
     */
    val contentConfigService: ConfigService?
        get() = contentService?.let { FlipboardManager.instance.getConfigService(it) }

    /**
     * Starts from the first reason link's remote id, else `sectionID`. Only for the coverstories
     * section does it switch to the non-empty remote id of an author link. That link comes from
     * the primary item, or from this item when the primary has no section links and this one does.
     */
    val sectionIdToReportWhenFlagged: String?
        get() {
            var possibleID = reason?.sectionLinks?.firstOrNull()?.remoteid ?: sectionID

            if ("auth/flipboard/coverstories" == possibleID) {
                var authorLink: FeedSectionLink?
                var item = primaryItem
                if (item.sectionLinks.isNullOrEmpty()) {
                    if (!(sectionLinks.isNullOrEmpty())) {
                        item = this
                    }
                }

                authorLink = item.authorSectionLink

                authorLink?.let {
                    val remoteId = it.remoteid
                    if (remoteId != null && !remoteId.isEmpty()) {
                        possibleID = it.remoteid
                    }
                }
            }
            return possibleID
        }

    val relatedTopics: List<FeedSectionLink>
        get() = sectionLinks?.filter { it.isType("topic") } ?: emptyList()


    val galleryCustomizations: List<GalleryCustomizations>?
        get() = customizer?.customizations?.itemRenderHints?.galleryLayout

    /**
     * -1 when any part of the customizer chain is missing.
     */
    val multiPageSpan: Int
        get() = customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1

    val overlayCustomizations: List<OverlayCustomizations>?
        get() = itemRenderHints?.overlays

    val itemRenderHints: CustomizationsRenderHints?
        get() = customizer?.customizations?.itemRenderHints


    /**
     * The item's own metric values override those of the attached ad.
     */
    val adMetricValues: AdMetricValues?
        get() = metricValues ?: flintAd?.metric_values

    val inlineH264VideoItem: FeedItem?
        get() = inlineItems?.firstOrNull { it.isVideo() && it.h264URL != null }

    /**
     * Accepts an inline video with an H.264 URL, or one whose domain is exactly youtube.com and
     * that has a source URL.
     */
    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() = inlineItems?.firstOrNull { item ->
            item.isVideo() && (item.h264URL != null || "youtube.com" == item.sourceDomain && item.sourceURL != null)
        }

    /**
     * Counts this item's own valid image if it is croppable, plus inline image items whose valid
     * image is croppable. For example, a no-crop own image and two croppable inline images give 2.
     * Unlike `getCroppableImages`, there is no limit.
     */
    val imageCount: Int
        get() {
            val coverImageCount = if (availableImage != null && !availableImage!!.noCrop()) 1 else 0
            return coverImageCount + (inlineItems?.asSequence()?.filter { it.isImage() && it.availableImage?.noCrop() == false }?.count()
                    ?: 0)
        }

    val idString: String?
        get() = id?.toString()

    /**
     * 0 when there is no valid image, here and in `originalHeight`.
     */
    val originalWidth: Int
        get() = availableImage?.original_width ?: 0

    val originalHeight: Int
        get() = availableImage?.original_height ?: 0

    /**
     * Compares the user's uid with the primary item's `userid`; a null uid or the string "0" never
     * matches.
     */
    fun isAuthor(user: User): Boolean {
        val uid = primaryItem.userid
        return user.uid != null && user.uid != "0" && user.uid == uid
    }

    /*
     * The checks above, read as properties, as Kotlin callers also use them. Java keeps calling
     * the functions; the properties take other JVM names.
     */
    val isAMP: Boolean
        @JvmName("isAMPProperty") get() = isAMP()
    val isActivityItem: Boolean
        @JvmName("isActivityItemProperty") get() = isActivityItem()
    val isAlbum: Boolean
        @JvmName("isAlbumProperty") get() = isAlbum()
    val isAttributionAdd: Boolean
        @JvmName("isAttributionAddProperty") get() = isAttributionAdd()
    val isAttributionLike: Boolean
        @JvmName("isAttributionLikeProperty") get() = isAttributionLike()
    val isAttributionTweet: Boolean
        @JvmName("isAttributionTweetProperty") get() = isAttributionTweet()
    val isAudio: Boolean
        @JvmName("isAudioProperty") get() = isAudio()
    val isFlipmagItem: Boolean
        @JvmName("isFlipmagItemProperty") get() = isFlipmagItem()
    val isGoogleReaderItem: Boolean
        @JvmName("isGoogleReaderItemProperty") get() = isGoogleReaderItem()
    val isGroup: Boolean
        @JvmName("isGroupProperty") get() = isGroup()
    val isImage: Boolean
        @JvmName("isImageProperty") get() = isImage()
    val isMraidAd: Boolean
        @JvmName("isMraidAdProperty") get() = isMraidAd()
    val isMraidAdx: Boolean
        @JvmName("isMraidAdxProperty") get() = isMraidAdx()
    val isMraidAdxFullBleed: Boolean
        @JvmName("isMraidAdxFullBleedProperty") get() = isMraidAdxFullBleed()
    val isNativeAd: Boolean
        @JvmName("isNativeAdProperty") get() = isNativeAd()
    val isNativeAdx: Boolean
        @JvmName("isNativeAdxProperty") get() = isNativeAdx()
    val isPost: Boolean
        @JvmName("isPostProperty") get() = isPost()
    val isRateMe: Boolean
        @JvmName("isRateMeProperty") get() = isRateMe()
    val isRoundUp: Boolean
        @JvmName("isRoundUpProperty") get() = isRoundUp()
    val isRssItem: Boolean
        @JvmName("isRssItemProperty") get() = isRssItem()
    val isSection: Boolean
        @JvmName("isSectionProperty") get() = isSection()
    val isSectionCover: Boolean
        @JvmName("isSectionCoverProperty") get() = isSectionCover()
    val isSidebar: Boolean
        @JvmName("isSidebarProperty") get() = isSidebar()
    val isStatus: Boolean
        @JvmName("isStatusProperty") get() = isStatus()
    val isStoryBoard: Boolean
        @JvmName("isStoryBoardProperty") get() = isStoryBoard()
    val isVideo: Boolean
        @JvmName("isVideoProperty") get() = isVideo()
    val isVideoAd: Boolean
        @JvmName("isVideoAdProperty") get() = isVideoAd()

    companion object {

        // Type strings compared against `type` by the checks above.
        const val TYPE_ALBUM = "album"
        const val TYPE_BRIEFING_TOPIC_CARD = "topic_card"
        const val TYPE_FOLLOW_DISCOVERY = "follow_discovery"
        const val TYPE_GROUP = "group"
        const val TYPE_IMAGE = "image"
        const val TYPE_MRAID = "mraid"
        const val TYPE_MRAID_ADX = "mraid-adx"
        const val TYPE_NATIVE_AD = "native-ad"
        const val TYPE_NATIVE_ADX = "native-adx"
        const val TYPE_POST = "post"
        const val TYPE_PROMOTED_ACTION = "promotedAction"
        const val TYPE_PROMOTED_VIDEO = "promotedVideo"
        const val TYPE_RATE_ME = "synthetic-rate-me"
        const val TYPE_ROUNDUP = "roundup"
        const val TYPE_SECTION = "section"
        const val TYPE_SECTION_COVER = "sectionCover"
        const val TYPE_STATUS = "status"
        const val TYPE_UNKNOWN = "synthetic-client-unknown-item-type"
        const val TYPE_VAST = "vast"
        const val TYPE_VIDEO = "video"

        const val CONTENT_QUALITY_HIGH = "high"

        // Only this many leading characters have their whitespace normalized.
        private const val CHARACTER_LENGTH_TO_STRIP_NEWLINES = 80

        // For example, a 100-character text with newlines at index 10 and index 90 has the first
        // replaced by a space and keeps the second. CRLF is replaced before LF, so a Windows line
        // break becomes one space rather than two. Length shrinks only at CRLF pairs.
        private fun stripInitialIndentsAndNewlines(original: String): String {
            var first: String
            var rest: String? = null

            if (original.length > CHARACTER_LENGTH_TO_STRIP_NEWLINES) {
                first = original.substring(0, CHARACTER_LENGTH_TO_STRIP_NEWLINES)
                rest = original.substring(CHARACTER_LENGTH_TO_STRIP_NEWLINES)
            } else {
                first = original
            }
            first = first
                    .replace("\r\n", " ")
                    .replace("\n", " ")
                    .replace("\t", " ")

            return first + (rest ?: "")
        }
    }
}
