/*
 * Turns a click on the item toolbar's menu into the matching action on the feed item.
 * onMenuItemClick finds the hosting activity from the toolbar, dispatches on the menu item id to
 * SocialActions, ImageSaver or a view intent, and reports whether it handled the id. Like and
 * comment act on feedItem, while sharing, flipping, saving, opening on the web, marking unread,
 * reporting and show less act on rootItem.
 */
package flipboard.gui.actionbar

import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.AlertDialogListener
import flipboard.model.FeedItem
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.util.ContextUtil
import flipboard.util.ImageSaver
import flipboard.util.SocialActions

/**
 * Runs the item actions of the menu that [FLToolbar.setupMenu] builds: like, comment, caption, share,
 * flip, save image, read later, view on web, mark unread, report and show less.
 */
class MenuItemHandler(private val toolbar: FLToolbar, private val section: Section, private val rootItem: FeedItem,
                      private val navFrom: String, private val likedServiceItem: FeedItem?,
                      private val feedItem: FeedItem) : Toolbar.OnMenuItemClickListener {

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // The toolbar must sit in a FlipboardActivity, because the cast throws a
        // ClassCastException otherwise.
        val activity = ContextUtil.getActivity(toolbar) as FlipboardActivity
        when (menuItem.itemId) {
            // With no likedServiceItem the like click does nothing, yet it still counts as handled
            // and returns true.
            FLToolbar.MENU_ITEM_LIKE -> likedServiceItem?.let {
                SocialActions.toggleFlipboardLike(activity, section, feedItem, it, navFrom)
            }
            FLToolbar.MENU_ITEM_COMMENT -> SocialActions.openComments(feedItem, section, activity, navFrom, false)
            // This is the same call as the comment item, differing only in the last flag, which is
            // true here.
            R.id.menu_flip_compose -> SocialActions.openComments(feedItem, section, activity, navFrom, true)
            FLToolbar.MENU_ITEM_SHARE_SOCIAL -> SocialActions.shareItem(activity, section, rootItem, navFrom)
            FLToolbar.MENU_ITEM_SHARE_SYSTEM -> SocialActions.showShareSheet(activity, rootItem, section, navFrom)
            FLToolbar.MENU_ITEM_FLIP -> SocialActions.flip(activity, null, section, rootItem, navFrom, null)
            FLToolbar.MENU_ITEM_SAVE_IMAGE -> ImageSaver.saveImageWithPermission(activity, rootItem, section)
            FLToolbar.MENU_ITEM_READ_LATER -> SocialActions.saveForLater(section, rootItem, activity)
            FLToolbar.MENU_ITEM_VIEW_ON_WEB -> {
                // the same url whose presence kept the menu item
                val url = rootItem.urls?.firstOrNull() ?: rootItem.sourceURL
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            FLToolbar.MENU_ITEM_MARK_UNREAD -> markUnread()
            FLToolbar.MENU_ITEM_REPORT -> SocialActions.FlagHelper.flagItem(activity, section, rootItem, "inappropriate", true, null, null)
            FLToolbar.MENU_ITEM_SHOW_LESS -> showLess(activity)
            else -> return false
        }
        // Every matched id returns true. Only ids outside the when reach the else branch and
        // return false, which leaves the click to other handling.
        return true
    }

    private fun markUnread() {
        val manager = FlipboardManager.requireInstance()
        // The item is marked unread locally before the request is sent. Both callbacks are empty,
        // so the local flag stays false whatever the server answers.
        rootItem.isRead = false
        manager.flap.markUnread(manager.user, section.tocSection.remoteid, listOf(rootItem), object : Flap.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>?) {
            }

            override fun onError(errorMessage: String?) {
            }
        })
    }

    /**
     * Offers to see less from the item's site and, when it has an author profile, from its author.
     */
    private fun showLess(activity: FlipboardActivity) {
        val domain = rootItem.sourceDomain
        val authorLink = rootItem.authorSectionLink
        // titles and actions are parallel lists, so the dialog row at index i runs actions[i].
        // With no domain but an author link, each list holds one entry and row 0 mutes the
        // profile.
        val titles = mutableListOf<CharSequence>()
        val actions = mutableListOf<() -> Unit>()
        if (domain != null) {
            titles.add(activity.getString(R.string.show_less_mute_domain))
            actions.add {
                val user = FlipboardManager.requireInstance().user
                user.muteSourceDomain(domain)
                // Home offers the undo sheet for it.
                user.itemActionBus.post(User.ItemActionBusMessage(User.ItemActionMessage.MUTED_ITEM, rootItem))
            }
        }
        if (authorLink != null) {
            titles.add(activity.getString(R.string.show_less_mute_user))
            actions.add { SocialActions.muteProfile(activity, authorLink) }
        }
        // With neither a domain nor an author link there is nothing to offer, so no dialog is
        // shown.
        if (titles.isEmpty()) {
            return
        }
        AlertDialogFragment().apply {
            setItems(titles.toTypedArray())
            setListener(object : AlertDialogListener() {
                override fun onItemClick(dialog: DialogFragment, index: Int) {
                    actions[index]()
                }
            })
            // The dialog is shown under the tag show_less on the activity's fragment manager.
            showDialog(activity.supportFragmentManager, "show_less")
        }
    }
}
