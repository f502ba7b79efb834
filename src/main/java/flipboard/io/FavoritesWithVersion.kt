package flipboard.io

import flipboard.model.TocSection

/**
 * The favorites as stored, with the server version they belong to.
 */
class FavoritesWithVersion(@JvmField val version: Int, @JvmField val value: List<TocSection>?)
