package flipboard.curatedpackage

import flipboard.model.ValidItem

/**
 * A package row that shows one feed item.
 */
abstract class FeedItemWrapper<out T : ValidItem>(viewType: Int, val item: T) : PackageItem(viewType)
