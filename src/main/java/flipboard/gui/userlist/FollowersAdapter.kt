/*
 * Backs a paged followers list in a RecyclerView by sorting each FeedSectionLink into one of three
 * row kinds: a loading row, a follower-count header or a user row. The row kind is picked only
 * from the item's subhead string. appendItems keeps the shared loadingSection marker as the last
 * row while more pages may follow. Binding that marker calls onRetryClick to fetch the next page.
 * Taps on user rows go back to the owner through onRowClick.
 */
package flipboard.gui.userlist

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.UsernameTextView
import flipboard.gui.bindView
import flipboard.gui.lazyViewString
import flipboard.model.FeedSectionLink
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils
import flipboard.util.ImageManager

class FollowersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shared marker object for the loading row; init gives it the subhead that getItemViewType
     * maps to type 0.
     */
    internal val loadingSection = FeedSectionLink()
    internal val items: MutableList<FeedSectionLink> = ArrayList()
    /**
     * Picks the first-person or third-person wording for the follower-count row.
     */
    internal var isOwnList = true

    var onRowClick: ((FeedSectionLink) -> Unit)? = null
    var onRetryClick: (() -> Unit)? = null

    internal var followerCount: Int = 0
    internal var displayName: String? = "user"

    init {
        loadingSection.subhead = "loadingRow"
    }

    /**
     * Removes any trailing loading row, appends the new links, then re-adds the marker when append
     * is true. For example, with [A, B, loading], appending [C] with append false gives [A, B, C]:
     * removal at 2, then one insert at 2.
     */
    fun appendItems(listToAppend: List<FeedSectionLink>, append: Boolean) {
        // Identity check against the marker, so a trailing real item is never removed.
        if (!items.isEmpty() && items[items.size - 1] == loadingSection) {
            val index = items.size - 1
            items.removeAt(index)
            notifyItemRemoved(index)
        }
        if (!listToAppend.isEmpty()) {
            val insertPosition = items.size
            items.addAll(listToAppend)
            notifyItemRangeInserted(insertPosition, listToAppend.size)
        }
        if (append) {
            items.add(loadingSection)
            notifyItemInserted(items.size - 1)
        }
    }

    /**
     * Any item whose subhead is "loadingRow" is treated as a loading row, not only the marker.
     */
    override fun getItemViewType(position: Int): Int {
        val subhead = items[position].subhead
        return when (subhead) {
            "loadingRow" -> 0
            "magazineFollowerCount" -> 1
            else -> 2
        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> LoadingViewHolder(parent)
            1 -> FollowerCountViewHolder(parent)
            2 -> UserViewHolder(parent)
            else -> UserViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            0 -> {
                // Reaching the loading row requests the next page
                val onRetryClick = onRetryClick
                // Runs on every bind of the loading row, so rebinding it sends the request again.
                onRetryClick?.invoke()
            }
            1 -> {
                val folHolder = holder as FollowerCountViewHolder
                // A null displayName falls back to "user" in the other-user text.
                val name = displayName ?: "user"
                val count = followerCount
                val followerCountString: String
                if (isOwnList) {
                    // Only a count of exactly 1 uses the singular text, so 0 uses the plural. For
                    // example, 3 on another user's list formats otherFollowersPluralFormat with
                    // (3, name).
                    followerCountString = if (count != 1)
                        Format.format(folHolder.myFollowersPluralFormat, count)
                    else
                        folHolder.myFollowersSingular
                } else {
                    followerCountString = if (count != 1)
                        Format.format(folHolder.otherFollowersPluralFormat, count, name)
                    else
                        Format.format(folHolder.otherFollowersSingularFormat, name)
                }
                folHolder.followersCountTextView.setText(followerCountString)
            }
            2 -> {
                val userHolder = holder as UserViewHolder
                val item = items[position]
                // Stored so the click listener opens whichever link the recycled row currently
                // shows.
                userHolder.link = item
                userHolder.titleTextView.setText(item.title)
                userHolder.titleTextView.setVerifiedType(item.verifiedType)
                ViewUtils.setTextAndVisibility(userHolder.descriptionTextView, item.description)
                val context = userHolder.avatarImageView.context
                ImageManager.with(context).circleCrop().placeholder(R.drawable.avatar_default).withImage(item.image).into(userHolder.avatarImageView)
            }
        }
    }

    private inner class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false))

    private inner class FollowerCountViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_follower_count, parent, false)) {
        val followersCountTextView: TextView by bindView(R.id.user_list_follower_count)
        val myFollowersSingular: String by itemView.lazyViewString(R.string.follower_list_magazine_my_followers_singular)
        val myFollowersPluralFormat: String by itemView.lazyViewString(R.string.follower_list_magazine_my_followers_plural_format)
        val otherFollowersSingularFormat: String by itemView.lazyViewString(R.string.follower_list_magazine_other_followers_singular_format)
        val otherFollowersPluralFormat: String by itemView.lazyViewString(R.string.follower_list_magazine_other_followers_plural_format)

    }

    private inner class UserViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row, parent, false)) {

        var link: FeedSectionLink? = null
        val titleTextView: UsernameTextView by bindView(R.id.user_list_row_title)
        val descriptionTextView: TextView by bindView(R.id.user_list_row_description)
        val avatarImageView: ImageView by bindView(R.id.user_list_row_avatar)

        init {
            itemView.setOnClickListener(View.OnClickListener {
                // Clicks before the first bind, or with no onRowClick set, do nothing.
                val link = link ?: return@OnClickListener
                val onRowClick = onRowClick ?: return@OnClickListener
                onRowClick.invoke(link)
            })
        }
    }
}
