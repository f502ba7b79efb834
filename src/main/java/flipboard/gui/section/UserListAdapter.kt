/*
 * Lists the users held by a UserListFragment. It reads the fragment's items and hasMore on every
 * call instead of keeping its own copy, so the fragment must notify this adapter whenever they
 * change. User rows are inflated from user_list_row and bound from a FeedSectionLink; one loading
 * row follows them while more users can be loaded. Tapping a user row opens that user's section
 * through SectionNavigator.
 */
package flipboard.gui.section

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.UsernameTextView
import flipboard.model.FeedSectionLink
import flipboard.toolbox.ViewUtils
import flipboard.util.ImageManager

/**
 * The rows of a UserListFragment: one per suggested user, opening the user's profile, then a
 * loading row while more users can be loaded.
 */
class UserListAdapter(private val fragment: UserListFragment, private val usageSource: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * With 10 items and hasMore true the count is 11, and position 10 is the loading row.
     */
    override fun getItemCount() = fragment.items.size + if (fragment.hasMore) 1 else 0

    /**
     * Any position past the items is the loading row, type 1; the loading holder is an anonymous
     * ViewHolder and binds nothing.
     */
    override fun getItemViewType(position: Int) = if (position < fragment.items.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            UserViewHolder(inflater.inflate(R.layout.user_list_row, parent, false))
        } else {
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.user_list_row_loading, parent, false)) {}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UserViewHolder) {
            val link = fragment.items[position]
            // The link is stored on the holder so the listener set once in init opens the user
            // bound now, not the one the holder was first created for.
            holder.link = link
            holder.titleView.text = link.title
            holder.titleView.setVerifiedType(link.verifiedType)
            ViewUtils.setTextAndVisibility(holder.descriptionView, link.description)
            ImageManager.with(holder.avatarView.context).placeholder(R.drawable.avatar_default).withImage(link.image).into(holder.avatarView)
        }
    }

    private inner class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var link: FeedSectionLink? = null
        /**
         * The !! makes a row layout that lacks one of these ids fail as soon as the holder is
         * created.
         */
        val titleView: UsernameTextView = view.findViewById<UsernameTextView>(R.id.user_list_row_title)!!
        val descriptionView: TextView = view.findViewById<TextView>(R.id.user_list_row_description)!!
        val avatarView: ImageView = view.findViewById<ImageView>(R.id.user_list_row_avatar)!!

        init {
            view.setOnClickListener {
                // A holder that was never bound has no link and ignores the tap; without a usage
                // source from the adapter, "find_friends" is reported.
                val link = link ?: return@setOnClickListener
                SectionNavigator.ofLink(link, null, null).launch(view.context, usageSource ?: "find_friends")
            }
        }
    }
}
