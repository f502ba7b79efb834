/*
 * Builds the followers screen for one user around a FollowersAdapter and swaps between the list
 * and an empty or error state. The setup adds only the loading row. Binding that row calls
 * loadFollowers, which requests the next page for userId and pageKey on an IO thread and hands the
 * result to FollowersSubscriber on the main thread. A separate commentary fetch fills the
 * adapter's follower count. Whether this is the signed-in user's own list decides both the count
 * wording and which empty state appears.
 */
package flipboard.gui.userlist

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.lazyString
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.toolbox.ViewUtils
import flipboard.util.SocialActions

class FollowersListView(private val context: Context, private val userId: String, displayName: String?) {

    /**
     * Inflated with no parent, so whoever owns contentView attaches it.
     */
    val contentView: View = LayoutInflater.from(context).inflate(R.layout.followers_list, null)
    private val emptyStateContainer: View = contentView.findViewById(R.id.followers_list_empty_state_container)
    private val emptyStateIcon: ImageView = contentView.findViewById(R.id.followers_list_empty_state_icon)
    private val emptyStateTitle: TextView = contentView.findViewById(R.id.followers_list_empty_state_title)
    private val emptyStateDescription: TextView = contentView.findViewById(R.id.followers_list_empty_state_description)
    private val emptyStateButton: TextView = contentView.findViewById(R.id.followers_list_empty_state_button)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.followers_list_recyclerview)

    private val emailInviteSubject: String by context.lazyString(R.string.follow_invite_email_subject)
    private val emailInviteBody: String by context.lazyString(R.string.follow_invite_email_body_html)

    internal val adapter = FollowersAdapter()

    private var isOwnList = false
    /** Key of the next page of followers to load. */
    internal var pageKey: String? = null

    init {
        emptyStateButton.setOnClickListener {
            SocialActions.sendEmail(context, emailInviteSubject, emailInviteBody)
        }

        recyclerView.setLayoutManager(LinearLayoutManager(context, RecyclerView.VERTICAL, false))
        recyclerView.adapter = adapter

        // Own list when userId matches the signed-in user's uid; the same flag is copied into the
        // adapter.
        isOwnList = userId == FlipboardManager.requireInstance().user.uid
        adapter.isOwnList = isOwnList
        adapter.displayName = displayName

        adapter.onRowClick = { link ->
            SectionNavigator.ofLink(link, null, null).launch(context, "followers_list")
        }
        // The loading row's bind triggers this, so each time the list scrolls to that row the next
        // page loads.
        adapter.onRetryClick = { loadFollowers() }

        // For userId "42" the key becomes "flipboard-_posts_:m:42-0".
        val result = userId + "-0"
        val commentaryKey = "flipboard-_posts_:m:" + result
        FlipboardManager.requireInstance().fetchCommentary(listOf(commentaryKey)) {
            val items = it.items
            if (items != null && items.isNotEmpty()) {
                val item = items[0]
                // Only a first result whose id matches the requested key is used.
                if (commentaryKey == item.id) {
                    // Only the adapter field is set, with no notify call; the count row shows the
                    // value when it is next bound.
                    adapter.followerCount = item.subscribersCount - item.authorFollowerCount
                }
            }
        }

        // Starts with only the loading row, whose first bind sends the first followers request.
        adapter.appendItems(emptyList(), true)
    }

    internal fun updateEmptyState(hasError: Boolean) {
        // The list counts as empty when it has no rows or only the loading row
        if (adapter.itemCount == 0 || adapter.itemCount == 1 && adapter.items[0] === adapter.loadingSection) {
            // An error shows a connectivity-aware message with no invite action. Only the
            // signed-in user's own empty list shows the description and the email invite button.
            if (hasError) {
                emptyStateIcon.setImageResource(R.drawable.ic_error_outline_black)
                emptyStateTitle.setText(if (FlipboardManager.requireInstance().networkManager.isConnected)
                    R.string.find_friends_request_error_text
                else
                    R.string.find_friends_no_internet_text)
                emptyStateDescription.setVisibility(View.GONE)
                emptyStateButton.setVisibility(View.GONE)
            } else if (isOwnList) {
                emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                emptyStateTitle.setText(R.string.zero_state_followers_title)
                emptyStateDescription.setVisibility(View.VISIBLE)
                emptyStateButton.setVisibility(View.VISIBLE)
            } else {
                emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                emptyStateTitle.setText(R.string.follow_someone_else_empty_followers_list)
                emptyStateDescription.setVisibility(View.GONE)
                emptyStateButton.setVisibility(View.GONE)
            }

            emptyStateContainer.setVisibility(View.VISIBLE)
            recyclerView.setVisibility(View.GONE)
        } else {
            emptyStateContainer.setVisibility(View.GONE)
            recyclerView.setVisibility(View.VISIBLE)
        }
    }

    private fun loadFollowers() {
        // Passes the current pageKey; FollowersSubscriber receives this view so it can reach the
        // adapter and state.
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(FlipboardManager.requireInstance().flapClient.service.getFollowers(userId, pageKey)))
                .subscribe(FollowersSubscriber(this))
    }
}
