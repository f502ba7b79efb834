/*
 * Holds app-wide tuning values as public fields whose initializers act as defaults; fields without
 * an initializer start as null, zero or false. The only behavior is getWebViewRefererString, which
 * turns a stored referer template that uses the "%@" placeholder into one that Java's
 * String.format accepts. Durations built from TimeUnit or by multiplying hours are in seconds.
 */
package flipboard.model;

import flipboard.json.BaseModel;
import flipboard.toolbox.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Configuration settings used to control knobs and behaviors inside the app.
 */
public class ConfigSetting extends BaseModel {
    public String AppMinimumVersion;
    public String AppLatestVersion;
    public String AppDownloadURL;

    public String AppRatingURL;
    public String AppRatingBriefingURL = "market://details?id=com.example.app";
    public float MinTimeToDisplayRateMe;
    public float MinTimeToDisplayRateMeAfterRateLater;

    public boolean InvalidateSessionWhenUserLogsOut = true;

    public int FeedFetchInitialItemCount = 10;
    public int FeedFetchLoadMoreItemCount = 20;

    public boolean LogUpdateFeedFailuresCausedByNetworkErrors = false;
    public int MaxFavoritesCount = 10;

    public int MaxSavedItemCount = 30;
    public int maxNumberWidgetItems = 30;
    public String AccountHelpURLString;
    /**
     * 18 * 60 * 60 evaluates to 64800 seconds; the int product is widened to long and fits easily.
     */
    public long MaxStateRestoreAgeSeconds = 18 * 60 * 60; //18 hours
    public String TermsOfUseURLString = "";
    public String PrivacyPolicyURLString = "";
    public String CopyrightUrl = "https://about.app.example/copyright/?fromApp=true";
    public String TrademarkUrl = "https://about.app.example/trademark/?fromApp=true";
    /**
     * The default is a one-element list rather than null, so the field is non-null on a fresh
     * instance.
     */
    public List<String> UserSupportBlackList = Utils.asList(new String[]{"1506401209"});

    public int ShortenedURLCharacterCount;

    public int confirmEmailPromptDelayDays = 7;
    public String WebViewRefererString;
    /**
     * TimeUnit.HOURS.toSeconds(24) gives 86400, so this interval is in seconds even though the
     * name carries no unit.
     */
    public long FollowDiscoveryInjectionMinimumRefreshInterval = TimeUnit.HOURS.toSeconds(24); // 24 hours
    /**
     * Starts as an empty list, not null, unlike TopicCountryCodes and the other list fields
     * further down that have no initializer.
     */
    public List<String> FollowDiscoveryTopicWhiteList = Utils.asList(new String[0]);
    public float UsageSessionRefreshInterval;
    /**
     * The permissions are kept as one comma-separated string rather than a list.
     */
    public String FacebookSingleSignOnReadPermissions = "read_stream,user_photos,friends_photos,user_likes,user_groups,read_friendlists,email";
    public String FacebookSingleSignOnPublishPermissions = "publish_stream,manage_pages";
    public List<String> PhotoSaveDomainBlacklist = Utils.asList(new String[]{"www.500px.com"});
    public boolean EnableSamsungSso;
    public String UsageV2Host = "https://ue.app.example/usage";
    public String BetaUsageV2Host = "https://ue-test.app.example/usage";
    public int NotificationFetchLimitOverride = 50;

    public long MagazineFetchInterval = 0;

    public int DaydreamFeedFetchInterval = 600;
    public int DaydreamFeedFetchIntervalMax = 7200;

    public int FeedFetchLibraryTimeoutInterval = 100;
    /**
     * This field and the other lists down to WebViewAppIntentBlacklist have no initializer, so
     * they are null until assigned.
     */
    public List<String> TopicCountryCodes;

    public List<String> TopicLocales;
    public List<String> TopicLanguageCodes;

    public List<String> SystemFontLanguages;

    public List<String> WebViewAppIntentBlacklist;

    public float PerformanceUsageSample = 0.01f;

    public List<String> PushNotificationSettings;
    public PushNotificationSettingInfo PushNotificationSettingsGrouped;
    public Map<String, Object> PushNotificationSettingsDefaults;
    public boolean EnableFlipHint = true;
    public int ArticlesOpenedBeforeDisplayingFlipHint = 2;
    public long PauseNetworkAfterBackgroundedDelay = 60;
    /**
     * Initialized from PauseNetworkAfterBackgroundedDelay, which works only because field
     * initializers run in declaration order. It takes the value 60 at construction, and a later
     * change to the non-Wifi field does not carry over.
     */
    public long PauseNetworkAfterBackgroundedDelayWifi = PauseNetworkAfterBackgroundedDelay;
    public int RefetchSectionsAndConfigJSONBackgroundDuration;

    public int HappyUserMinimumDaysSinceLastCrash = 7;
    public int HappyUserMinimumDetailViewsSinceLastCrash = 4;
    public boolean HappyUserHasOwnLocale = true;

    public int ActiveUserMinimumAppUsesPeriod = 7;
    public int ActiveUserMinimumAppUsesLastPeriod = 7;

    /**
     * 24 * 3600 = 86400 seconds and, on the next line, 96 * 3600 = 345600 seconds, which is one
     * day and four days.
     */
    public long FirstRunNotificationInitialDelay = 24 * 3600;
    public long FirstRunNotificationRepeatDelay = 96 * 3600;
    public int FirstRunNotificationMaxTimes = 3;
    /**
     * The default is an empty, mutable HashMap, so lookups on a fresh instance find nothing rather
     * than failing on null.
     */
    public Map<String, List<Integer>> AdPacing = new HashMap<>();
    public boolean ModifyUserAgentForTabletServiceLogin = true;
    public int MaxNumberEmailsPerLookupRequest = 100;
    public String DefaultMagazineImageURLString = "https://cdn.app.example/assets/invite-contributor/empty-page-background.jpg";

    public boolean AllowUsingPreloadedArticleContent = true;
    public boolean AllowSharingImageData = true;

    public int MaxTimesToDisplayRateMe = 2;
    public boolean EnableWebViewJavascript = true;
    public boolean BlockAdsInWebViews = true;
    public String AdBlockListUrl = "https://cdn.app.example/dev_O/blocklist/domains.txt";

    public int BriefingTopicCardRowLimit = 3;
    public boolean InstallFlipboardShortcutFromBriefing = true;
    public boolean EnableFlipboardIconInAppDrawerFromBriefing = true;
    public boolean DisableNetworkingWhenPaused = false;
    /**
     * 30 minutes is 1800 seconds; the 7 days on the next line is 604800 seconds.
     */
    public long BriefingAutoRefreshTimeoutSeconds = TimeUnit.MINUTES.toSeconds(30);
    public long BriefingHideTopicCardAfterDismissTimeoutSeconds = TimeUnit.DAYS.toSeconds(7);
    public boolean EnableBrandSafetyPerformanceTracking = true;
    public boolean EnablePaginationPerformanceTracking = true;
    public List<PinWrapper> Pins;
    public boolean EnableGroupNotification = true;
    public boolean EnableBriefingAds = false;
    public int BriefingAdsLimit = 4;
    public long BriefingMraidAdsTimeoutSeconds = 5;
    public long DfpMraidAdsTimeoutSeconds = 5;
    public boolean DisableOpenMeasurementSDK = false;
    public boolean EnableRainbowUnderlineInHome = false;
    public boolean EnableAdXNativeVideoAd = true;
    /**
     * 24 hours is 86400 seconds.
     */
    public long BriefingShowPersistentVideoTimeoutSeconds = TimeUnit.HOURS.toSeconds(24);
    public boolean EnableBriefingPersistentVideoAds = false;
    public long PersistentVideoDurationLimitSeconds = 15;

    /**
     * The fields from here down have no initializer, so they read as null or 0 until set.
     */
    public String FeedTemplateHTMLURLString;
    public int MaxUpdateAlerts;
    public int MinLaunchesToDisplayUpdate;
    public int MinLaunchesToDisplayRateMe;

    /**
     * Returns the web view referer string as a Java format string, or an empty string if none is set.
     */
    public String getWebViewRefererString() {
        // Every "%@" is replaced, not only the first. For example, "a=%@&b=%@" becomes
        // "a=%s&b=%s", ready for String.format with two arguments. A null template yields the
        // empty string rather than null.
        String res = "";
        if (WebViewRefererString != null) {
            // Replace "%@" with the Java format specifier "%s"
            res = WebViewRefererString.replace("%@", "%s");
        }
        return res;
    }
}
