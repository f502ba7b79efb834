package flipboard.social

import flipboard.model.CommentaryResult
import flipboard.service.Account

/** Questions about what the user has done to an item, from the item's commentary. */
object CommentaryActions {

    /** True when the commentary holds a like by this account. */
    @JvmStatic
    fun hasLike(commentary: CommentaryResult.Item, account: Account): Boolean = hasType(commentary, account, "like")

    /** True when the commentary holds a share by this account. */
    @JvmStatic
    fun hasShare(commentary: CommentaryResult.Item, account: Account): Boolean = hasType(commentary, account, "share")

    private fun hasType(commentary: CommentaryResult.Item, account: Account, type: String): Boolean =
            commentary.commentary.any { type == it.type && account.matchesServiceAndUserId(it.service, it.userid) }
}
