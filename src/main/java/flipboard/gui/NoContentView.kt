/*
 * Fills an empty feed slot with a message chosen from the network state, the loading flag and
 * properties of section. It picks a title, an optional subtitle, an optional action button and a
 * busy indicator. It acts as a SectionItem that carries no feed item, so the item hooks do
 * nothing. Child views are looked up by id on every setLoading call, so the inflated layout must
 * contain all four. section must be assigned before setLoading is called while connected and not
 * loading.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.app.AppResources
import flipboard.gui.board.MagazineActions
import flipboard.gui.section.GroupMagazineInviteHelper
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.util.ContextUtil
import flipboard.util.IntentLauncher

class NoContentView : LinearLayout, SectionItem {

    /**
     * Read only by setLoading's later branches and the button handlers; reading it before
     * assignment throws.
     */
    lateinit var section: Section

    override fun getView(): View = this

    override fun getItem(): FeedItem? = null

    /**
     * Only the attribute-set constructor exists, so the view is built by layout inflation.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    /**
     * Content comes from setLoading and the section field, not from a feed item.
     */
    override fun bindItem(section: Section, item: FeedItem) {
    }

    override fun setClickListener(index: Int, onClickListener: View.OnClickListener) {

    }

    override fun isFullBleed(): Boolean {
        return false
    }

    override fun applyTopPadding(topPadding: Int): Boolean {
        return false
    }

    /**
     * Branches are tried in order and the first match wins: offline, loading, shared-with-you
     * style, flips-by-friends style, hidden items, own empty magazine, supplied text, default.
     * Branches that do not return fall through to hide the busy indicator at the end.
     */
    fun setLoading(loading: Boolean) {
        val v = findViewById<TextView>(AppResources.IdRes.no_content_text)
        val s = findViewById<TextView>(AppResources.IdRes.no_content_subtitle)
        val b = findViewById<View>(AppResources.IdRes.no_content_busy)
        val btn = findViewById<FLButton>(AppResources.IdRes.no_content_button)

        // Offline wins even while loading; only the title changes, so the subtitle and button keep
        // whatever an earlier call left.
        if (!FlipboardManager.instance.networkManager.isConnected()) {
            v.setText(AppResources.StringRes.network_not_available)
        } else if (loading) {
            v.setText(AppResources.StringRes.loading)
            s.visibility = View.GONE
            b.visibility = View.VISIBLE
            // Returns before the shared tail so the busy indicator stays visible.
            return
        } else if (section.hasStyle("sharedWithYou")) {
            // The subtitle's visibility is left as it was.
            v.setText(AppResources.StringRes.no_shared_articles_title)
            btn.visibility = View.GONE
        } else if (section.hasStyle("flipsByFriends")) {
            // Flipped-by-friends feed
            v.setText(AppResources.StringRes.flip_feed_empty_placeholder)
            s.visibility = View.GONE
            btn.visibility = View.VISIBLE
            btn.setText(AppResources.StringRes.find_people_to_follow_button)
            btn.setOnClickListener {
                IntentLauncher.openFindPeople(context, FlipboardManager.instance.user.uid, "flip_feed")
            }
        } else if (section.hasUnmutedItems()) {
            // See if we have any filtered items
            v.setText(AppResources.StringRes.hidden_items_alert_title)
            // Dimension resources resolve to pixels, hence the pixel unit.
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(AppResources.Dimen.no_content_title_text_size_small))
            s.visibility = View.VISIBLE
            s.setText(AppResources.StringRes.hidden_items_message)
            btn.visibility = View.VISIBLE
            btn.setText(AppResources.StringRes.manage_muted_sources_button)
            btn.setOnClickListener {
                (context as FlipboardActivity).startActivityWithCallback(Intent(context, MuteActivity::class.java), 0x4, object : FlipboardActivity.ActivityResultCallback {
                    override fun onResult(requestCode: Int, data: Intent?) {
                        SectionUpdater.refreshSection(section, false)
                    }

                })
            }
        } else {
            // Handle empty magazine
            if (section.isMagazine() && FlipboardManager.instance.user.allMagazines.any { it.remoteid == section.tocSection.remoteid }) {
                v.setText(AppResources.StringRes.magazine_empty_state_title)
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(AppResources.Dimen.no_content_title_text_size_small))
                s.visibility = View.VISIBLE
                s.setText(AppResources.StringRes.magazine_empty_state_description)
                btn.visibility = View.VISIBLE
                btn.setText(AppResources.StringRes.view)
                btn.setOnClickListener {
                    MagazineActions.openBoardSection(ContextUtil.getActivity(this@NoContentView), section)
                    MagazineActions.trackSectionView(section)
                    // Always remove magazine if user opened
                    val magId = section.tocSection.remoteid
                    // The stored prompt list is loaded, edited and saved back, so the magazine id
                    // is dropped from it whenever the view button is used.
                    val promptList = GroupMagazineInviteHelper.loadPromptList()
                    promptList.remove(magId)
                    GroupMagazineInviteHelper.savePromptList(promptList)
                }
                // This branch returns early, so it hides the busy indicator itself.
                b.visibility = View.GONE
                return
            }

            // Check for a supplied empty-state message
            val message = section.meta.noItemsText
            // A message supplied by the section replaces the default and hides everything else.
            if (message != null) {
                v.text = message
                btn.visibility = View.GONE
                s.visibility = View.GONE
                b.visibility = View.GONE
                return
            }
            // The default message
            v.setText(AppResources.StringRes.toc_no_items_error_msg)
            btn.visibility = View.GONE
            s.visibility = View.GONE
        }
        // Shared tail for every branch that does not return early.
        b.visibility = View.GONE
    }
}
