package flipboard.curatedpackage

/**
 * The last row of a package that has no more items to load; seeing it means the end was reached.
 */
class EndItem : PackageItem(1)
