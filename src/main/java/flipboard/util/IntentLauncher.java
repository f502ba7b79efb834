/*
 * Static helpers that build intents for the app's screens and start them from a given Context or
 * Activity. Where a screen differs by device, phones go to the home carousel with a target and
 * tablets to the table-of-contents activity or a section navigator. Several screens share the
 * generic fragment activity, chosen by an integer with a title, and their data travels as intent
 * extras. Opening an item also records it as opened and read, and items with a source magazine URL
 * start a performance trace kept in LoadTracker. Settings requests made from inside the settings
 * screen are broadcast instead of started.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import flipboard.activities.CommentsActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityStayOnRotation;
import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FlipComposeActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.SettingsActivity;
import flipboard.resources.AppResources;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.SectionNavigator;
import flipboard.home.TabletTocActivity;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItemSection;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.service.FeedItemActions;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.usage.LoadTracker;
import flipboard.usage.UsageTracker;

import com.google.firebase.perf.FirebasePerformance;

/**
 * Conveinence static methods to create and launch intents to other Activities.
 */
public final class IntentLauncher {

    /**
     * The user ID travels as an extra to the generic fragment screen titled with the find-people
     * string.
     */
    public static void openFindPeople(Context context, String userID, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context,
                context.getString(AppResources.StringRes.find_people_to_follow_button), 5, navFrom);

        intent.putExtra("extra_user_id", userID);
        context.startActivity(intent);
    }

    /**
     * The preview extra is added only when replies is false, and the user extra only when
     * extraUserId is non-null.
     */
    public static void openComments(Activity activity, Section section, FeedItem item, String navFrom, boolean replies, String extraUserId) {
        Intent commentsIntent = CommentsActivity.createIntent(activity, section, item, navFrom, replies);
        if (extraUserId != null) {
            commentsIntent.putExtra("from_user", extraUserId);
        }
        if (!replies) {
            commentsIntent.putExtra("show_preview", true);
        }
        activity.startActivity(commentsIntent);
        // open without a transition animation
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Only builds the intent without starting it; null or empty IDs and navFrom are left out, so
     * no empty extra is stored.
     */
    public static Intent createDetailIntent(Context context, String itemID, String sectionID, boolean stayOnRotation, String navFrom) {
        Intent intent;
        //use the detail activity that stays on rotation when requested
        intent = new Intent(context, stayOnRotation ? DetailActivityStayOnRotation.class : DetailActivity.class);
        if (!TextUtils.isEmpty(sectionID)) {//could pass in null intentionally in some cases so ignore this
            intent.putExtra("sid", sectionID);
        }
        if (!TextUtils.isEmpty(itemID)) {//could pass in null intentionally in some cases so ignore this
            intent.putExtra("extra_current_item", itemID);
        }
        if (!TextUtils.isEmpty(navFrom)) {//could pass in null intentionally in some cases so ignore this
            intent.putExtra("flipboard_nav_from", navFrom);
        }
        return intent;
    }

    /**
     * Utility method to check if an item can be opened without attempting to load it.
     */
    public static boolean isOpenableItem(Context context, FeedItem item) {
        // True for any item that is not a flipmag item; a flipmag item only qualifies when
        // metering reports access type NONE.
        return !item.isFlipmagItem() || MeteringHelper.getAccessType(context, item) == MeteringHelper.AccessType.NONE;
    }

    public static void openAdDetail(Context context, String itemURL, Ad ad, Section section) {
        // A null section leaves the section ID out of the intent. Ads open without an item ID,
        // through the rotation-stable detail activity, by URL.
        String sectionID = section != null ? section.tocSection.getRemoteid() : null;
        Intent intent = createDetailIntent(context, null, sectionID, true, "advertisement")
                .putExtra("extra_referring_ad_id", ad.ad_id)
                .putExtra("extra_referring_ad_type", UsageTracker.getAdType(ad))
                .putExtra("detail_open_url", itemURL);
        context.startActivity(intent);
    }

    public static void openItem(Activity activity, FeedItem item, Section section, Intent intent) {
        // Same as openItemForResult with a null options bundle.
        openItemForResult(activity, item, section, intent, null);
    }

    public static void openItemForResult(Activity activity, FeedItem item, Section section, Intent intent, Bundle bundle) {
        FeedItemActions.onItemOpened(item);
        // Read marking happens only when the item can be read and is not read yet; markItemRead is
        // then called with the item and then with null.
        if (item.getCanRead() && !item.isRead()) {
            FlipboardManager.getInstanceStatic().markItemRead(section, item);
            FlipboardManager.getInstanceStatic().markItemRead(section, null);
        }

        // Each open replaces or clears the trace, so LoadTracker only holds one for the latest
        // item with a source magazine URL.
        if (item != null && item.getSourceMagazineURL() != null) {
            LoadTracker.flipmagLoadTrace = FirebasePerformance.startTrace("flipmag_load");
            LoadTracker.flipmagItemId = item.getId();
        } else {
            LoadTracker.flipmagLoadTrace = null;
        }

        // The result comes back to this activity under request code 20034.
        activity.startActivityForResult(intent, 20034, bundle);
    }

    public static void openFeedItem(Activity activity, FeedItem item, String navFrom) {
        FeedItemActions.onItemOpened(item);
        // Checked in order: a section item with at least one link opens its first link, then a
        // video plays, then any other item opens the detail screen.
        if (item.isSection() && item.getSectionLinks() != null && item.getSectionLinks().size() > 0) {
            FeedSectionLink fsl = item.getSectionLinks().get(0);
            SectionNavigator.fromLink(fsl).startFirstPage(activity, navFrom);
        } else if (item.isVideo()) {
            // The cast requires the activity to be a FlipboardActivity on this branch.
            VideoLauncher.playFeedItemVideo((FlipboardActivity) activity, null, null, item, null, navFrom, true);
        } else {
            Section section = new Section(item);
            // A section the user does not have yet is added as pending before the detail screen
            // opens with its remote ID.
            if (FlipboardManager.getInstanceStatic().getUser().getSection(section.tocSection.getRemoteid()) == null) {
                FlipboardManager.getInstanceStatic().getUser().addPendingSection(section);
            }
            activity.startActivity(createDetailIntent(activity, item.getId(), section.tocSection.getRemoteid(), false, navFrom));
        }
    }

    public static void openCuratorLikes(Context context, String userId, String navFrom) {
        User myUser = FlipboardManager.getInstanceStatic().getUser();
        // The signed-in user's own likes use the auth feed ID; another user's ID is appended
        // straight onto the curator likes ID.
        String feedID = myUser.uid.equals(userId) ? "auth/flipboard/curator%2Flikes" : "flipboard/curator%2Flikes" + userId;
        SectionNavigator.fromSectionIdParams(feedID, null,
                context.getString(AppResources.StringRes.profile_metric_likes_plural), null, null).startFirstPage(context, navFrom);
    }

    public static void openMagazine(Context context, Magazine magazine, String navFrom) {
        // Dummy magazines open a generic fragment screen titled with the magazine title instead of
        // a section feed.
        if (magazine.isDummyMagazine) {
            Intent intent = GenericFragmentActivity.createIntent(context, magazine.title,
                    12, navFrom);
            context.startActivity(intent);
        } else {
            SectionNavigator  sectionNavigator = SectionNavigator.fromSectionIdParams(
                    magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL);
            sectionNavigator.startFirstPage(context, navFrom);
        }
    }

    public static void openSectionById(Context context, String sectionId, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, null,
                16, navFrom);
        // Only the section ID is passed; the generic screen is started with a null title.
        intent.putExtra("extra_section_id", sectionId);
        context.startActivity(intent);
    }

    public static void openCompose(FlipboardActivity activity, FeedSectionLink sectionLink, String remoteId) {
        Intent intent = new Intent(activity, FlipComposeActivity.class);
        intent.putExtra("remoteId", remoteId);
        // The link's source URL is only added when a section link is given.
        if (sectionLink != null) {
            intent.putExtra("sectionLink", sectionLink.sourceURL);
        }
        activity.startActivity(intent);
    }

    public static void openProfile(Activity activity, String navFrom) {
        // Phones open the carousel on the profile target; other devices reuse the
        // table-of-contents activity, where CLEAR_TOP finishes any activities above an existing
        // instance.
        if (FlipboardManager.getInstanceStatic().isPhone()) {
            HomeCarouselActivity.Target target = new HomeCarouselActivity.Target.ProfileTarget();
            Intent intent = HomeCarouselActivity.createIntent(activity, navFrom, target);
            activity.startActivity(intent);
        } else {
            // set intent flags to bring instance of TabletTocActivity to the front
            Intent i= TabletTocActivity.Companion.createIntent(activity,TabletTocActivity.Action.OPEN_PROFILE);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(i);
        }
    }

    public static void openTiles(Activity activity, String navFrom) {
        // Same split as openProfile, but with the table-of-contents target on phones and the tiles
        // page on other devices.
        if (FlipboardManager.getInstanceStatic().isPhone()) {
            HomeCarouselActivity.Target target = new HomeCarouselActivity.Target.TocTarget();
            Intent intent = HomeCarouselActivity.createIntent(activity, navFrom, target);
            activity.startActivity(intent);
        } else {
            TabletTocActivity.Companion companion = TabletTocActivity.companion;
           Intent i= companion.createIntent(activity, TabletTocActivity.Action.OPEN_TILES_PAGE);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(i);
        }
    }

    public static void openHomeTab(Context context, String navFrom) {
        // Tablets open the user's cover stories section through the section navigator; other
        // devices open the carousel on the cover stories target.
        if (FlipboardManager.getInstanceStatic().isTablet()) {
            FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
            User user = flipboardManager.getUser();
            Section s = user.coverStoriesSection;
            SectionNavigator sectionNavigator = SectionNavigator.fromSection(s);
            sectionNavigator.startFirstPage(context, navFrom);
        } else {
            HomeCarouselActivity.Target target = new HomeCarouselActivity.Target.CoverStoriesTarget();
            Intent intent = HomeCarouselActivity.createIntent(context, navFrom, target);
            context.startActivity(intent);
        }
    }

    public static void openServiceList(Context context, ConfigService service, String pageKey, String title) {
        Intent serviceListIntent = new Intent(context, ServiceListActivity.class);
        // The service's id, the page key and the title are passed as extras to the service list
        // screen.
        serviceListIntent.putExtra("key_account_id", service.id);
        serviceListIntent.putExtra("key_pagekey", pageKey);
        serviceListIntent.putExtra("key_title", title);
        context.startActivity(serviceListIntent);
    }

    /**
     * Must match createSettingsIntent, which builds an action intent to broadcast when already
     * inside SettingsActivity and an explicit intent to start otherwise.
     */
    public static void openSettings(Context launchContext, int prefSectionKey, String dialogKey) {
        Intent intent = createSettingsIntent(launchContext, prefSectionKey, dialogKey);

        if (launchContext instanceof SettingsActivity) {
            launchContext.sendBroadcast(intent);
        } else {
            launchContext.startActivity(intent);
        }
    }

    /**
     * The kind of context decides whether the intent is an action broadcast or an explicit start
     * of SettingsActivity.
     */
    public static Intent createSettingsIntent(Context launchContext, int prefSectionKey, String dialogKey) {
        Intent intent;
        if (launchContext instanceof SettingsActivity) {
            intent = new Intent("fl_settings_change");
        } else {
            intent = new Intent(launchContext, SettingsActivity.class);
        }

        intent.putExtra("pref_section_key", prefSectionKey);
        if (dialogKey != null) {
            // setFlags replaces any flags already on the intent; NEW_TASK is set only when a
            // dialog key is passed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("pref_dialog", dialogKey);
        }

        return intent;
    }


    public static void openContentGuide(FlipboardActivity flipboardActivity, ContentDrawerListItemSection section) {
        // The navigation source is always recorded as the simple content guide.
        SectionNavigator sectionNavigator = SectionNavigator.fromDrawerItem(section);
        sectionNavigator.startFirstPage(flipboardActivity, "simple_content_guide");
    }

    public static void openWebLogin(Context context, Uri uri, String navFrom) {
        // The title comes from the app context rather than the passed context; the token URI is
        // added only when non-null.
        String base = FlipboardManager.getInstanceStatic().appContext.getString(AppResources.StringRes.authorize_web_login);
        Intent intent = GenericFragmentActivity.createIntent(context, base,
                13, navFrom);
        if (uri != null) {
            intent.putExtra("extra_token_uri", uri);
        }
        context.startActivity(intent);
    }

    public static void openWebView(Context context, String title, String url, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, title,
                27, navFrom);
        // The URL goes as an extra and the title as the screen title, with no check on either.
        intent.putExtra("extra_url", url);
        context.startActivity(intent);
    }

    public static void openLicenses(Context context, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context,
                context.getString(AppResources.StringRes.open_source_licenses), 15, navFrom);
        context.startActivity(intent);
    }

    /** The first launch activity depends on what platform we're on. */
    public static Intent createFirstLaunchIntent(Context context) {
        // Tablets start first launch on the category picker, other devices on the cover activity.
        boolean tablet2 = FlipboardManager.getInstanceStatic().isTablet();
        Class<?> activityClass = tablet2 ? FirstLaunchCategoryPickerActivity.class : FirstLaunchCoverActivity.class;
        return new Intent(context, activityClass);
    }
}
