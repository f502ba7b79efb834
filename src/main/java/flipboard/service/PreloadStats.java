/*
 * Counts article preload traffic and checks whether feed items can be shown. prefetchItem gets an
 * item's urls from getOfflineUrls and counts each download into the magazine, RSS or other counter
 * pair. flushPreloadStats reports each counter pair with a non-zero count as a usage event, then
 * resets it. The use and share counters are public so other code can add to them. The remaining
 * static helpers rewrite proxy urls, collect topic ids and validate items; isValidItem recurses
 * into referenced and child items.
 */
package flipboard.service;

import android.text.TextUtils;

import flipboard.json.JsonUtil;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.toolbox.Utils;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ErrorReporter;
import flipboard.util.HttpDownloader;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import rx.functions.Action1;

public final class PreloadStats {
    public static final List<String> postTypes = Utils.asList("post", "status", "image", "video", "album", "audio", "section", "sectionCover");
    public static final List<String> pageboxTypes = Utils.asList("pageboxList", "pageboxGrid", "pageboxAddService", "pageboxCreateAccount", "pageboxFindFriends", "pageboxCarousel", "pageboxCompleteProfile");
    /**
     * Counters come in count and byte pairs per kind of content. They are atomic so that additions
     * are not lost against the getAndSet resets done in submitPreloadStats.
     */
    private static final AtomicInteger magazinePreloadCount = new AtomicInteger();
    private static final AtomicLong magazinePreloadBytes = new AtomicLong();
    public static final AtomicInteger magazineUseCount = new AtomicInteger();
    public static final AtomicLong magazineUseBytes = new AtomicLong();
    private static final AtomicInteger rssPreloadCount = new AtomicInteger();
    private static final AtomicLong rssPreloadBytes = new AtomicLong();
    public static final AtomicInteger rssUseCount = new AtomicInteger();
    public static final AtomicLong rssUseBytes = new AtomicLong();
    private static final AtomicInteger otherPreloadCount = new AtomicInteger();
    private static final AtomicLong otherPreloadBytes = new AtomicLong();
    public static final AtomicInteger otherUseCount = new AtomicInteger();
    public static final AtomicLong otherUseBytes = new AtomicLong();
    public static final AtomicInteger shareImageCount = new AtomicInteger();
    public static final AtomicLong shareImageBytes = new AtomicLong();
    /**
     * A ready-made Rx action that passes each item to prefetchItem.
     */
    public static final Action1<FeedItem> prefetchCallback = new Action1<FeedItem>() {
        @Override
        public final void call(FeedItem item) {
            PreloadStats.prefetchItem(item);
        }
    };

    /**
     * An activity item is replaced by the item it refers to. Null and other items pass through
     * unchanged.
     */
    public static FeedItem resolveActivityItem(FeedItem item) {
        return item != null && item.isActivityItem() ? item.getRefersTo() : item;
    }

    /**
     * On phones the phone form-factor parameter is appended, only once. With the proxy preference
     * on and a server on the default host, only the url prefix is switched to the beta path. With
     * any other server, a url containing /flipmag?url= keeps only what follows that marker. That
     * remainder is appended after the server and the articleproxy path. The %3F and %3D there are
     * percent-encoded ? and =, so the inner url travels as a single query value.
     */
    public static String proxyUrl(String url) {
        if (!FlipboardManager.getInstanceStatic().isTablet() && !url.contains("&formFactor=phone"))
            url = url + "&formFactor=phone";

        if (FlipboardManager.getInstanceStatic().getDefaultPreferences().getBoolean("use_flipmag_proxy", false)) {
            String server = FlipboardManager.getInstanceStatic().getDefaultPreferences().getString("flipmag_proxy_server", "https://cdn.app.example/flipmag-beta/flipmag");
            if (server.contains("cdn.app.example")) {
                url = url.replace("https://cdn.app.example/flipmag", "https://cdn.app.example/flipmag-beta/flipmag");
            } else {
                int removeIdx;
                if ((removeIdx = url.indexOf("/flipmag?url=")) >= 0) {
                    url = url.substring(removeIdx + "/flipmag?url=".length());
                }

                url = server + "/?url=tools/articleproxy/proxy.php%3Furl%3D" + url;
            }
        }

        return url;
    }

    public static void prefetchItem(FeedItem feedItem) {
        // forceSource is false, so a server-supplied minimal offline list takes precedence. Every
        // url is then counted against one pair, chosen by testing magazine first, then RSS, then
        // other.
        List<String> urls = getOfflineUrls(feedItem, false);
        for (String url : urls) {
            AtomicInteger count;
            AtomicLong bytes;
            if (feedItem.isFlipmagItem()) {
                count = PreloadStats.magazinePreloadCount;
                bytes = PreloadStats.magazinePreloadBytes;
            } else if (feedItem.isRssItem()) {
                count = PreloadStats.rssPreloadCount;
                bytes = PreloadStats.rssPreloadBytes;
            } else {
                count = PreloadStats.otherPreloadCount;
                bytes = PreloadStats.otherPreloadBytes;
            }
            HttpDownloader.countDownloads(url, count, bytes);
        }
    }

    /**
     * Three cases, in order. Unless forceSource is set, a server-supplied list wins. Items with an
     * article get the magazine and article urls. Any other item yields its AMP or source url only
     * when forced and it is a non-RSS post; otherwise it yields an empty list. The empty and
     * single-url lists are immutable.
     */
    public static List<String> getOfflineUrls(FeedItem item, boolean forceSource) {
        List<String> urls;
        if (!forceSource && item.getUrlsToPrepareForMinimalOffline() != null) {
            urls = item.getUrlsToPrepareForMinimalOffline();
        } else if (item.getArticle() != null) {
            urls = new ArrayList<>(4);
            if (!TextUtils.isEmpty(item.getSourceMagazineURL())) {
                // The magazine url goes through proxyUrl, so it gets the phone parameter and any
                // proxy rewrite. The latest_flipmag_url preference is added only alongside a
                // magazine url.
                urls.add(proxyUrl(item.getSourceMagazineURL()));

                // add latest flipmag
                String latest = FlipboardManager.getInstanceStatic().getDefaultPreferences().getString("latest_flipmag_url", null);
                if (latest != null)
                    urls.add(latest);
            }

            if (!TextUtils.isEmpty(item.getArticle().url)) {
                urls.add(item.getArticle().url);

                if (!TextUtils.isEmpty(item.getArticle().templatePath) && !TextUtils.isEmpty(item.getSourceMagazineURL())) {
                    // template file next to the magazine url
                    HttpUrl url = HttpUrl.parse(item.getSourceMagazineURL());
                    HttpUrl.Builder b = new HttpUrl.Builder().scheme(url.scheme()).host(url.host());
                    for (String pathSegment : url.encodedPathSegments()) {
                        b.addEncodedPathSegment(pathSegment);
                    }

                    String articleComboTemplateUrl = b.build().toString() + "/" + item.getArticle().templatePath;
                    urls.add(articleComboTemplateUrl);
                }
            }
        } else {
            if (forceSource && item.isPost() && !item.isRssItem()) {
                urls = item.isAMP() ? Collections.singletonList(item.getSourceAMPURL()) : Collections.singletonList(item.getSourceURL());
            } else {
                urls = Collections.emptyList();
            }
        }
        return urls;
    }

    /**
     * Sends seven reports: preload and use for magazine and RSS with their display style, then
     * other preload, other use and shared images with a null style.
     */
    public static void flushPreloadStats() {
        submitPreloadStats(UsageEvent.EventAction.preload_article_data, magazinePreloadCount, magazinePreloadBytes, "magazine");
        submitPreloadStats(UsageEvent.EventAction.use_preloaded_data, magazineUseCount, magazineUseBytes, "magazine");
        submitPreloadStats(UsageEvent.EventAction.preload_article_data, rssPreloadCount, rssPreloadBytes, "rss");
        submitPreloadStats(UsageEvent.EventAction.use_preloaded_data, rssUseCount, rssUseBytes, "rss");
        submitPreloadStats(UsageEvent.EventAction.preload_article_data, otherPreloadCount, otherPreloadBytes, null);
        submitPreloadStats(UsageEvent.EventAction.use_preloaded_data, otherUseCount, otherUseBytes, null);
        submitPreloadStats(UsageEvent.EventAction.share_image_data, shareImageCount, shareImageBytes, null);
    }

    /**
     * Submits the given stats if count is greater than zero, and resets all the values to 0.
     */
    private static void submitPreloadStats(UsageEvent.EventAction action, AtomicInteger count, AtomicLong bytes, String displayStyle) {
        // getAndSet reads and clears the count atomically, but bytes is cleared only when the
        // count was positive, so bytes added with a zero count carry over to the next flush. With
        // count 3 and 1200 bytes, the event gets number_items 1200 and view_count 3.
        final int c = count.getAndSet(0);
        if (c > 0) {
            UsageEvent prefetchEvent = UsageEvent.create(action, UsageEvent.EventCategory.general);
            prefetchEvent.set(UsageEvent.CommonEventData.display_style, displayStyle);
            prefetchEvent.set(UsageEvent.CommonEventData.number_items, bytes.getAndSet(0));
            prefetchEvent.set(UsageEvent.CommonEventData.view_count, c);
            prefetchEvent.submit();
        }
    }

    /**
     * Returns null when the item or its section links are null. Otherwise it returns the remote
     * ids of the topic links in link order, which may be an empty list.
     */
    public static List<String> getTopicRemoteIds(FeedItem containingItem) {
        List<String> topicIds = null;
        if (containingItem != null && containingItem.getSectionLinks() != null) {
            topicIds = new ArrayList<>(30);
            for (FeedSectionLink link : containingItem.getSectionLinks()) {
                if (link.isType("topic")) {
                    topicIds.add(link.remoteid);
                }
            }
        }
        return topicIds;
    }

    /**
     * Rules are checked in order, and the first one that fails logs a warning and returns false.
     * All rules but the native-ad one also send the item's json to ErrorReporter.
     */
    public static boolean isValidItem(FeedItem item) {
        if (item == null) {
            return false;
        }

        boolean emptyStatus = false;
        // A status with no text and no urls passes only if findOriginal returns a different item
        // that is itself valid, such as a reshare whose original carries the text.
        if (item.isStatus() && item.getPlainText() == null && (item.getUrls() == null || item.getUrls().isEmpty())) {
            FeedItem original = item.findOriginal();
            emptyStatus = !(original != item && isValidItem(original));
        }
        if (emptyStatus) {
            Log.main.warning("Got empty status update");
            ErrorReporter.report(new IllegalArgumentException("empty_status"), JsonUtil.toJson(item));
            return false;
        }

        if (item.isPost() && (item.getStrippedTitle() == null || item.getStrippedTitle().isEmpty()) && (item.getStrippedExcerptText() == null || item.getStrippedExcerptText().isEmpty())) {
            Log.main.warning("Got invalid post item");
            ErrorReporter.report(new IllegalArgumentException("invalid_post_item"), JsonUtil.toJson(item));
            return false;
        }

        if (item.isImage() && item.getAvailableImage() == null) {
            Log.main.warning("Got empty image");
            ErrorReporter.report(new IllegalArgumentException("empty_image"), JsonUtil.toJson(item));
            return false;
        }

        if (item.isVideo() && item.getCustomizerVideoUrl() == null && item.getAvailableImage() == null) {
            Log.main.warning("Got invalid video");
            ErrorReporter.report(new IllegalArgumentException("invalid_video"), JsonUtil.toJson(item));
            return false;
        }

        if (item.isSection() && item.getDetailSectionLink() == null) {
            Log.main.warning("Got invalid section link");
            ErrorReporter.report(new IllegalArgumentException("empty_section_link"), JsonUtil.toJson(item));
            return false;
        }

        // Native ads, and the activity items below, are valid only if the item they refer to is
        // valid. A null target fails, because isValidItem(null) returns false.
        if (item.isNativeAd() && !isValidItem(item.getRefersTo())) {
            Log.main.warning("Got invalid native ad");
            return false;
        }

        if (item.isSectionCover() && !(item.isSectionCover() & (item.getSection() != null && item.getSection().remoteid != null))) {
            ErrorReporter.report(new IllegalArgumentException("invalid_section_cover_item"), JsonUtil.toJson(item));
            Log.main.warning("Got invalid section cover item");
            return false;
        }
        if (item.isActivityItem() && !isValidItem(item.getRefersTo())) {
            ErrorReporter.report(new IllegalArgumentException("invalid_activity_item"), JsonUtil.toJson(item));
            Log.main.warning("Got invalid section cover item");
            return false;
        }
        if (item.isAlbum() && (item.getItems() == null || item.getItems().isEmpty())) {
            ErrorReporter.report(new IllegalArgumentException("invalid_album_item"), JsonUtil.toJson(item));
            Log.main.warning("Got invalid album item");
            return false;
        }
        // A group needs a non-empty child list with no null and no nested group, and every child
        // must be valid. Its result is returned here, so the checks after this block never apply
        // to groups.
        if (item.isGroup()) {
            boolean isValid = item.getItems() != null && !item.getItems().isEmpty();
            if (isValid) {
                for (FeedItem subItem : item.getItems()) {
                    if (subItem == null) {
                        Log.main.warning("Got item with sub items containing null");
                        isValid = false;
                        break;
                    }
                    boolean isSubItemValid = !subItem.isGroup();
                    if (!isSubItemValid) {
                        Log.main.warning("Got group item within group item");
                        isValid = false;
                        break;
                    }
                    isValid &= isValidItem(subItem);
                }
            }
            if (!isValid) {
                ErrorReporter.report(new IllegalArgumentException("invalid_franchise_item"), JsonUtil.toJson(item));
                Log.main.warning("Got invalid franchise item");
            }
            return isValid;
        }

        // Any non-group item fails if its child list contains a null.
        if (item.getItems() != null && item.getItems().contains(null)) {
            ErrorReporter.report(new IllegalArgumentException("null_child_item"), JsonUtil.toJson(item));
            Log.main.warning("Got item with sub items containing null");
            return false;
        }
        if (item.isActivityItem() && item.getRefersTo() == null) {
            ErrorReporter.report(new IllegalArgumentException("activity_item_null_refersTo"), JsonUtil.toJson(item));
            return false;
        }
        return true;
    }
}
