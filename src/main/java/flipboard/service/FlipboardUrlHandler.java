package flipboard.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.LoginCallback;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.CoreInitializer;
import flipboard.res.AppResources;
import flipboard.create_magazine.CreateCustomMagazineActivity;
import flipboard.gui.ProgressToast;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.SectionNavigator;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.home.TabletTocActivity;
import flipboard.model.LengthenURLResponse;
import flipboard.notifications.NotificationHelper;
import flipboard.remoteservice.LibraryHelper;
import flipboard.toolbox.CompressionUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Utils;
import flipboard.toolbox.ErrorSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountHelper;
import flipboard.util.DeepLinkHandler;
import flipboard.util.IntentLauncher;
import flipboard.util.Log;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rx.android.schedulers.AndroidSchedulers;

/**
 * All work happens in onCreate, which finishes the activity at its end, so this routing activity
 * does not remain in the task whatever the link turns out to be.
 */
public class FlipboardUrlHandler extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any of the FlipboardManager calls below, which every branch of the routing
        // depends on.
        CoreInitializer.initialize(this);

        Intent intent = getIntent();
        Uri uri = null;
        String navFrom = null;
        // Read here but used only by the showsection branch, where it is copied onto the section's
        // launch intent.
        boolean launchedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false);

        uri = intent.getData();
        
        // The source chain below takes the first match: a notification bundle, then the sstream
        // scheme, then a from query parameter, then utm_source=email, else the flipboard_nav_from
        // extra or external_link. navFrom and the manager's nav source can differ, as in the from
        // branch where navFrom carries the query value but the nav source is flipboard_data_lib.
        Bundle notificationUsage = intent.getBundleExtra("extra_notification_usage");
        if (notificationUsage != null) {
            // the duration, which is maintained by using timeReceived, is computed
            UsageEvent usage = UsageEvent.create(UsageEvent.EventAction.system_notification,
                    UsageEvent.EventCategory.push_message);
            usage.set(UsageEvent.CommonEventData.method, "clicked");
            // Every key of the notification bundle is copied onto the event, so the notification
            // itself decides which extra fields are reported.
            for (String key : notificationUsage.keySet()) {
                usage.set(key, notificationUsage.get(key));
            }

            long timeReceived = notificationUsage.getLong("timeReceived", 0);
            // A missing timeReceived reads as 0 and skips time_spent; e.g. a message received at
            // 1,000,000 ms and tapped at 1,004,500 ms records 4500.
            if (timeReceived > 0) {
                long timeSpent = System.currentTimeMillis() - timeReceived;
                usage.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            usage.submit();
            navFrom = "pushNotification";
            FlipboardManager.getInstanceStatic().setNavSource("push_notification");
            // When the intent lacks a notification id, -1 is what gets passed to the dismiss call.
            NotificationHelper.dismissNotification(this, intent.getIntExtra("extra_notification_id", -1));

        } else if (uri != null && uri.getScheme() != null && uri.getScheme().equals("sstream")) {
            navFrom = "sstream";
            FlipboardManager.getInstanceStatic().setNavSource("sstream");

        } else if (uri != null && uri.getQueryParameter("from") != null) {
            navFrom = uri.getQueryParameter("from");
            FlipboardManager.getInstanceStatic().setNavSource("flipboard_data_lib");

        } else if (uri != null && "email".equals(uri.getQueryParameter("utm_source"))) {
            navFrom = "email";
            FlipboardManager.getInstanceStatic().setNavSource("email");

        } else {
            // Callers inside the app can tag the source with this extra; anything without it
            // counts as an external link.
            navFrom = intent.getStringExtra("flipboard_nav_from");
            if (navFrom == null) {
                navFrom = "external_link";
            }
            FlipboardManager.getInstanceStatic().setNavSource(navFrom);
        }

        // onCreate passes false for fromExternal, while handleUrl passes true. If the link is not
        // handled, LaunchActivity is started with CLEAR_TOP so the tap still opens the app.
        if (!handleUrlWithOptions(this, uri, navFrom, intent, false, launchedFromSeneca)) {
            Intent intent2 = LaunchActivity.createIntent(this, navFrom);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent2);
        }
        // Called on every path, after any activity has been started, so this activity never stays
        // behind the screen it launched.
        finish();
    }

    /**
     * Entry for links met inside the app; it returns whether the link was handled and leaves any
     * fallback to the caller, with the sstream-open flag always off.
     */
    public static boolean handleUrl(final Context context, Uri uri, final String navFrom, final Intent intent) {
        return handleUrlWithOptions(context, uri, navFrom, intent, true, false);
    }

    private static boolean handleUrlWithOptions(final Context context, Uri uri, final String navFrom, final Intent intent, boolean fromExternal, boolean launchedFromSeneca) {
        while (uri == null || uri.isHierarchical()) {
            if (uri != null) {
                // set last nav target
                FlipboardManager.getInstanceStatic().lastNavTarget = uri.toString();
            }
            Log.log(Log.Level.DEBUG, "Handle url, app user id is %s, url is %s", Log.redact(5, FlipboardManager.getInstanceStatic().getUser().uid), uri);

            // Intent actions take priority over the URI: each of these three checks runs before
            // any host routing and returns true when it matches.
            if (intent != null) {
                // app indexing etc
                if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                    // During first launch the search is not run; instead a toast naming the app is
                    // shown and LaunchActivity is brought forward with CLEAR_TOP and SINGLE_TOP so
                    // an existing instance is reused.
                    if (!FlipboardManager.getInstanceStatic().isFirstLaunch()) {
                        // Google search action
                        SearchPhoneActivity.startSearch(context, intent.getStringExtra("query"));
                    } else {
                        String toastMessage = context.getString(AppResources.StringRes.login_alert_generic_action_msg);
                        ProgressToast.makeText(context, Format.format(toastMessage, context.getString(AppResources.StringRes.flipboard_app_title)), 0).show();
                        Intent intent2 = new Intent(context, LaunchActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent2);
                    }
                    return true;

                } else if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(intent.getAction())) {
                    IntentLauncher.openSettings(context, 0, "pref_reduce_data");
                    return true;
                } else if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory("android.intent.category.NOTIFICATION_PREFERENCES")) {
                    IntentLauncher.openSettings(context, 1, null);
                    return true;
                }
            }
            // Links with a non-empty host are routed by scheme and host; a null URI or one with an
            // empty host goes to the final branch, which opens LaunchActivity.
            if (uri != null && uri.getHost() != null && uri.getHost().length() != 0) {
                if (uri.getScheme().equals("sstream") && uri.getHost() != null && uri.getHost().equals("storyitem")) {
                    Log.log(Log.Level.DEBUG, "Handle url from sstream/fliplib: %s", uri.toString());
                    String itemId = uri.getLastPathSegment();
                    String originSectionId = uri.getQueryParameter("source");
                    String magazineSectionId = uri.getQueryParameter("item_section_id");
                    // item_section_id wins over source; e.g. source=a and item_section_id=b open
                    // the item in b and record a as origin. With neither present the link is left
                    // unhandled.
                    String magazineSectionId2 = magazineSectionId != null ? magazineSectionId : originSectionId;
                    if (magazineSectionId2 == null) {
                        return false;
                    }
                    // A placeholder section built from the query's title, imageURL and private
                    // values is added when the user lacks it, so the detail screen has a section
                    // to load the item from.
                    if (FlipboardManager.getInstanceStatic().getUser().getSectionById(magazineSectionId2) == null) {
                        Section section = new Section(
                                magazineSectionId2,
                                null,
                                uri.getQueryParameter("title"),
                                "twitter",
                                uri.getQueryParameter("imageURL"),
                                "true".equals(uri.getQueryParameter("private"))
                        );
                        FlipboardManager.getInstanceStatic().getUser().addSection(section);
                    }
                    Intent detailIntent = IntentLauncher.createDetailIntent(context, itemId, magazineSectionId2, false, navFrom);
                    // These extras mark the detail screen as opened from an sstream link and ask
                    // it to fetch the section fresh.
                    detailIntent.putExtra("section_fetch_new", true);
                    detailIntent.putExtra("extra_launched_by_sstream", true);
                    detailIntent.putExtra("launched_by_flipboard_activity", true);
                    // Origin data is attached only when the item's section differs from the origin
                    // section id.
                    if (!magazineSectionId2.equals(originSectionId)) {
                        detailIntent.putExtra("extra_origin_section_id", originSectionId);
                        String sectionTitle = uri.getQueryParameter("section_title");
                        String title = uri.getQueryParameter("title");
                        if (title != null) {
                            detailIntent.putExtra("extra_flipboard_button_title", title);
                        }
                        // Title fallbacks: section_title, else title, else the content-guide
                        // string. E.g. title=News with no section_title names the origin section
                        // News. In the last case the string is assigned to title too, but the
                        // button-title extra was decided above, so it stays unset.
                        if (sectionTitle == null) {
                            if (title == null) {
                                String str = context.getString(AppResources.StringRes.content_guide_title);
                                sectionTitle = str;
                                title = str;
                            } else {
                                sectionTitle = title;
                            }
                        }
                        Section section = FlipboardManager.getInstanceStatic().getUser().getSectionById(originSectionId);
                        if (section == null) {
                            section = new Section(
                                    originSectionId,
                                    null,
                                    sectionTitle,
                                    "flipboard",
                                    uri.getQueryParameter("imageURL"),
                                    "true".equals(uri.getQueryParameter("private"))
                            );
                            FlipboardManager.getInstanceStatic().getUser().addSection(section);
                        }
                    }
                    context.startActivity(detailIntent);
                    // Set after the detail screen starts, overriding the nav source onCreate chose
                    // for this link.
                    FlipboardManager.getInstanceStatic().setNavSource("sstream");
                    return true;
                } else {
                    String host = uri.getHost();
                    // For hosts ending in magazine.example: accounts hosts are left unhandled,
                    // share paths open the share screen, email-campaign paths log a click, and any
                    // other path is resolved as a section.
                    if (host != null && host.endsWith("magazine.example")) {
                        String path = uri.getPath();
                        // Returning false hands the link back to the caller, so onCreate starts
                        // LaunchActivity.
                        if (host.startsWith("accounts")) {
                            return false;
                        } else if (path.startsWith(context.getString(AppResources.StringRes.share_link_path_prefix))) {
                            // The url parameter is forwarded as share text as is; when absent the
                            // extra is simply null.
                            String url = uri.getQueryParameter("url");
                            Intent intent2 = new Intent(context, ShareActivity.class);
                            intent2.putExtra(Intent.EXTRA_TEXT, url);
                            intent2.putExtra("flipboard.extra.navigating.from", "detail");
                            context.startActivity(intent2);
                            return true;
                            // Email Deep Link
                        } else if (path.startsWith(context.getString(AppResources.StringRes.email_campaign_path_prefix))
                                || path.startsWith(context.getString(AppResources.StringRes.flemail_campaign_path_prefix))) {
                            if (uri.getQueryParameter("section_url") != null) {
                                String sectionUrl = uri.getQueryParameter("section_url");
                                Log.getLog("urlhandler").info("section_url: %s", sectionUrl);
                                String type = uri.getQueryParameter("utm_medium");
                                String part = uri.getQueryParameter("part");
                                String position = uri.getQueryParameter("position");
                                String subPart = uri.getQueryParameter("sub_part");
                                // target_id joins whichever parts are present with slashes; e.g.
                                // part=top, position=2, sub_part=img gives top/2/img, while
                                // position=2 alone gives /2.
                                StringBuilder targetId = new StringBuilder();
                                if (part != null) {
                                    targetId.append(part);
                                }
                                if (position != null) {
                                    targetId.append("/");
                                    targetId.append(position);
                                }
                                if (subPart != null) {
                                    targetId.append("/");
                                    targetId.append(subPart);
                                }
                                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email,
                                        UsageEvent.ProductType.notification)
                                        .set(UsageEvent.CommonEventData.type, type)
                                        .set(UsageEvent.CommonEventData.target_id, targetId.toString())
                                        .set(UsageEvent.CommonEventData.url, sectionUrl)
                                        .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app).submit();
                                // Re-running the loop routes the embedded link as if it had been
                                // opened directly, including the intent-action checks and the
                                // lastNavTarget update.
                                if (sectionUrl.startsWith("flipboard://")) {
                                    uri = Uri.parse(sectionUrl);
                                    continue;
                                }
                            }
                        } else {
                            // Resolve any other url on this host as a section
                            SectionNavigator.fromSectionId("resolve/flipboard/url/" + CompressionUtil.compress(uri.toString()))
                                    .startFirstPage(context, navFrom);
                            // The section id is the resolve/flipboard/url/ prefix plus the
                            // compressed full URL, so the original link travels inside the id to
                            // the section that is started.
                            return true;
                        }

                    }
                    // Short links are lengthened asynchronously: the request runs on the io
                    // scheduler, results arrive on the main thread, and the method returns true at
                    // once, before the outcome is known. The subscriber holds context and intent
                    // until the response comes back.
                    if (host != null && host.equalsIgnoreCase("short.example")) {
                        String shortLink = uri.toString();
                        FlipboardManager.getInstanceStatic().getFlapClient().lengthenUrl(shortLink)
                                .subscribeOn(rx.schedulers.Schedulers.io())
                                .compose(FlipboardManager.getInstanceStatic().getNetworkManager().createRequestTransformer("lengthen url"))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ErrorSubscriber<LengthenURLResponse>() {
                                    @Override
                                    public final void onNext(LengthenURLResponse lengthenURLResponse) {
                                        // An invalid response is routed through onError, so a bad
                                        // payload and a failed request show the same toast.
                                        if (DeepLinkHandler.isValidResponse(lengthenURLResponse)) {
                                            DeepLinkHandler.openResult(context, lengthenURLResponse.result, navFrom, intent);
                                        } else {
                                            onError(new RuntimeException());
                                        }
                                    }

                                    @Override
                                    public final void onError(Throwable throwable) {
                                        ProgressToast toast = new ProgressToast(context);
                                        toast.setText(AppResources.StringRes.compose_url_shorten_error);
                                        toast.show();
                                    }
                                });
                        return true;
                    } else if ("flipboard".equalsIgnoreCase(uri.getScheme())) {
                        switch (host.toLowerCase()) {
                            case "addsection":
                                return addSection(context, uri);
                            case "showsignin":
                                String serviceId = uri.getQueryParameter("service");
                                if (serviceId == null) {
                                    Log.main.warning("No service launching sign in activity: uri=%s", uri);
                                    return false;
                                }
                                // subscribe is matched case-insensitively, and its extra is added
                                // only when true; from defaults to usageSocialLoginOriginUrl.
                                boolean subscribeAfterLogin = "true".equalsIgnoreCase(uri.getQueryParameter("subscribe"));
                                Intent loginIntent = new Intent(context, ServiceLoginActivity.class);
                                loginIntent.putExtra("service", serviceId);
                                String openedFrom = uri.getQueryParameter("from");
                                if (openedFrom == null) {
                                    openedFrom = "usageSocialLoginOriginUrl";
                                }
                                loginIntent.putExtra("extra_usage_login_opened_from", openedFrom);
                                if (subscribeAfterLogin) {
                                    loginIntent.putExtra("subscribe", true);
                                }
                                // For one particular service id opened from the end-of-article
                                // HTML inside a detail screen, that detail screen is closed before
                                // the login screen starts.
                                if ("nytimes".equalsIgnoreCase(serviceId) && "flipmagEndOfArticleHTML".equalsIgnoreCase(uri.getQueryParameter("from"))
                                        && context instanceof DetailActivity) {
                                    ((Activity) context).finish();
                                }

                                // An optional token is forwarded to the login screen unchanged.
                                String token = uri.getQueryParameter("token");
                                if (token != null) {
                                    loginIntent.putExtra("extra_query_parameter_token", token);
                                }
                                context.startActivity(loginIntent);
                                return true;
                            case "showprofile":
                                // During first launch the profile is replaced by the first-launch
                                // flow, reordered to the front rather than recreated.
                                if (!FlipboardManager.getInstanceStatic().isFirstLaunch()) {
                                    IntentLauncher.openProfile((Activity) context, navFrom);
                                } else {
                                    Intent firstLaunchIntent = IntentLauncher.createFirstLaunchIntent(context);
                                    firstLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    context.startActivity(firstLaunchIntent);
                                }
                                return true;
                            case "shownotificationsettings":
                                // Both settings screens are started, the second on top of the
                                // first.
                                IntentLauncher.openSettings(context, 0, null);
                                IntentLauncher.openSettings(context, 1, null);
                                return true;
                            case "showverifyemail":
                                ConfirmEmailHeaderView.bypassConfirmEmailPrompt();
                                IntentLauncher.openProfile((Activity) context, navFrom);
                                return true;
                            case "showhomefeed":
                                IntentLauncher.openHomeTab(context, navFrom);
                                return true;
                            case "showtopicpicker":
                            case "showfindpassion":
                                // Phones only; on tablets false is returned, so the caller's
                                // fallback applies.
                                if (FlipboardManager.getInstanceStatic().isPhone()) {
                                    // Launch the create board carousel screen.
                                    context.startActivity(
                                            HomeCarouselActivity.createIntent(
                                                    context,
                                                    navFrom,
                                                    new HomeCarouselActivity.Target.CreateBoardTarget()));
                                    return true;
                                } else {
                                    return false;
                                }
                            case "showtoc":
                                IntentLauncher.openTiles((Activity) context, navFrom);
                                return true;
                            case "showconnectsocial":
                                IntentLauncher.openTiles((Activity) context, navFrom);
                                return true;
                            case "showsignup":
                                // First launch outside briefing goes to the first-launch flow;
                                // otherwise LaunchActivity when account login is unavailable, else
                                // the account login screen tagged push_notification. Every path
                                // through this case returns true.
                                if (FlipboardManager.getInstanceStatic().isFirstLaunch()
                                        && !FlipboardManager.getInstanceStatic().isInBriefing()) {
                                    Intent firstLaunch = IntentLauncher.createFirstLaunchIntent(context);
                                    firstLaunch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    context.startActivity(firstLaunch);
                                } else {
                                    if (!AccountHelper.canUseAccountLogin()) {
                                        Intent intent2 = LaunchActivity.createIntent(context, navFrom);
                                        intent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        context.startActivity(intent2);
                                        return true;
                                    } else {
                                        AccountLoginActivity.start(context, "push_notification", new LoginCallback(null));
                                    }
                                }
                                return true;
                            case "showcontentguide":
                                // Needs an Activity context, because the same activity also sets a
                                // slide-up transition right after the start.
                                Activity activity = (Activity) context;
                                activity.startActivity(GenericFragmentActivity.createIntent(activity, null, 26, navFrom));
                                activity.overridePendingTransition(AppResources.AnimRes.slide_in_from_bottom, AppResources.AnimRes.stay);
                                return true;
                            case "showfriendfinder":
                                IntentLauncher.openFindPeople(context, FlipboardManager.getInstanceStatic().getUser().uid, "app_link");
                                return true;
                            case "showsearch":
                                // A missing term passes null on to the search.
                                String query = uri.getQueryParameter("term");
                                SearchPhoneActivity.startSearch(context, query);
                                return true;
                            case "openurl":
                                String url = uri.getQueryParameter("url");
                                // A missing url is unhandled; any other value is opened with a
                                // plain VIEW intent, so the system picks the app that shows it.
                                if (url == null) {
                                    return false;
                                }
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(browserIntent);
                                return true;
                            case "authorize":
                                IntentLauncher.openWebLogin(context, uri, "app_link");
                                return true;
                            case "showlibraryitem":
                                String category = uri.getQueryParameter("category");
                                String locale = uri.getQueryParameter("locale");
                                String contentType = uri.getQueryParameter("contentType");
                                String itemId = uri.getQueryParameter("itemId");
                                // The library helper's result becomes this link's handled flag
                                // directly.
                                return LibraryHelper.openLibraryItem(context, category, locale, contentType, itemId);
                            case "showcreategroupmagazine":
                                String rootTopicId = uri.getQueryParameter("rootTopicId");
                                String title = uri.getQueryParameter("title");
                                // The origin section id comes from the intent, not the URI;
                                // without it the home tab is opened first and the create screen is
                                // started on top of it.
                                String originSectionId = intent != null ? intent.getStringExtra("extra_origin_section_id") : null;
                                if (originSectionId == null) {
                                    IntentLauncher.openHomeTab(context, navFrom);
                                }
                                CreateCustomMagazineActivity.Launcher launcher = CreateCustomMagazineActivity.Launcher;
                                CreateCustomMagazineActivity.Type type = CreateCustomMagazineActivity.Type.GroupMagazine;
                                launcher.start((Activity) context, type, false, navFrom,
                                        1338, rootTopicId,
                                        title, originSectionId);
                                return true;
                            case "showsection":
                                Log.getLog("urlhandler").debug("Launching section from flipboard:// link: " + uri);
                                Log.log(Log.Level.DEBUG, "Handle url open section from flipboard:// link: %s", uri);
                                String path2 = uri.getPath();
                                // The path needs at least one character after the leading slash; a
                                // path of just the slash is rejected.
                                if (path2.length() <= 1) {
                                    Log.main.warning("Bad flipboard URI: uri=%s", uri);
                                    return false;
                                }

                                // back names a section that is opened behind the target and is
                                // also stored on the target's launch intent.
                                final String back = uri.getQueryParameter("back");

                                String sectionIdFromPath = path2.substring(1);
                                String subPathOfUrl = null;
                                // getPath returns the decoded path, so an encoded question mark
                                // shows up here; e.g. a path /mag?abc gives section id mag, with
                                // mag?abc kept as the sub-path.
                                int subPathIndex = sectionIdFromPath.indexOf('?');
                                if (subPathIndex != -1) {
                                    subPathOfUrl = sectionIdFromPath;
                                    sectionIdFromPath = sectionIdFromPath.substring(0, subPathIndex);
                                }

                                String queryParameter = uri.getQueryParameter("feedType");
                                Section sectionForId = FlipboardManager.getInstanceStatic().getUser().getSectionById(sectionIdFromPath);
                                // An unknown section is built from the intent's section_title,
                                // else the title parameter, plus feedType, imageURL and private,
                                // and is then added to the user.
                                if (sectionForId == null) {
                                    // it's a section we aren't subscribed to
                                    String sectionTitle = null;
                                    if (intent != null) {
                                        sectionTitle = intent.getStringExtra("section_title");
                                    }
                                    if (sectionTitle == null) {
                                        sectionTitle = uri.getQueryParameter("title");
                                    }
                                    sectionForId = new Section(
                                            sectionIdFromPath,
                                            queryParameter,
                                            sectionTitle,
                                            "flipboard",
                                            uri.getQueryParameter("imageURL"),
                                            "true".equals(uri.getQueryParameter("private"))
                                    );

                                    // Its first fetch, on adding, already carries the sub-path (a magazine invite's token).
                                    sectionForId.overrideRemoteId = subPathOfUrl;
                                    FlipboardManager.getInstanceStatic().getUser().addSection(sectionForId);
                                }

                                // A sub-path also applies to a section the user already had, and
                                // its last update time is reset to 0.
                                if (subPathOfUrl != null) {
                                    sectionForId.overrideRemoteId = subPathOfUrl;
                                    sectionForId.setLastUpdateTime2(0);
                                }

                                String apiPartner = null;
                                boolean skipQuickJump = false;
                                // Quick jump is skipped for one specific partner at apiVersion 2,
                                // or, when no partner is given, when the section id contains
                                // sstreamitem; any partner also sets the nav source.
                                if (intent != null) {
                                    apiPartner = intent.getStringExtra("apiPartner");
                                    int apiVersion = intent.getIntExtra("apiVersion", 0);
                                    if (apiPartner != null) {
                                        skipQuickJump = apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2;
                                        FlipboardManager.getInstanceStatic().setNavSource("flipboard_data_lib");
                                    } else {
                                        skipQuickJump = sectionIdFromPath.contains("sstreamitem");
                                    }
                                    Log.log(Log.Level.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                                }

                                // Without a partner extra, one specific from value on the URI
                                // gives the same nav source and skips quick jump.
                                if (apiPartner == null) {
                                    String from = uri.getQueryParameter("from");
                                    if (from != null && from.equals("samsung_my_magazine")) {
                                        FlipboardManager.getInstanceStatic().setNavSource("flipboard_data_lib");
                                        skipQuickJump = true;
                                    }
                                }

                                // Open the "back" section first so it sits behind the target section
                                if (back != null) {
                                    SectionNavigator.fromSectionId(back).startFirstPage(context, "single_item_back");
                                }

                                // Copied into a final local because the anonymous callback below
                                // can only capture effectively final variables.
                                final boolean skipJump = skipQuickJump;
                                // The callback receives the section's launch intent and adds the
                                // sstream-open flag, the quick-jump choice and the back section
                                // id; the intent parameter shadows the method's own intent.
                                SectionNavigator.fromSection(sectionForId).launch(context, navFrom, -1, new Function1<Intent, Unit>() {
                                    public final Unit invoke(Intent intent) {
                                        if (launchedFromSeneca) {
                                            intent.putExtra("opened_from_seneca", true);
                                        }
                                        intent.putExtra(FlipboardActivity.EXTRA_SKIP_QUICK_JUMP, skipJump);
                                        intent.putExtra("launched_by_flipboard_activity", true);
                                        intent.putExtra(FlipboardActivity.EXTRA_BACK_SECTION_ID, back);
                                        return Unit.INSTANCE;
                                    }
                                });

                                // A section opened while still in first launch leaves a preference
                                // flag behind; commit writes it synchronously.
                                if (FlipboardManager.getInstanceStatic().isFirstLaunch()) {
                                    Log.log(Log.Level.DEBUG, "Handle url: opened section but still in first launch mode", new Object[0]);
                                    FlipboardManager.getDefaultPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                                }
                                return true;
                            default:
                                return false;
                        }
                    } else {
                        // Any other scheme with a host is not handled.
                        Log.main.warning("not a flipboard:// scheme; %s", uri);
                        return false;
                    }
                }
            } else {
                // No usable host: always launch LaunchActivity
                boolean showToast = false;
                // NEW_TASK is required because context may not be an Activity here, as when
                // handleUrl is called with an application context.
                Intent intent2 = LaunchActivity.createIntent(context, navFrom);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (uri != null) {
                    // A non-blank confirmedEmailAddress is passed on to LaunchActivity and
                    // suppresses the follow-up task below.
                    String confirmedEmailAddress = uri.getQueryParameter("confirmedEmailAddress");
                    if (!Utils.isBlank(confirmedEmailAddress)) {
                        intent2.putExtra("confirmedEmailAddress", confirmedEmailAddress);
                        showToast = true;
                    }
                }
                context.startActivity(intent2);
                // Without that address and with an Activity context, a task queued through
                // FlipboardManager.post refreshes the magazines section and opens notifications:
                // TabletTocActivity on tablets, the home carousel on phones.
                if (!showToast && context instanceof Activity) {
                    final Activity activity2 = (Activity) context;
                    FlipboardManager.getInstanceStatic().post(new Runnable() {
                        @Override
                        public void run() {
                            Section magazines = FlipboardManager.getInstanceStatic().getUser().getMagazinesSection();
                            if (magazines != null) {
                                SectionUpdater.refreshAuto(magazines, false);
                            }

                            Intent intent2;
                            if (FlipboardManager.getInstanceStatic().isTablet()) {
                                intent2 = TabletTocActivity.Companion.createIntent(activity2, TabletTocActivity.Action.OPEN_NOTIFICATIONS);
                            } else {
                                intent2 = HomeCarouselActivity.createIntent(activity2, navFrom, new HomeCarouselActivity.Target.NotificationsTarget());
                            }
                            activity2.startActivity(intent2);
                        }
                    });
                }
                return true;
            }
        }
        // Reached only for a non-null opaque URI, since every null or hierarchical case returns or
        // continues inside the loop.
        return false;
    }

    public static boolean addSection(Context context, Uri uri) {
        Log.getLog("urlhandler").debug("Add section from flipboard:// link: " + uri);
        String path = uri.getPath();
        if (path.length() > 1) {
            String sectionIdFromPath = path.substring(1);

            if (FlipboardManager.getInstanceStatic().getUser().getSectionById(sectionIdFromPath) == null) {
                Section partner = new Section(
                        sectionIdFromPath,
                        null,
                        uri.getQueryParameter("title"),
                        "flipboard",
                        uri.getQueryParameter("imageURL"),
                        "true".equals(uri.getQueryParameter("private"))
                );
                String from = uri.getQueryParameter("from");
                // The link's from parameter is passed to the subscription, or app_link when the
                // link has none.
                FlipboardManager.getInstanceStatic().getUser().subscribe(partner, true, true, (from == null) ? "app_link" : from, null, null);
            }

            // The following toast appears even when the section already existed; contexts that are
            // not a FlipboardActivity get no toast, and true is returned either way.
            if (context instanceof FlipboardActivity) {
                String message = context.getResources().getString(AppResources.StringRes.following_title);
                ProgressToast.showInfoToast((FlipboardActivity) context, message);
            }
            return true;
        }
        // An empty path or just a slash ends here and is reported as unhandled.
        Log.main.warning("Bad flipboard URI: uri=%s", uri);
        return false;
    }
}
