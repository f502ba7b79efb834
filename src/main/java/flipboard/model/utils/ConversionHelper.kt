/*
 * Builds model objects from service-layer state. Sections, feed items and accounts become
 * FeedSectionLink, Author, Commentary or Magazine instances, each filled field by field inside
 * apply. feedItemToFeedSectionLink reads the signed-in user's sections to set the following flag.
 * feedItemListToMagazineList reuses the private author builder for every item. A Magazine can also
 * be read back from a LocalStore by parsing its stored "descriptor" bytes as JSON.
 */
package flipboard.model.utils

import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.json.JsonUtil
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.LocalStore
import flipboard.service.MagazineVisibility
import flipboard.service.Section

object ConversionHelper {
    @JvmStatic
    fun sectionToFeedSectionLink(section: Section, type: String?): FeedSectionLink =
            FeedSectionLink().apply {
                remoteid = section.tocSection.remoteid
                title = section.displayTitle
                // The section's image URL fills the second of six Image constructor arguments, and
                // the rest stay null.
                image = Image(null, section.tocSection.imageUrl, null, null, null, null)
                _private = section.tocSection._private
                isFollowingAuthor = section.isFollowedOrAuthor
                userID = section.tocSection.userid
                // `this.` is needed because the `type` parameter shadows the link's own property
                // inside apply.
                this.type = type
                service = section.serviceName
            }


    /**
     * Converts a FeedItem to a FeedSectionLink
     */
    @JvmStatic
    fun feedItemToFeedSectionLink(feedItem: FeedItem): FeedSectionLink =
            FeedSectionLink().apply {
                remoteid = feedItem.remoteid
                title = feedItem.title
                // The image is null when the item has no available image or that image is null.
                image = feedItem.availableImage?.image?.let { Image(null, it, null, null, null, null) }
                _private = feedItem._private
                // `remoteid` here is the link's own field, set above from the feed item, so that
                // assignment must come first. If the user has no matching section,
                // isFollowingAuthor keeps its default.
                FlipboardManager.instance.user.getSection(remoteid)?.let {
                    isFollowingAuthor = it.isFollowedOrAuthor
                }
                userID = feedItem.userid
                description = feedItem.description
                type = feedItem.feedType
                service = feedItem.service
            }


    private fun feedItemToAuthor(item: FeedItem) = Author().apply {
        authorUsername = item.authorUsername
        authorDisplayName = item.authorDisplayName
        authorImage = item.authorImage
        userid = item.userid
    }

    @JvmStatic
    fun accountToCommentary(commentaryType: String, text: String?, account: Account) =
            Commentary().apply {
                service = account.service
                authorUsername = account.screenName
                authorDisplayName = account.name
                userid = account.userId
                type = commentaryType
                // `this.` is needed because the `text` parameter shadows the property.
                this.text = text
                // Unlike section links, the profile URL fills the first Image constructor
                // argument.
                authorImage = Image(account.profileImageUrl, null, null, null, null, null)
                // The time is stored in whole seconds, so 1700000000123 ms becomes 1700000000.
                dateCreated = System.currentTimeMillis() / 1000
                sectionLinks = null
                commentCount = 0
            }

    @JvmStatic
    fun databaseHandlerToMagazine(handler: LocalStore) =
        handler.getBytes("descriptor")?.let { JsonUtil.fromJson(it, Magazine::class.java) }





    @JvmStatic
    fun feedItemListToMagazineList(feedItemList: List<FeedItem>) =
            feedItemList.map {
                Magazine().apply {
                    title = it.title
                    // Only the exact string "public" gives a public magazine. Any other value,
                    // including null or "Public", becomes private.
                    magazineVisibility = if ("public" == it.magazineVisibility) MagazineVisibility.publicMagazine else MagazineVisibility.privateMagazine
                    remoteid = it.remoteid
                    author = feedItemToAuthor(it)
                    feedType = it.feedType
                    image = it.image
                }
            }



}
