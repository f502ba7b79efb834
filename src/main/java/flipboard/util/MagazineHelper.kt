package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.MagazineActions
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User

/** Requests that change the user's magazines: their cover, their items, the magazine itself. */
object MagazineHelper {

    @JvmField
    val log: Log = Log.getLog("magazine")

    /** Makes the item the cover of the magazine the section shows. */
    @JvmStatic
    fun promoteToCover(section: Section, item: FeedItem, callback: Flap.Callback<Map<String, Any>>) {
        val manager = FlipboardManager.instance
        manager.flap.promoteToCover(manager.user, section.tocSection.remoteid, item, callback)
    }

    /** Takes the item out of the magazine the section shows. */
    @JvmStatic
    fun removeItem(section: Section, item: FeedItem, callback: Flap.Callback<Map<String, Any>>) {
        val manager = FlipboardManager.instance
        manager.flap.RemoveItemRequest(manager.user).start(section.tocSection.remoteid, item, callback)
    }

    /** Goes back to the automatic cover, chosen by the server. */
    @JvmStatic
    fun resetMagazineCover(magazine: Magazine, observer: Flap.ResultObserver<Map<String, Any>>) {
        val manager = FlipboardManager.instance
        manager.flap.promoteToCover(manager.user, magazine.remoteid, null, object : Flap.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                observer.onSuccess(result)
            }

            override fun onError(errorMessage: String) {
                observer.onFailure(errorMessage)
            }
        })
    }

    /**
     * Deletes the magazine. Once deleted, the user's magazines are fetched again and
     * MAGAZINE_REMOVED closes the magazine's screen (its SectionFragment hears it; home, where a
     * profile tile deletes it, stays); on failure the user is told.
     */
    @JvmStatic
    fun deleteMagazine(activity: FlipboardActivity, remoteId: String) {
        val manager = FlipboardManager.instance
        manager.flap.DeleteMagazineRequest(manager.user).start(remoteId, object : Flap.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                manager.runOnMain {
                    manager.user.fetchMagazines()
                    manager.user.messageBus.post(User.UserEvent(User.Message.MAGAZINE_REMOVED, manager.user, null as Section?))
                }
            }

            override fun onError(errorMessage: String) {
                log.warning("deleting magazine %s failed: %s", remoteId, errorMessage)
                manager.runOnMain { MagazineActions.showDeleteFailedError(activity) }
            }
        })
    }
}

