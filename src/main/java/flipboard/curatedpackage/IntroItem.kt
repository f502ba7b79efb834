package flipboard.curatedpackage

import flipboard.model.StatusItem

/**
 * A status of style "intro": the curator's introduction to the package.
 */
class IntroItem(item: StatusItem) : PackageItem(3) {
    val title = item.text
    val authorName = item.authorDisplayName
    val description = item.authorSectionLink?.description
    val authorLink = item.authorSectionLink
}
