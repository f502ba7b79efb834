package flipboard.curatedpackage

/**
 * A row of a package feed. [viewType] picks the view holder that PackageAdapter creates for it.
 */
abstract class PackageItem(val viewType: Int)
