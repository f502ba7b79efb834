/*
 * Maps a library category, locale country and content type to a section ID using the cached remote
 * feeds JSON file, and opens a feed item's detail screen in that section. openLibraryItem parses
 * its string arguments and calls getSectionId for the lookup. It launches an activity only when a
 * section ID is found; invalid input is logged and reported as false.
 */
package flipboard.remoteservice;

import android.content.Context;

import flipboard.json.JsonUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.Utils;
import flipboard.util.IntentLauncher;
import flipboard.util.Log;

import java.util.Locale;
import java.util.Map;

public final class LibraryHelper {
    /**
     * Name of the remote JSON file that holds the key-to-section-ID map; MessengerService fetches
     * the same file.
     */
    public static final String LIBRARY_FEEDS_FILE = "externalLibraryFeeds.json";

    /**
     * Returns null when category is null or empty, when locale is null, when the file is not
     * ready, or when it has no bytes; otherwise returns whatever the map holds for the built key.
     */
    public static String getSectionId(String category, Locale locale, FLFeedItemContentProvider.ContentType contentType) {
        if (category == null || category.length() == 0 || locale == null) {
            Log.log(Log.Level.ERROR, "Get section id null. Either categoryId is null/empty or locale is none");
            return null;
        }

        final WatchedFile watchFile = FlipboardManager.getInstanceStatic().getCachedRemoteFile(LIBRARY_FEEDS_FILE);
        // A refresh is requested when the file is stale, but readiness is checked right after, so
        // a file that is not ready yet gives null rather than a wait here.
        watchFile.fetchIfStale(false);

        if (!watchFile.getReady()) {
            Log.log(Log.Level.ERROR, "Get section id null. WatchFile not ready");
            return null;
        }

        byte[] data = watchFile.readLocalBytes();
        if (data != null) {
            Map map = JsonUtil.fromBytes(data, Map.class);
            String country = locale.getCountry().toLowerCase(Locale.US);
            // The key is the category, the lowercased country (or "unknown" when the locale has
            // none) and the lowercased content type name, joined by underscores; category "tech"
            // with Locale("en","GB") gives "tech_gb_" plus the lowercased type name.
            String key = category + "_" + (country.length() == 0 ? "unknown" : country) + "_" + contentType.toString().toLowerCase(Locale.US);
            String result = Utils.getString(map, key);
            Log.log(Log.Level.DEBUG, "Found section for API lib [Key: %s] [result: %s]", key, result);
            return result;
        } else {
            Log.log(Log.Level.ERROR, "Feeds file was supposed to be ready, but it had no data");
            return null;
        }
    }

    public static boolean openLibraryItem(Context context, String category, String locale, String contentType, String itemId) {
        Log.log(Log.Level.DEBUG, "Handle url from fliplib showLibraryItem  [category: %s]  [contentType: %s]  [locale: %s]  [itemId: %s]",
                category, contentType, locale, itemId);
        if (category != null && locale != null && contentType != null && itemId != null) {
            try {
                // The locale must look like "en_US". A string with no underscore, such as "en",
                // has no index 1, and the resulting ArrayIndexOutOfBoundsException is caught
                // below, as is the IllegalArgumentException that valueOf throws for an unknown
                // content type.
                String[] languageAndCountry = locale.split("_");

                String sectionId = LibraryHelper.getSectionId(category, new Locale(languageAndCountry[0], languageAndCountry[1]), FLFeedItemContentProvider.ContentType.valueOf(contentType));
                Log.log(Log.Level.DEBUG, "Handle url from fliplib get section [sectionId %s]  [itemId: %s]", sectionId, itemId);
                if (sectionId != null) {
                    // The detail intent opens itemId within the found section and is tagged with a
                    // navigation source string.
                    context.startActivity(IntentLauncher.createDetailIntent(context, itemId, sectionId, false, "flipboard_data_lib"));
                    return true;
                } else {
                    Log.log(Log.Level.WARN, "Could not find the feed this item belongs to. The parameters are invalid or there is a configuration issue on the Flipboard servers. category: %s, locale: %s, contentType: %s, itemId: %s",
                            category, locale, contentType, itemId);
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                Log.log(Log.Level.WARN, "Can't open item, not a valid ContentType: %s or Locale: %s", contentType, locale);
            }
        } else {
            Log.log(Log.Level.WARN, "Can't open item, parameters are not valid: category: %s, locale: %s, contentType: %s, itemId: %s",
                    category, locale, contentType, itemId);
        }

        return false;
    }
}
