/*
 * Lists the people on a magazine section: a header, the owner row, a header showing the member
 * count, then each contributor. newInstance stores the section id in the arguments. onCreate
 * resolves the section and whether the current user can manage it, and that flag controls the
 * invite menu item and long-press removal. The adapter keeps a full list and a visible list, and
 * the search view filters the visible list by display name. Tapping a row opens a section link. On
 * resume, any pending removal is sent through the section, and if it fails the list is rebuilt.
 */
package flipboard.activities

import android.content.Context
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ListView
import com.nispok.snackbar.Snackbar
import flipboard.app.R
import flipboard.gui.AgeTextView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.ProgressToast
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.MagazineActions
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.model.FeedSectionLink
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.util.ImageManager

/**
 * A fragment with a list of a magazine's contributors, for moderating the list.
 */
class MagazineContributorsFragment : BaseActivity() {
    private lateinit var toolbar: FLToolbar
    internal lateinit var listView: ListView
    internal lateinit var adapter: ContributorsAdapter
    internal lateinit var section: Section
    /**
     * Set once in onCreate from section.canBeManagedBy for the current user.
     */
    internal var canManage: Boolean = false
    /**
     * Read and cleared by removePendingContributor each time the screen resumes.
     */
    internal var pendingRemoval: Commentary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Relies on the argument key written by newInstance.
        val sectionId = arguments.getString("extra_section_id")
        section = FlipboardManager.instance.user.getSection(sectionId, "magazine", null, null, null)
        canManage = section.canBeManagedBy(FlipboardManager.instance.user)
    }

    /**
     * The adapter is lateinit and is created here; onCreateOptionsMenu reads its count, so it
     * needs this method to have run first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View {
        val rootView = inflater.inflate(R.layout.magazine_contributors, container, false)
        toolbar = rootView.findViewById(R.id.toolbar) as FLToolbar
        listView = rootView.findViewById(R.id.magazine_contributors_list) as ListView

        toolbar.setTitle(R.string.manage_people_title)
        adapter = ContributorsAdapter()
        // The rows are loaded before the adapter is attached, so the first layout already has
        // them.
        adapter.loadContributors(section)
        listView.setAdapter(adapter)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as FlipboardActivity).setToolbar(toolbar)
        // The menu goes on this toolbar; FLToolbar takes no other click listener, so its items reach the fragment here.
        (activity as FlipboardActivity).setSupportActionBar(toolbar)
        toolbar.addMenuItemListener(android.support.v7.widget.Toolbar.OnMenuItemClickListener { onOptionsItemSelected(it) })
    }

    /**
     * Any removal waiting in pendingRemoval is sent to the server here.
     */
    override fun onResume() {
        super.onResume()
        removePendingContributor()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.contributors, menu)
        if (!canManage) {
            menu.removeItem(R.id.menu_invite_contributors)
        }
        // The count includes the two headers and the owner row. With 7 members the count is 10 and
        // search is kept; with 6 members it is 9 and search is removed.
        if (adapter.getCount() < 10) {
            menu.removeItem(R.id.menu_search)
        } else {
            val searchItem = menu.findItem(R.id.menu_search)
            val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
            // Both submitting and typing apply the filter straight away.
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    adapter.getFilter().filter(query)
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    adapter.getFilter().filter(newText)
                    return true
                }
            })

            // When the search view loses focus, it collapses and its text is cleared; the false
            // argument means the empty query is not submitted.
            searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View, hasFocus: Boolean) {
                    if (!hasFocus) {
                        MenuItemCompat.collapseActionView(searchItem)
                        searchView.setQuery("", false)
                    }
                }
            })
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Shares the section when invite is chosen. The result still comes from super, so the item
        // is not reported as consumed here.
        if (item.itemId == R.id.menu_invite_contributors) {
            MagazineActions.shareSection(activity as FlipboardActivity, section, null, "magazine_contributors")
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The field is cleared before the network call, so a later resume cannot send the same removal
     * a second time.
     */
    internal fun removePendingContributor() {
        val pei = pendingRemoval
        if (pei != null) {
            pendingRemoval = null
            val sParam = section

            val callback = object : Flap.Callback<Any> {
                // The failure toast appears only if the activity is still attached and resumed.
                // The adapter reload is posted through FlipboardManager rather than run inline,
                // and it rebuilds both lists from section.contributors.
                override fun onError(message: String) {
                    val a = activity as FlipboardActivity?
                    if (a != null && a.resumed) {
                        ProgressToast.showFailureToast(a, a.getString(R.string.please_try_again_later))
                    }
                    FlipboardManager.instance.post(object : Runnable {
                        override fun run() {
                            adapter.loadContributors(section)
                            adapter.notifyDataSetChanged()
                        }
                    })
                }

                // Nothing is reloaded on success.
                override fun onSuccess(response: Any) {}
            }

            // Requires meta.magazineTarget to be set; the !! throws if it is null.
            sParam.removeContributor(sParam.meta.magazineTarget!!, pei, callback)
        }
    }

    /**
     * contributors holds every row and visibleContributors holds the filtered rows. The count, the
     * item lookups and the views all index visibleContributors.
     */
    inner class ContributorsAdapter : BaseAdapter(), Filterable {

        private val contributors = mutableListOf<Commentary>()
        private val visibleContributors = mutableListOf<Commentary>()

        override fun getItem(position: Int): Any {
            return getContributor(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Rebuilds both lists as: header, owner, count header, then members, so the list holds 3 +
         * n rows. The local contributors is the section's list and this.contributors is the field.
         * The visible list receives every row, which drops any active filter.
         */
        fun loadContributors(section: Section) {
            val contributors = section.contributors
            val visibleContributors = visibleContributors
            visibleContributors.clear()
            this.contributors.clear()

            var headerItem: Commentary
            headerItem  = Commentary()
            headerItem.type = "header"
            headerItem.authorDisplayName = FlipboardManager.instance.appContext.getString(R.string.manage_people_magazine_owner)
            this.contributors.add(headerItem)

            val user = Commentary()
            user.type = "owner"
            user.authorDisplayName = section.authorName
            val coverItem = section.coverItem
            // The owner's image and username come only from the cover item's primary item; with no
            // cover item they stay unset.
            if (coverItem != null) {
                user.authorImage = coverItem.primaryItem.authorImage
                user.authorUsername = coverItem.primaryItem.authorUsername

            }
            this.contributors.add(user)

            headerItem  = Commentary()
            headerItem.type = "header"
            // A null member list counts as 0. A count of 1 uses the singular string; 0, 2, 3 and
            // so on use the plural format with the number filled in.
            val count = if (contributors != null) contributors.size else 0
            if (count == 1) {
                headerItem.authorDisplayName = FlipboardManager.instance.appContext.getString(R.string.manage_people_magazine_member_singular_format)
            } else {
                headerItem.authorDisplayName = Format.format(FlipboardManager.instance.appContext.getString(R.string.manage_people_magazine_members_plural_format), count)
            }
            this.contributors.add(headerItem)

            if (contributors != null) {
                this.contributors.addAll(contributors)
            }
            visibleContributors.addAll(this.contributors)
        }

        override fun getCount(): Int {
            return visibleContributors.size
        }

        /**
         * Type 1 is a header and type 0 is the owner or a member. getView branches on this, and
         * the list recycles views only within the same type.
         */
        override fun getViewTypeCount(): Int {
            return 2
        }

        private fun getContributor(position: Int): Commentary {
            return visibleContributors[position]
        }

        override fun getItemViewType(position: Int): Int {
            return if ("header" == getContributor(position).type) 1 else 0
        }

        /**
         * Header rows are disabled, so they cannot be selected or clicked.
         */
        override fun isEnabled(position: Int): Boolean {
            return "header" != getContributor(position).type
        }

        /**
         * A recycled view carries its holder in its tag. The view type keeps a header's holder
         * from being cast as a contributor's holder.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var view: View? = convertView

            val commentary = getContributor(position)
            if (getItemViewType(position) == 0) {
                // Check if an existing view is being reused, otherwise inflate the view
                val viewHolder: ContributorViewHolder
                if (view == null) {
                    view = View.inflate(parent.context, R.layout.content_drawer_row_default, null)
                    viewHolder = ContributorViewHolder(view)
                    view!!.tag = viewHolder
                } else {
                    viewHolder = view.tag as ContributorViewHolder
                }
                // The holder's commentary is updated on every bind, because its click handlers
                // read it.
                viewHolder.commentary = commentary
                viewHolder.topText.setText(commentary.authorDisplayName)
                viewHolder.bottomText.setText(commentary.authorUsername)

                // The icon is reset before the new image request, since the row view may be
                // recycled from another contributor.
                viewHolder.icon.clear()
                ImageManager.with(context).circleCrop().placeholder(R.drawable.avatar_default).withImage(commentary.authorImage).into(viewHolder.icon)
                // The follow button appears only when the commentary has at least one section
                // link, and it follows the first one.
                if (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
                    viewHolder.followButton.setSection(FlipboardManager.instance.user.getSectionForLink(commentary.sectionLinks[0]))
                    viewHolder.followButton.visibility = View.VISIBLE
                } else {
                    viewHolder.followButton.visibility = View.GONE
                }
            } else {
                val headerViewHolder: HeaderViewHolder
                if (view == null) {
                    view = View.inflate(parent.context, R.layout.content_drawer_row_header, null)
                    headerViewHolder = HeaderViewHolder(view)
                    view!!.tag = headerViewHolder
                } else {
                    headerViewHolder = view.tag as HeaderViewHolder
                }
                headerViewHolder.titleText.setText(commentary.authorDisplayName)
            }
            return view
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * Android runs this on a worker thread. An empty query returns the full list
                 * object itself. Any other query keeps rows whose display name contains it,
                 * ignoring case, so "AN" matches "Ann" and "Dan". Header rows are matched too, so
                 * a header is dropped unless its own text matches.
                 */
                override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
                    val result: MutableList<Commentary>
                    if (constraint.length == 0) {
                        result = contributors
                    } else {
                        result = mutableListOf<Commentary>()

                        for (commentary in contributors) {
                            if (commentary.authorDisplayName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                result.add(commentary)
                            }
                        }
                    }

                    val ret = Filter.FilterResults()
                    ret.values = result
                    ret.count = result.size
                    return ret
                }

                /**
                 * Runs on the UI thread and replaces the visible rows with a copy of the result's
                 * elements. The copy also holds when the result is the full list itself.
                 */
                override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                    visibleContributors.clear()
                    visibleContributors.addAll((results.values as List<Commentary>?)!!)
                    this@ContributorsAdapter.notifyDataSetChanged()
                }
            }
        }

        private inner class HeaderViewHolder internal constructor(view: View) {
            val titleText: AgeTextView

            init {
                titleText = view.findViewById(R.id.title) as AgeTextView
            }
        }

        /**
         * Each recycled row's holder also serves as that row's click and long-click listener.
         */
        private inner class ContributorViewHolder(view: View) : View.OnClickListener, View.OnLongClickListener {

            internal val topText: AgeTextView
            internal val bottomText: AgeTextView
            internal val followButton: FollowButton
            internal val icon: FLMediaView
            internal var commentary: Commentary? = null

            init {
                topText = view.findViewById(R.id.toptext) as AgeTextView
                bottomText = view.findViewById(R.id.bottomtext) as AgeTextView
                icon = view.findViewById(R.id.listview_icon) as FLMediaView
                followButton = view.findViewById(R.id.follow_button) as FollowButton

                view.setBackgroundResource(R.drawable.rich_item_grey_selector)
                view.setOnClickListener(this)
                view.setOnLongClickListener(this)

                // The icon's width and height are both set to row_icon_size.
                val dimension = FlipboardManager.instance.getResources().getDimensionPixelSize(R.dimen.row_icon_size)
                val layoutParams = icon.getLayoutParams()
                layoutParams.width = dimension
                layoutParams.height = dimension

                icon.setVisibility(View.VISIBLE)
                followButton.setInverted(false)
                followButton.from = "magazine_contributors"
            }

            /**
             * The owner row opens the section's profile link, and a member row opens its first
             * section link. Nothing opens if there is no link or the fragment has no context.
             */
            override fun onClick(v: View) {
                val a = this@MagazineContributorsFragment
                val c = commentary
                if (c != null) {
                    var link: FeedSectionLink? = null
                    if (c.type == "owner") {
                        link = a.section.meta.profileSectionLink
                    } else if (c.sectionLinks != null && !c.sectionLinks.isEmpty()) {
                        link = c.sectionLinks[0]
                    }
                    val context = a.context
                    if (context != null && link != null) {
                        SectionNavigator.fromLink(link).launch(context, "contributor_list")
                    }
                }
            }

            /**
             * Returns false, so the long press is not consumed, when the user cannot manage the
             * section or the row is the owner. Otherwise it shows a long snackbar with a remove
             * action, attached to the list view and with swipe-to-dismiss turned off.
             */
            override fun onLongClick(v: View): Boolean {
                return if (!canManage) {
                    false
                } else if ("owner" == commentary!!.type) {
                    false
                } else {
                    val a = this@MagazineContributorsFragment
                    val c = commentary
                    val result: Snackbar
                    val sb = Snackbar.with(a.activity as Context)
                    sb.duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                    val sbc = sb.colorResource(R.color.gray_dark)
                    val sbct = sbc.text(R.string.manage_people_remove_member).textColorResource(R.color.white)
                    sbct.textTypeface(FlipboardManager.instance.medium)
                    val sbcta = sbct.actionLabel(R.string.remove_button).actionColorResource(R.color.red)
                    sbcta.actionLabelTypeface(FlipboardManager.instance.medium)
                    sbcta.actionListener(ContributorRemovalListener(a, c))
                    result = sbcta.attachToAbsListView(a.listView)
                    result.swipeToDismiss(false)
                    com.nispok.snackbar.SnackbarManager.show(result)
                    true
                }
            }
        }
    }

    companion object {

        /**
         * Stores the section id under the same key that onCreate reads.
         */
        @JvmStatic
        fun newInstance(sectionId: String): MagazineContributorsFragment {
            val args = Bundle()
            args.putString("extra_section_id", sectionId)

            val f = MagazineContributorsFragment()
            f.setArguments(args)
            return f
        }
    }
}
