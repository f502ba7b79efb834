/*
 * Loads the blocked users once, when the screen is created, and keeps them in blockedUsers.
 * showUsers copies their names into a plain list adapter. A tap maps the row position back to
 * blockedUsers, asks for confirmation and then sends the unblock. Both network calls run on an IO
 * thread, deliver on the main thread, and are tied to the activity's lifecycle through
 * bindToLifecycle.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.app.R
import flipboard.gui.ProgressToast
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.dialog.FLAlertDialog
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdater
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Lists the users the user has blocked. Tapping one offers to unblock them; once the server has
 * agreed, the row goes away.
 */
class ManageBlockedUsersActivity : FlipboardActivity() {
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Source of the rows: showUsers rebuilds the adapter from this list in the same order, so a
     * row position is also an index into it.
     */
    private val blockedUsers = mutableListOf<FeedSectionLink>()

    override fun getScreenName(): String = "blocked_users"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The toolbar of this layout has a title view.
        setContentView(R.layout.fragment_container_with_toolbar)
        val listView = ListView(this)
        findViewById<ViewGroup>(R.id.fragment_container).addView(listView)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        setToolbar(toolbar)
        toolbar.title = "Blocked users"

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        listView.adapter = adapter
        // Relies on that shared order; if the adapter were changed without changing blockedUsers,
        // a tap could pick the wrong user or fall out of range.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>, _: View, position: Int, _: Long ->
            confirmUnblock(blockedUsers[position])
        }

        FlipboardManager.instance.flapClient.client.blocks("flipboard")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe({ response ->
                    blockedUsers.clear()
                    // A response whose items are null leaves the list empty instead of failing.
                    response.items?.let { blockedUsers.addAll(it) }
                    showUsers()
                }, { error -> ProgressToast.showFailureToast(this, ErrorUtil.messageFor(error)) })
    }

    private fun showUsers() {
        adapter.clear()
        // Each label falls back from title to username to an empty string, so a user with neither
        // still gets a row and positions stay aligned.
        adapter.addAll(blockedUsers.map { it.title ?: it.username ?: "" })
    }

    private fun confirmUnblock(user: FeedSectionLink) {
        val name = user.title ?: user.username ?: ""
        FLAlertDialog.AlertDialogBuilder(this)
                .setTitle(getString(R.string.unblock_user_with_name, name))
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.ok_button) { _, _ -> unblock(user) }
                .show()
    }

    private fun unblock(user: FeedSectionLink) {
        // The unblock call takes a list; here it holds just this user's ID.
        FlipboardManager.instance.flapClient.client.unblock(listOf(user.userID), "flipboard")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe({ result ->
                    if (result.success) {
                        // The row is removed only after the server reports success, so a refused
                        // unblock keeps the user listed.
                        blockedUsers.remove(user)
                        showUsers()
                        // If the user's sections include one with the unblocked user's remote id,
                        // that section is refreshed.
                        FlipboardManager.instance.user.findSection(user.remoteid)?.let { SectionUpdater.refreshSection(it, false) }
                    } else {
                        ProgressToast.showFailureToast(this, getString(R.string.please_try_again_later))
                    }
                }, { error -> ProgressToast.showFailureToast(this, ErrorUtil.messageFor(error)) })
    }
}
