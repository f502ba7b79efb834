package flipboard.curatedpackage

import flipboard.model.CustomizationsRenderHints
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.ValidItem

/**
 * A post or video row, shown by PostItemViewHolder in one of three sizes (view types 7 to 9). A
 * [number] is shown before the title of numbered packages.
 */
abstract class ContentPackageItem<out T : ValidItem>(
        item: T,
        size: CustomizationsRenderHints.Size,
        val number: Int?
) : FeedItemWrapper<T>(when (size) {
    CustomizationsRenderHints.Size.Small -> 7
    CustomizationsRenderHints.Size.Medium -> 8
    CustomizationsRenderHints.Size.Large -> 9
}, item) {
    abstract val title: String?
    abstract val images: List<Image?>?
    abstract val excerpt: String?
    /** Shows the play icon. */
    abstract val isSelected: Boolean
    abstract val isHighQuality: Boolean
    abstract val authorSectionLink: FeedSectionLink?
    abstract val authorDisplayName: String?
}
