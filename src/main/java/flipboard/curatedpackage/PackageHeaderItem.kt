/*
 * Copies the fields of a SectionCoverItem that the package header row binds, keeping the cover
 * item itself for byline formatting.
 */
package flipboard.curatedpackage

import flipboard.model.SectionCoverItem

class PackageHeaderItem(coverItem: SectionCoverItem) : PackageItem(0) {
    val coverItem = coverItem
    val image = coverItem.image
    val title = coverItem.title
    val description = coverItem.description
    val authorLink = coverItem.authorSectionLink
    val authorImage = coverItem.authorImage
}
