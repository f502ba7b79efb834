/*
 * Adapts a VideoItem into a ContentPackageItem that PostItemViewHolder can render. isSelected is
 * always true, so the play icon is always shown.
 */
package flipboard.curatedpackage

import flipboard.model.CustomizationsRenderHints
import flipboard.model.Image
import flipboard.model.VideoItem

internal class VideoPackageItem(
        item: VideoItem,
        size: CustomizationsRenderHints.Size,
        number: Int?) : ContentPackageItem<VideoItem>(item, size, number) {
    override val title = item.title
    /**
     * An image flagged noCrop is excluded, which leaves a null list. PostItemViewHolder then shows
     * its gray placeholder image.
     */
    override val images = item.image?.takeUnless(Image::noCrop)?.let(::listOf)
    override val excerpt : String? get() = attributionUrl

    private var attributionUrl: String? = null

    override val isSelected get() = true
    /**
     * Only the exact string "high" counts as high quality, and that adds the red bolt icon to the
     * subtitle.
     */
    override val isHighQuality = item.contentQuality == "high"
    override val authorSectionLink = item.authorSectionLink
    override val authorDisplayName = item.authorDisplayName
}
