package flipboard.service

/**
 * Thrown when a section cannot be added because the favorites are full.
 */
class MaxFavoritesReachedException(message: String? = null) : Exception(message)
