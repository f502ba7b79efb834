package flipboard.util

import android.content.Context
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Article metering of partner services: without an account for the service, a reader may open
 * meteringMaxArticleCountPerSession of its articles per session (meteringUnitsPerSession units of
 * meteringTimeUnit), after which the service's articles are blocked. Opened articles are
 * remembered, per service, for meteringReadArticleExpirationTime seconds.
 */
object MeteringHelper {

    enum class AccessType { NONE, METERED, FULL }

    enum class ExitPath { subscribe, signIn }

    enum class ViewType { roadblock, footer }

    /** What the article page shows about the reader's metering: read and allowed counts. */
    class MeteringFooter(val serviceId: String, val articlesRead: Int, val articlesAllowed: Int)

    private fun prefs(context: Context) = context.getSharedPreferences("metering", Context.MODE_PRIVATE)

    @JvmStatic
    fun getAccessType(context: Context, service: ConfigService?): AccessType {
        if (service == null || FlipboardManager.instance.user.getAccount(service.id) != null) {
            return AccessType.FULL
        }
        return if (readInSession(context, service) < service.meteringMaxArticleCountPerSession) AccessType.METERED else AccessType.NONE
    }

    @JvmStatic
    fun getAccessType(context: Context, item: FeedItem): AccessType {
        val service = item.contentConfigService ?: return AccessType.FULL
        // An article that was already counted stays readable.
        if (readTimes(context, service).containsKey(item.id)) {
            return if (FlipboardManager.instance.user.getAccount(service.id) != null) AccessType.FULL else AccessType.METERED
        }
        return getAccessType(context, service)
    }

    /** Counts the article against its service's allowance. */
    @JvmStatic
    fun onItemOpened(context: Context, item: FeedItem) {
        val service = item.contentConfigService ?: return
        val id = item.id ?: return
        if (getAccessType(context, item) != AccessType.METERED) {
            return
        }
        val times = readTimes(context, service)
        if (!times.containsKey(id)) {
            times[id] = System.currentTimeMillis()
            prefs(context).edit().putStringSet(service.id, times.map { "${it.value}:${it.key}" }.toSet()).apply()
        }
    }

    /** The metering data for the article page, or null when the article is not metered. */
    @JvmStatic
    fun getFooter(context: Context, item: FeedItem): MeteringFooter? {
        val service = item.contentConfigService ?: return null
        if (getAccessType(context, item) != AccessType.METERED) {
            return null
        }
        val read = readInSession(context, service)
        if (read < service.minimumReadArticlesBeforeMeteringShown) {
            return null
        }
        return MeteringFooter(service.id, read, service.meteringMaxArticleCountPerSession)
    }

    /** The service's remembered articles, by id, with the time they were opened. */
    private fun readTimes(context: Context, service: ConfigService): MutableMap<String, Long> {
        val expiry = System.currentTimeMillis() - service.meteringReadArticleExpirationTime * 1000L
        val result = mutableMapOf<String, Long>()
        for (entry in prefs(context).getStringSet(service.id, emptySet()).orEmpty()) {
            val separator = entry.indexOf(':')
            val time = entry.substring(0, Math.max(separator, 0)).toLongOrNull() ?: continue
            if (time >= expiry) {
                result[entry.substring(separator + 1)] = time
            }
        }
        return result
    }

    private fun readInSession(context: Context, service: ConfigService): Int {
        val unitMillis = when (service.meteringTimeUnit) {
            "hour" -> 3600_000L
            "week" -> 7 * 86400_000L
            "month" -> 30 * 86400_000L
            else -> 86400_000L
        }
        val sessionStart = System.currentTimeMillis() - unitMillis * Math.max(1, service.meteringUnitsPerSession)
        return readTimes(context, service).values.count { it >= sessionStart }
    }
}

/** A screen that stands in for a metered article (the roadblock): its kind, and how it was left. */
interface MeteringView {
    val viewType: MeteringHelper.ViewType

    fun setExitPath(exitPath: MeteringHelper.ExitPath)
}
