package flipboard.gui.userlist

import flipboard.model.UserListResult
import rx.Subscriber

/**
 * Adds a loaded page of followers to the list. A further page is offered while the server sends a
 * next page key; a failure ends the list and shows the error state when nothing was loaded.
 */
internal class FollowersSubscriber(private val listView: FollowersListView) : Subscriber<UserListResult>() {
    override fun onNext(result: UserListResult) {
        listView.pageKey = result.pageKey
        listView.adapter.appendItems(result.items.orEmpty(), result.pageKey != null)
        listView.updateEmptyState(false)
    }

    override fun onError(e: Throwable) {
        listView.adapter.appendItems(emptyList(), false)
        listView.updateEmptyState(true)
    }

    override fun onCompleted() {}
}
