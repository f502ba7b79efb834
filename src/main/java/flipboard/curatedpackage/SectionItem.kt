/*
 * Wraps a section link for the package feed. It passes FeedItemWrapper a number chosen by the
 * render size and exposes the fields that SectionItemViewHolder shows.
 */
package flipboard.curatedpackage

import flipboard.model.CustomizationsRenderHints
import flipboard.model.SectionLinkItem
import flipboard.util.makeHashtag

internal class SectionItem(
        item: SectionLinkItem,
        size: CustomizationsRenderHints.Size
) : FeedItemWrapper<SectionLinkItem>(

when(size) {
    CustomizationsRenderHints.Size.Small -> 4
    CustomizationsRenderHints.Size.Medium -> 5
    CustomizationsRenderHints.Size.Large -> 6
},
        item) {
    val image = item.image
    // Items whose feedType is "topic" show the title as a hashtag, and every other feed type keeps
    // it unchanged.
    val title = if(item.feedType == "topic") item.title.makeHashtag() else item.title
    val authorName = item.authorDisplayName
    val authorImage = item.authorImage

    companion object
}
