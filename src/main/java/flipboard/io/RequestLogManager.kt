package flipboard.io

import flipboard.model.RequestLogEntry

/**
 * The latest requests the app made, for the request log screen and bug reports.
 */
object RequestLogManager {
    private const val MAX_ENTRIES = 500
    private val log = ArrayList<RequestLogEntry>()

    /**
     * A copy of the log, oldest first.
     */
    val entries: List<RequestLogEntry>
        get() = synchronized(log) { ArrayList(log) }

    fun add(url: String) {
        val entry = RequestLogEntry()
        entry.url = url
        entry.startTimeUTC = System.currentTimeMillis()
        synchronized(log) {
            log.add(entry)
            if (log.size > MAX_ENTRIES) {
                log.removeAt(0)
            }
        }
    }
}

/**
 * The request log, under the name some callers use.
 */
object ApiRequestLog {
    val requests: List<RequestLogEntry>
        get() = RequestLogManager.entries
}
