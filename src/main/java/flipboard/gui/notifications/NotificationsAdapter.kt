package flipboard.gui.notifications

import android.content.Context
import android.content.SharedPreferences
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.service.AppContextHolder
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdater
import flipboard.toolbox.SharedPreferenceProperty
import flipboard.toolbox.ViewUtils
import flipboard.util.DateFormatter
import flipboard.util.ImageManager
import flipboard.util.TextUtil

class NotificationsAdapter(private val context: Context) : BaseAdapter() {
    private val items = ArrayList<NotificationItem>()
    private val newestReadTimestampPref = SharedPreferenceProperty(AppContextHolder.preferences,
            null, -1L, SharedPreferences::getLong, SharedPreferences.Editor::putLong)
    private var newestReadNotificationTimestamp by newestReadTimestampPref

    override fun getItem(position: Int): Any {
        return getNotification(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun setItems(list: List<NotificationItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return items.size
    }

    fun getNotification(position: Int): NotificationItem {
        return items[position]
    }

    override fun getViewTypeCount(): Int {
        return 4
    }

    override fun getItemViewType(position: Int): Int {
        return getNotification(position).type
    }

    override fun isEnabled(position: Int): Boolean {
        val viewType = getItemViewType(position)
        // only notification rows (0) and the shared-with-you row (3) can be tapped
        return viewType == 0 || viewType == 3
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View? {
        val notification = getNotification(position)
        var result: View? = view
        var holder: ViewHolderNotification
        var headerHolder: ViewHolderHeader

        when (notification.type) {
            // header row
            1 -> {
                if (result != null) {
                    headerHolder = result.tag as ViewHolderHeader
                } else {
                    result = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_header, parent, false) as FLTextView
                    headerHolder = ViewHolderHeader(result)
                    result.tag = headerHolder
                }
                headerHolder.titleView.text = notification.title
            }
            // loading row: request more notifications
            2 -> {
                FlipboardManager.requireInstance().user.notificationSection()!!.apply {
                    if (hasItems()) {
                        SectionUpdater.loadMoreFromLastItem(this)
                    }
                }
                result = result ?: LayoutInflater.from(context).inflate(R.layout.content_drawer_row_loading, parent, false)
            }
            // shared-with-you row
            3 -> {
                result = result ?: LayoutInflater.from(context).inflate(R.layout.notifications_shared_with_you_row, parent, false)
            }
            else -> {
                val feedItem = notification.feedItem!!

                if (result != null) {
                    holder = result.tag as ViewHolderNotification
                    holder.itemImage.clear()
                } else {
                    result = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_notification, parent, false)
                    holder = ViewHolderNotification(result)
                    result.tag = holder
                }

                // bind attribution badge + reply/follow buttons
                val type = feedItem.notificationType
                if (type == NotificationType.TYPE_COMMENT.typeName) {
                    holder.itemImage.visibility = View.GONE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.AttributionType.COMMENT)
                    holder.followButton.visibility = View.GONE
                    val referredByItems = feedItem.referredByItems
                    if (referredByItems?.isNotEmpty() == true) {
                        holder.replyButton.visibility = View.VISIBLE
                        holder.replyButton.setOnClickListener(ReplyClickListener(referredByItems, this, feedItem))
                    } else {
                        holder.replyButton.visibility = View.GONE
                    }
                } else if (type == NotificationType.TYPE_FOLLOW_YOU.typeName) {
                    holder.itemImage.visibility = View.GONE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE
                    val sectionLinks = feedItem.sectionLinks
                    if (sectionLinks?.isNotEmpty() == true) {
                        holder.followButton.visibility = View.VISIBLE
                        val section = FlipboardManager.requireInstance().user.getSectionByLink(sectionLinks[0])
                        holder.followButton.setSection(section)
                    } else {
                        holder.followButton.visibility = View.GONE
                    }
                } else if (type == NotificationType.TYPE_ADD.typeName || type == NotificationType.TYPE_RETWEET.typeName) {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.AttributionType.ADD)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else if (type == NotificationType.TYPE_LIKE.typeName) {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.AttributionType.LIKE)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                }

                // determine what image we should load
                var url: String? = null
                val referredByItems = feedItem.referredByItems
                if (referredByItems?.isNotEmpty() == true) {
                    url = referredByItems[0].imageUrl
                }
                val iconSize = context.resources.getDimensionPixelSize(R.dimen.row_icon_size_notification)
                if (url == null) {
                    val contentImage = feedItem.contentImage
                    if (contentImage != null) {
                        url = contentImage.getBestFitUrl(iconSize, iconSize)
                    }
                }

                // load image if we have one
                if (holder.itemImage.visibility == View.VISIBLE && url != null) {
                    ImageManager.with(context).withUrl(url).into(holder.itemImage)
                } else {
                    holder.itemImage.visibility = View.GONE
                }

                // load the author's avatar
                ImageManager.with(context)
                        .circleCrop()
                        .placeholder(R.drawable.avatar_default)
                        .withImage(feedItem.authorImage)
                        .into(holder.avatarView)

                // apply spannable text
                val title = SpannableStringBuilder(feedItem.text ?: "")
                val styledTitle = TextUtil.applyTypeface(title, feedItem.authorDisplayName, FlipboardManager.requireInstance().getTypeface("bold"))
                val datedTitle = TextUtil.appendColorSpan(styledTitle, " ${DateFormatter.getRelativeTime(context, feedItem.dateCreated * 1000L, true)}", ViewUtils.getColor(context, R.color.text_lightgray))
                holder.textView.text = datedTitle

                ViewUtils.setTextOrHide(holder.titleView, feedItem.contentTitle)

                holder.indicatorView.visibility = if (feedItem.dateCreated > newestReadNotificationTimestamp) View.VISIBLE else View.INVISIBLE
            }
        }

        return result
    }

    class ViewHolderHeader(view: View) {
        val titleView: TextView = view.findViewById(R.id.title)
    }

    class ViewHolderNotification(view: View) {
        val avatarView: ImageView = view.findViewById(R.id.row_notification_author_avatar)
        val indicatorView: View = view.findViewById(R.id.row_notification_indicator_view)
        val attributionBadge: AttributionBadgeView = view.findViewById(R.id.row_notification_attribution_badge)
        val titleView: TextView = view.findViewById(R.id.row_notification_title_text)
        val textView: TextView = view.findViewById(R.id.row_notification_text)
        val itemImage: FLMediaView = view.findViewById(R.id.row_notification_item_image)
        val replyButton: View = view.findViewById(R.id.row_notification_reply_button)
        val followButton: FollowButton = view.findViewById<FollowButton>(R.id.row_notification_follow_button).apply {
            from = "notification_list"
        }
    }

    fun updateNewestReadNotificationTimestamp(newestReadNotificationTimestamp: Long) {
        if (newestReadNotificationTimestamp > this.newestReadNotificationTimestamp) {
            this.newestReadNotificationTimestamp = newestReadNotificationTimestamp
            notifyDataSetChanged()
        }
    }

    enum class NotificationType private constructor(var typeName: String) {
        TYPE_ADD("addedPost"),
        TYPE_COMMENT("comment"),
        TYPE_FOLLOW_YOU("followYou"),
        TYPE_LIKE("like"),
        TYPE_RETWEET("retweet")
    }
}
