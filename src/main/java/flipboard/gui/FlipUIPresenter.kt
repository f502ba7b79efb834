/*
 * Fills a vertical RecyclerView with rows for choosing a magazine. A header, the user's magazines
 * and a create-magazine row appear at once, and a groups header with community rows is appended if
 * a background request returns any. Every row is an entry carrying its view type; the inner
 * adapter maps that type to a holder and casts the entry to match. Tapping a row hands its
 * magazine to flipInTo, though community rows first need a public profile and, when the account
 * service record exists, a confirmed email. The create row opens magazine creation with its label.
 */
package flipboard.gui

import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.ServiceAlerts
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.ErrorSubscriber
import flipboard.util.ContextUtil
import flipboard.util.ImageManager
import flipboard.util.bindTo
import rx.schedulers.Schedulers

internal class FlipUIPresenter(private val activity: FlipboardActivity, flipCreate: String?, private val flipInTo: (Magazine) -> Unit) {

    private val adapter: FlipUIAdapter = FlipUIAdapter()

    val recyclerView: RecyclerView = RecyclerView(activity)
    /**
     * Points at the same mutable list built in init, so the later append changes it in place
     * before the adapter is notified.
     */
    private var items: List<FlipUIItemView> = emptyList()

    init {
        val context = ContextUtil.getActivity(recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        val newItems = ArrayList<FlipUIItemView>()

        val headerTitle = activity.resources.getString(R.string.magazines)
        newItems.add(FlipUIItemView.FlipUIHeader(headerTitle))
        // One row per magazine, in the order allMagazines returns.
        newItems.addAll(FlipboardManager.instance.user.allMagazines.map { FlipUIItemView.FlipUIItem(it) })
        newItems.add(FlipUIItemView.FlipUICreateMagazine(flipCreate))
        items = newItems
        adapter.notifyDataSetChanged()

        // Runs on an io thread and delivers on the main thread, where the adapter may be touched;
        // errors go to ErrorSubscriber.
        FlipboardManager.instance.flapClient.network.getUserCommunityGroups(FlipboardManager.instance.user.uid)
                .subscribeOn(Schedulers.io())
                .bindTo(recyclerView)
                .observeOnMainThread()
                .doOnNext { result ->
                    val communities = result.communities
                    // Null or empty results leave the list as first built, with no groups header.
                    if (communities == null || communities.isEmpty()) {
                        return@doOnNext
                    }
                    val groupsTitle = activity.resources.getString(R.string.profile_metric_groups_plural).toUpperCase()
                    // Groups land after the create row, since they are appended to the end of the
                    // list.
                    newItems.add(FlipUIItemView.FlipUIHeader(groupsTitle))
                    newItems.addAll(communities.map { FlipUIItemView.FlipUIItem(it) })
                    items = newItems
                    adapter.notifyDataSetChanged()
                }
                .subscribe(ErrorSubscriber())
    }

    private inner class FlipUIAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            // The entry's type decides which holder onCreateViewHolder builds, which is what makes
            // the casts in onBindViewHolder hold.
            return items[position].viewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Any type other than header or create becomes a magazine row holder.
            return when (viewType) {
                ITEM_TYPE_HEADER -> FlipUIHeaderHolder(parent)
                ITEM_TYPE_CREATE -> FlipUICreateMagazineHolder(parent)
                else -> FlipUIItemHolder(parent, flipInTo)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            when (holder) {
                is FlipUIHeaderHolder -> {
                    val headerEntry = items[i] as FlipUIItemView.FlipUIHeader
                    holder.headerTextView.text = headerEntry.title
                }
                is FlipUICreateMagazineHolder -> {
                    val createEntry = items[i] as FlipUIItemView.FlipUICreateMagazine
                    // Stored for the holder's click listener to read when tapped.
                    holder.label = createEntry.label
                }
                is FlipUIItemHolder -> {
                    val itemEntry = items[i] as FlipUIItemView.FlipUIItem
                    val magazine = itemEntry.magazine
                    val activity = ContextUtil.getActivity(holder.itemView)
                    holder.titleTextView.text = magazine.title
                    // Shows the visibility value's string form as the description.
                    holder.descriptionTextView.text = magazine.magazineVisibility.toString()
                    holder.backgroundImageView.setBackgroundColor(ViewUtils.getColor(activity, R.color.brand_red_dark))
                    ImageManager.with(activity).withImage(magazine.image).into(holder.backgroundImageView)

                    // A new listener replaces the old one on each bind, so a recycled holder
                    // always acts on its current magazine.
                    holder.itemView.setOnClickListener {
                        // Community rows pass two gates first: a private profile gets the
                        // make-public dialog, and an unconfirmed email gets the confirm dialog;
                        // other rows flip straight in.
                        if (magazine.feedType == "community") {
                            val user = FlipboardManager.instance.user
                            val account = user.getAccount("flipboard")
                            val userService = account?.userService
                            if (user.privateProfile) {
                                ServiceAlerts.showMakeProfilePublicDialog(activity, "flip")
                            } else if (userService != null && !userService.confirmedEmail) {
                                ServiceAlerts.showConfirmEmailDialog(activity, magazine.remoteid, magazine.title,
                                        userService.email, "flip", "flip_ui")
                            } else {
                                holder.flipInTo.invoke(magazine)
                            }
                        } else {
                            holder.flipInTo.invoke(magazine)
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * Inflates flip_ui_item and receives the presenter's flipInTo for its click handler.
     */
    private class FlipUIItemHolder(parent: ViewGroup, val flipInTo: (Magazine) -> Unit) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)) {
        val titleTextView: TextView by findView(R.id.flip_ui_item_title)
        val descriptionTextView: TextView by findView(R.id.flip_ui_item_description)
        val backgroundImageView: ImageView by findView(R.id.flip_ui_item_image)
    }

    private class FlipUIHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_header, parent, false)) {
        val headerTextView: TextView by findView(R.id.flip_ui_header_text)
    }

    /**
     * Reuses the magazine row layout but fills it with fixed content once, in init, since only the
     * label varies.
     */
    private class FlipUICreateMagazineHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)) {

        private val titleTextView: TextView by findView(R.id.flip_ui_item_title)
        private val descriptionTextView: TextView by findView(R.id.flip_ui_item_description)
        private val imageView: ImageView by findView(R.id.flip_ui_item_image)

        var label: String? = null

        init {

            val activity = ContextUtil.getActivity(itemView)
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_badge_add))
            imageView.setColorFilter(ColorUtil.getColor(activity, R.color.brand_red))
            imageView.setBackgroundResource(R.drawable.create_magazine_background)

            titleTextView.text = activity.getString(R.string.create_new_magazine)
            descriptionTextView.text = activity.getString(R.string.make_a_magazine_for_collecting_title)

            // Reads label at tap time, so the most recently bound label is the one passed on.
            itemView.setOnClickListener {
                CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type.Magazine, false, "flip_ui", 2732, label)
            }
        }
    }

    /**
     * Each subclass fixes its own view type, so an entry and its type cannot disagree.
     */
    private sealed class FlipUIItemView(val viewType: Int) {

        class FlipUIHeader(val title: String) : FlipUIItemView(ITEM_TYPE_HEADER)

        class FlipUICreateMagazine(val label: String?) : FlipUIItemView(ITEM_TYPE_CREATE)

        class FlipUIItem(val magazine: Magazine) : FlipUIItemView(ITEM_TYPE_ITEM)
    }

    companion object {
        /**
         * Distinct view-type ids; only their difference matters to the adapter.
         */
        private const val ITEM_TYPE_HEADER = 0
        private const val ITEM_TYPE_CREATE = 1
        private const val ITEM_TYPE_ITEM = 2
    }
}
