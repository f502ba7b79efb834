/*
 * Routes a tap on a feed item to the screen that shows it. openPostItem handles post items that
 * are neither flipmag nor RSS items: when BrowserUtils allows custom tabs, it builds a browser tab
 * with share, add-to-magazine and comment actions. It also logs an item-enter usage event, stores
 * a viewed callback on the activity and opens the AMP or source URL. Every other case falls
 * through to launchItem. launchItem tracks native ad clicks and unwraps the ad, sends section
 * links, albums, status items and phone videos to their own handlers, and otherwise opens the item
 * detail screen.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.support.customtabs.CustomTabsIntent
import android.view.View
import flipboard.referrer.ReferrerHelper
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.app.R
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.ImageItem
import flipboard.model.NativeAdItem
import flipboard.model.PostItem
import flipboard.model.RoundupItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.CustomTabsLauncher
import flipboard.util.IntentLauncher
import flipboard.util.SocialActions
import flipboard.util.VideoLauncher

object ItemClickHandler {

@JvmStatic
fun openPostItem(item: ValidItem, section: Section, index: Int,
                 activity: FlipboardActivity, closeActivity: Boolean, startInfoView: View?, navFrom: String) {

    // Only a PostItem that is neither a flipmag nor an RSS item can open in a custom tab; every
    // other item, and every post when custom tabs are off, takes the in-app path through
    // launchItem.
    if (item !is PostItem || item.legacyItem.isFlipmagItem || item.legacyItem.isRssItem) {
        launchItem(item, section, index, activity, closeActivity, startInfoView, navFrom)
        return
    }

    if (!BrowserUtils.useCustomTabs()) {
        launchItem(item, section, index, activity, closeActivity, startInfoView, navFrom)
        return
    }

    val context = activity as Context

    val shareIcon: Bitmap = BrowserUtils.drawableToBitmap(context, R.drawable.ic_share)
    val customTabsBuilder = CustomTabsIntent.Builder(activity.customTabsSession)
            .setToolbarColor(ViewUtils.getColor(context, R.color.background_light))

    // Slide animations are set only on phones; on other devices the tab opens with the builder's
    // default transitions.
    if (FlipboardManager.requireInstance().isPhone) {
        customTabsBuilder.setStartAnimations(context,
                R.anim.slide_in_from_end,
                R.anim.stack_push)
        customTabsBuilder.setExitAnimations(context,
                R.anim.stack_pop,
                R.anim.slide_out_to_end)
    }

    val shareResId = activity.getString(R.string.share_button)
    val shareActivityIntent = Intent(context, IntentShareActivity::class.java)
    shareActivityIntent.putExtra("source_url", item.sourceUrl)
    shareActivityIntent.putExtra("extra_section_id", section.tocSection.remoteid)
    shareActivityIntent.putExtra("item_id", item.id)
    shareActivityIntent.putExtra("flipboard_nav_from", "detail")
    // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent first, so the extras set
    // here replace older ones instead of being ignored.
    val shareIntent = PendingIntent.getActivity(
            activity.applicationContext,
            7777,
            shareActivityIntent,
            PendingIntent.FLAG_CANCEL_CURRENT)

    customTabsBuilder.setActionButton(shareIcon, shareResId, shareIntent)

    val magazineResId = activity.getString(R.string.action_sheet_add_to_magazine)
    val magazineActivityIntent = Intent(context, ShareActivity::class.java)
    magazineActivityIntent.putExtra(Intent.EXTRA_TEXT, item.sourceUrl)
    magazineActivityIntent.putExtra("flipboard.extra.navigating.from", "detail")
    val magazineIntent = PendingIntent.getActivity(
            activity.applicationContext,
            7777,
            magazineActivityIntent,
            PendingIntent.FLAG_CANCEL_CURRENT)

    customTabsBuilder.addMenuItem(magazineResId, magazineIntent)

    // The comment action launches CommentsActivity directly with the same section, legacy item and
    // navFrom used for the usage event.
    val commentResId = activity.getString(R.string.social_action_commentary)
    val commentIntent = PendingIntent.getActivity(
            activity.applicationContext,
            7777,
            CommentsActivity.createIntent(context, section, item.legacyItem, navFrom, false),
            PendingIntent.FLAG_CANCEL_CURRENT)

    customTabsBuilder.addMenuItem(commentResId, commentIntent)

    val backBitmap = BrowserUtils.drawableToBitmap(context, R.drawable.ic_arrow_back)
    customTabsBuilder.setCloseButtonIcon(backBitmap)
    customTabsBuilder.setSecondaryToolbarColor(ViewUtils.getColor(context, R.color.true_black))

    val customTabsIntent = customTabsBuilder.build()

    // The event's method is set only for posts, and target_id is the topic tag of the item's topic
    // section link, or null when the item has none.
    val event = UsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter,
            section, item.legacyItem, null)
    if (item.legacyItem.isPost) {
        event.set(UsageEvent.CommonEventData.method, UsageTracker.getUsageMethod(item.legacyItem))
    }
    event.set(UsageEvent.CommonEventData.target_id, item.legacyItem.topicSectionLink?.topicTag)
    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
    event.submit(true)

    // The launch time from the monotonic elapsedRealtime clock goes, with the section and item,
    // into an ItemViewedCallback held as the activity's serviceCallback.
    val startTime = SystemClock.elapsedRealtime()
    activity.serviceCallback = ItemViewedCallback(startTime, section, item)

    ReferrerHelper.onItemClicked(item)

    // The AMP URL is preferred; sourceUrl is used only when ampUrl is null.
    val ampUrl = item.ampUrl ?: item.sourceUrl

    // ShareCallback is given every argument launchItem takes, so it has all it needs to open the
    // item the in-app way.
    CustomTabsLauncher.openUrl(context, customTabsIntent,
            Uri.parse(ampUrl), ShareCallback(item, section, index, activity, closeActivity, startInfoView, navFrom))

}

/**
 * Opens an item inside the app, choosing the screen by the unwrapped item's type; each special
 * case returns before the detail intent is built.
 */
internal fun launchItem(item: ValidItem, section: Section, index: Int,
                        activity: FlipboardActivity, closeActivity: Boolean, startInfoView: View?, navFrom: String) {
    // If this was/is an ad, track the click
    val ad: Ad?
    val innerItem: ValidItem
    // The ad click is tracked before any dispatch. A deeplink ad opens its sourceUrl with
    // ACTION_VIEW in whatever app handles it. Otherwise the wrapped item drives the dispatch
    // below, while `ad` is kept for section links and image metrics.
    if (item is NativeAdItem) {
        FLAdManager.trackAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, false)
        ad = item.flintAd
        if (ad.deeplink_clicks) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceUrl))
            activity.startActivity(intent)
            return
        }
        innerItem = item.item
    } else {
        ad = null
        innerItem = item
    }

    // Section covers do nothing on tap. Dispatch checks innerItem's type, but the album and status
    // handlers get the outer item's legacyItem.
    if (innerItem is SectionCoverItem) {
        return
    }
    if (innerItem is SectionLinkItem) {
        SectionNavigator.fromLinkAd(innerItem.sectionLink, ad, section).launch(activity, "section_item")
        return
    }
    if (innerItem is AlbumItem) {
        SocialActions.openDetailSection(item.legacyItem, activity, "item-album")
        return
    }
    if (innerItem is StatusItem) {
        SocialActions.openComments(item.legacyItem, section, activity, "layout_item", false)
        return
    }

    val intent: Intent
    // On isTablet devices the video branch is skipped, and the detail intent is built with the
    // openable flag false.
    if (FlipboardManager.requireInstance().isTablet) {
        intent = IntentLauncher.createDetailIntent(activity, item.id, section.tocSection.remoteid, false, navFrom)
    } else {
        // On phones a video plays in the video player and returns without building a detail
        // intent.
        if (innerItem is VideoItem) {
            // video item
            VideoLauncher.playFeedItemVideo(activity, section.tocSection.remoteid, null, item.legacyItem, null, navFrom, true)
            return
        } else if (item is RoundupItem) {
            // roundup items tap reporting
            UsageTracker.recordRoundupTap(section, item.legacyItem, 0)
        }
        // The openable flag is decided by isOpenableItem here, unlike the tablet path, which
        // always passes false.
        intent = IntentLauncher.createDetailIntent(activity,
                item.id,
                section.tocSection.remoteid,
                IntentLauncher.isOpenableItem(activity, item.legacyItem),
                navFrom)
        // The closeActivity extras are added only on the phone path.
        if (closeActivity) {
            intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
            intent.putExtra("opened_from_seneca", true)
        }
    }
    // The caller's index is passed on as pages_since_last_ad.
    intent.putExtra("pages_since_last_ad", index)
    // The detail screen is given only the item id, so the item is added to the section when a
    // lookup by that id finds nothing.
    if (section.findItemById(item.id) == null) {
        // Make sure the section knows about this item
        section.addExtraItems(listOf(item.legacyItem))
    }
    // The detail screen scales up from the tapped view's bounds, but only on isTablet devices
    // with a start view.
    if (FlipboardManager.requireInstance().isTablet && startInfoView != null) {
        val options = ActivityOptions.makeScaleUpAnimation(startInfoView, 0, 0,
                startInfoView.width, startInfoView.height).toBundle()
        // With animation options the item is opened for a result; otherwise the plain openItem
        // call is used.
        IntentLauncher.openItemForResult(activity, item.legacyItem, section, intent, options)
    } else {
        IntentLauncher.openItem(activity, item.legacyItem, section, intent)
        // Image items fade in instead of using the default transition. The tap-to-expand metric is
        // logged only when both getAdMetricValues and its tap_to_expand are non-null. `ad` is null
        // unless the tap was on a native ad, so a plain ImageItem with that metric logs
        // logAdMetric(tapToExpand, null, true, false).
        if (innerItem is ImageItem) {
            activity.overridePendingTransition(R.anim.fade_in, 0)
            val viewAd = innerItem.getAdMetricValues() ?: return
            val tapToExpand = viewAd.tap_to_expand ?: return
            FLAdManager.logAdMetric(tapToExpand, ad, true, false)
        }
    }
}
}
