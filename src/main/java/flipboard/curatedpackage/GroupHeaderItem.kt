package flipboard.curatedpackage

import flipboard.model.FranchiseItem

/**
 * The title row of a group (franchise) of items in a package.
 */
class GroupHeaderItem(item: FranchiseItem) : PackageItem(2) {
    val title = item.title
    val subtitle = item.description
}
