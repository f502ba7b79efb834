/*
 * Adapts a PostItem into a package row's data, copying title, excerpt and author fields, and marks
 * it high quality only when contentQuality is exactly "high".
 */
package flipboard.curatedpackage

import flipboard.model.CustomizationsRenderHints
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.PostItem

class PostPackageItem(item: PostItem, size: CustomizationsRenderHints.Size, integer: Int?) : ContentPackageItem<PostItem>(item, size, integer) {
    override val title: String? = item.title
    /**
     * Keeps up to three croppable images. If none remain, this is a one-element list holding the
     * author's image, which may be null.
     */
    override val images = item.images?.filterNot(Image::noCrop)?.take(3)?.takeIf(List<Any>::isNotEmpty)
            ?: listOf(item.authorSectionLink?.image)
    override val excerpt: String? = item.excerpt
    override val isHighQuality = item.contentQuality == "high"
    override val authorSectionLink: FeedSectionLink? = item.authorSectionLink
    override val authorDisplayName: String? = item.authorDisplayName
    override var isSelected: Boolean = false
}
