package flipboard.service

/**
 * Object to update revision and user id.
 */
data class UpdateResults(
    /**
     * revision to update to
     */
    var discoveredNewRevision: Int = 0,

    /**
     * true if a new user id was found
     */
    var foundNewUserId: Boolean = false
)
