/*
 * Keeps a local copy of a remote file, either a known Flap static file or a source starting with
 * "http", and tells listeners when its bytes are available. The copy lives in a shared directory
 * under the SHA-1 of a source key. fetchIfStale downloads when the file is not ready or is older
 * than the refetch interval, sending the stored ETag and Last-Modified values as conditional
 * headers. handleResponse writes the body through a ".new" temporary file and renames it. After
 * each completed fetch, listeners re-read the file (last added first), updates publishes and ready
 * is set. Failures schedule a single pending retry on the shared timer, and any change to ready
 * wakes threads blocked in awaitReady.
 */
package flipboard.service

import android.support.v4.util.ArrayMap
import android.util.Pair
import flipboard.app.LocaleUtils
import flipboard.toolbox.Utils
import flipboard.toolbox.RxUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.Publisher
import flipboard.util.Log
import okhttp3.Call
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Okio
import retrofit2.Response
import rx.Observable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Arrays
import java.util.Locale
import java.util.TimerTask

/**
 * source is the static file name or URL; it names the stored cache-header preferences and selects
 * the bundled asset.
 */
class WatchedFile internal constructor(internal val source: String) {

    interface Listener : WatchedFileListener

    /**
     * At most one retry is pending at a time; the task clears this field itself after it runs.
     */
    internal var expiryTask: TimerTask? = null
    internal val listeners = mutableListOf<WatchedFile.Listener>()

    var ready: Boolean = false
        /**
         * The setter is synchronized because notifyAll must hold this object's monitor, and it
         * notifies only on a real change, waking threads in awaitReady.
         */
        @Synchronized private set(ready) {
            if (field != ready) {
                field = ready
                (this as java.lang.Object).notifyAll()
            }
        }

    /**
     * If true, data will be re-fetched even when refreshes are disabled in the config.
     */
    @JvmField
    var refreshRequested = false

    /**
     * Set by initialize during construction, so the `!!` uses elsewhere rely on it being non-null.
     */
    var localFile: File? = null
        private set

    @JvmField
    var updates = Publisher<WatchedFile>()

    /**
     * True if the source is one of the static files served by Flap.
     */
    private var isFlapStaticFile: Boolean = false

    init {
        initialize()
    }

    /**
     * Builds the key that names the local file. For a static file with API language a, engine
     * language e and Flap base URL b, the key is "<source>-a-e-b", so each language and server
     * gets its own copy.
     */
    private fun initialize() {
        val fm = FlipboardManager.getInstanceStatic()
        var sourceKey = source
        // Static-file mode follows Flap.isKnownService; any other source must start with "http",
        // or construction throws.
        isFlapStaticFile = Flap.isKnownService(source)

        if (isFlapStaticFile) {
            if (!Flap.isKnownService(source)) {
                throw IllegalArgumentException("flap static files must be one of Flap." + STATIC_FILES)
            }
            val preferences = FlipboardManager.getInstanceStatic().defaultPreferences
            var engineLanguage = LocaleUtils.getLocale()
            var apiLanguage = Flap.resolveLanguage(Locale.getDefault().language, engineLanguage)
            // For the content guide only, a stored language preference overrides the resolved API
            // language, and a non-null content guide locale replaces the engine language.
            if (source == "contentGuide.json") {
                apiLanguage = preferences.getString("content_guide_language", apiLanguage)
                val contentGuideLocale = LocaleUtils.getContentGuideLocale()
                if (contentGuideLocale != null) {
                    engineLanguage = contentGuideLocale
                }
            }
            sourceKey = source + "-" + apiLanguage + "-" + engineLanguage + "-" + FlipboardManager.getInstanceStatic().flapClient.baseUrl
        } else if (!source.startsWith("http")) {
            throw IllegalArgumentException(
                    "Remote watched files must be either static flap files or valid urls. This is neither: " + source)
        }
        // The file name is the hash of the key plus "_1", inside the shared directory.
        localFile = File(fm.sharedDirectoryLazy.value, Utils.sha1(sourceKey) + "_1")

        // Ready as soon as a downloaded or bundled copy is available
        ready = localFile!!.exists() || BUNDLED_PATHS.containsKey(source)
    }

    /**
     * Adding the same listener twice registers it once. If the file is already ready, the listener
     * gets the local bytes at once with cacheRead false, and a failing read reaches it as
     * onError2. An IOException thrown by onData deletes the local copy and schedules a refetch.
     */
    internal fun addListener(listener: WatchedFile.Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
        if (ready) {
            try {
                val data: ByteArray? = readLocalBytes()
                if (data != null) {
                    ready = true
                    listener.onData(source, data, false)
                } else {
                    listener.onError2("missing local file for: " + source)
                }
            } catch (e: IOException) {
                removeLocalCopy(e)
            }

        }
    }

    fun removeListener(listener: WatchedFile.Listener) {
        listeners.remove(listener)
    }


    // Fetch stuff

    fun reload() {
        // Recomputes the key first, so a language or server change points to a new local file
        // before the fetch.
        initialize()
        fetchIfStale(true)
    }

    /** Fetches the file again now, whatever its age. */
    fun refresh() = forceFetch()

    /**
     * Clearing ready makes fetchIfStale's "not ready" test true, so it fetches whatever the file's
     * age, as long as fetching is enabled.
     */
    fun forceFetch() {
        ready = false
        fetchIfStale(true)
    }

    /**
     * Consumed and reset by the next fetchIfStale, which then ignores a disabled refresh setting
     * once.
     */
    fun setRefreshRequested() {
        refreshRequested = true
    }

    /**
     * Passes false, so listeners are not called when nothing is fetched.
     */
    fun fetchQuietly() {
        fetchIfStale(false)
    }

    /**
     * Waits on this object's monitor, in a loop that absorbs early wake-ups. For example, woken
     * after 7000 ms with ready still false, it waits again for up to 13000 ms. It returns quietly
     * on timeout, so callers must check ready themselves.
     */
    @Synchronized
    @Throws(InterruptedException::class)
    fun awaitReady() {
        // Waits at most 20 seconds for the file to become ready
        val begin = System.currentTimeMillis()
        var start = 0L
        while (start < 20000 && !ready) {
            (this as java.lang.Object).wait(20000 - start)
            start = System.currentTimeMillis() - begin
        }
    }

    fun fetchIfStale(reportStatus: Boolean) {
        val fm = FlipboardManager.getInstanceStatic()
        val config = fm.config
        val enabled = config.isEnabled
        val disabled = config.isRefreshDisabled && !refreshRequested

        val refetchInterval = FlipboardManager.getRefetchInterval()
        // In debug builds the interval is at least a day; for example, a one-hour interval becomes
        // 86400000 ms.
        val refetchIntervalReally = if (config.isDebug) Math.max(refetchInterval, 24 * 60 * 60 * 1000L) else refetchInterval
        // java.io.File.lastModified() is 0 for a missing file, so a file never downloaded always
        // counts as stale.
        val shouldFetch = System.currentTimeMillis() - (localFile!!.lastModified()) >= refetchIntervalReally

        // Fetches only when the config is enabled, refresh is not disabled (unless a refresh was
        // requested), and the file is either not ready or stale.
        if (enabled && !disabled && (!ready || shouldFetch)) {
            var validSource = true
            if (isFlapStaticFile) {
                if (!WatchedFile.STATIC_FILES.contains(source)) {
                    LOG.warning("flap static files must be one of Flap.{SECTIONS,SERVICES,CONFIG,POPULAR_SEARCHES}_JSON")
                    validSource = false
                }
            } else {
                if (!source.startsWith("http")) {
                    LOG.warning("Remote watched files must be either static flap files or valid urls. This is neither: " + source)
                    validSource = false
                }
            }

            if (!validSource) {
                throw IllegalArgumentException("Illegal static file: " + source)
            }

            // Both values are null when there is no downloaded copy, which forces a full download
            // instead of a 304.
            val cacheHeaders: Pair<String?, String?> = getCacheHeaders()
            val etag: String? = cacheHeaders.first
            val lastModified: String? = cacheHeaders.second

            if (isFlapStaticFile) {
                val watchedFile = this
                // Static files go through flapClient.loginWithToken with the conditional values;
                // handleResponse then runs inside map.
                val staticFileResponse: Observable<Response<ResponseBody>> = fm.flapClient.loginWithToken(source, etag, lastModified)
                val observable: Observable<Boolean> = staticFileResponse.map { response ->
                    handleResponse(response.code(), response.body(), response.headers(), watchedFile)
                }
                observable.subscribe(object : ObserverAdapter<Any?>() {
                    override fun onError(throwable: Throwable) {
                        val errMsg = throwable.message
                        // A maintenance exception is passed to every listener and retried after 60
                        // s. Other errors retry after 60 s if a copy is already ready, or after 5
                        // s if not.
                        if (throwable is Flap.ServiceDownForMaintenanceException) {
                            for (listener in listeners) {
                                listener.onServiceDown(throwable.message)
                            }
                            scheduleRefresh(60000L)
                        } else {
                            LOG.info("failed to load %s: %s", source, errMsg)
                            scheduleRefresh((if (ready) 60000 else 5000).toLong())
                        }
                    }

                    override fun onNext(it: Any?) {
                        LOG.debug("%s: ready", source)
                        // Runs after a 304 or a new download alike: listeners re-read whatever
                        // local file exists, with cacheRead true, and then ready is published.
                        notifyListeners(true)
                        notifyReady()
                    }
                })
            } else {
                // URL sources use a copy of the config's HTTP client with the Flap client's
                // interceptor added.
                val flapClient = fm.flapClient
                val requestBuilder: Request.Builder = Request.Builder()
                // Each conditional header is added only when a stored value exists.
                if (etag != null) {
                    requestBuilder.addHeader("If-None-Match", etag)
                }
                if (lastModified != null) {
                    requestBuilder.addHeader("If-Modified-Since", lastModified)
                }
                requestBuilder.url(source)

                val builder: OkHttpClient.Builder = FlipboardManager.getInstanceStatic().config.httpClient.newBuilder()
                builder.interceptors().add(flapClient.interceptor)

                val request: Observable<Call> = Observable.just(builder.build().newCall(requestBuilder.build()))
                val compose: Observable<Call> = RxUtil.subscribeOnIo(request)

                // execute() is synchronous; it runs inside map on whatever scheduler
                // RxUtil.subscribeOnIo applied to the upstream.
                val fileResponse: Observable<okhttp3.Response> = compose.map { call ->
                        call.execute() }
                val watchedFile = this
                val observable: Observable<Boolean> = fileResponse.map { response ->
                    handleResponse(response.code(), response.body(), response.headers(), watchedFile) }
                observable.subscribe(object : ObserverAdapter<Any?>() {
                    override fun onError(throwable: Throwable) {
                        LOG.info("failed to load %s: %s", source, throwable.message)
                        scheduleRefresh((if (ready) 60000 else 5000).toLong())
                    }

                    override fun onNext(it: Any?) {
                        LOG.debug("%s: ready", source)
                        notifyListeners(true)
                        notifyReady()
                    }
                })
            }
        } else {
            // When nothing is fetched and status is requested, listeners still get the current
            // local bytes (or an error if there are none), and ready is set.
            if (reportStatus) {
                LOG.info("not fetching %s: ready=%s", source, ready, true)
                notifyListeners(false)
                notifyReady()
            }
        }
        // Reset as soon as the request is started, before any asynchronous fetch completes, and
        // also when nothing was fetched.
        refreshRequested = false
    }

    /**
     * Prefers the downloaded file, then the bundled asset listed in BUNDLED_PATHS. It returns null
     * when neither exists or reading throws.
     */
    fun readLocalBytes(): ByteArray? {
        var `in`: InputStream? = null
        try {
            if (localFile!!.exists()) {
               LOG.info("Reading from downloaded version for $source")
               `in` = FileInputStream(localFile)
            } else if (BUNDLED_PATHS.containsKey(source)) {
                LOG.info("Reading bundled version for $source")
                `in` = FlipboardManager.getInstanceStatic().assets.open(BUNDLED_PATHS.get(source)!!)
            }
            if (`in` != null) {
                // The buffer is sized from available(), and readFully fills exactly that many
                // bytes.
                val data = ByteArray(`in`.available())
                try {
                    DataInputStream(`in`).readFully(data)
                } finally {
                    `in`.close()
                }
                return data
            }
            LOG.warning("failed to load %s", source)
        } catch (e: IOException) {
            LOG.warning("failed to load %s", source)
        }
        return null
    }

    /**
     * Sets ready before publishing, so subscribers to updates see the file as ready.
     */
    internal fun notifyReady() {
        ready = true
        updates.publish(this)
    }

    /**
     * One read is shared by all listeners, and a null result sends each of them onError2. Walking
     * backwards by index means a listener that removes itself during its callback does not shift
     * entries still to be visited. An IOException from a listener stops the loop and removes the
     * local copy.
     */
    internal fun notifyListeners(cacheRead: Boolean) {
        val data: ByteArray? = readLocalBytes()
        val error: String? = if (data != null) null else "failed to load file: " + source
        try {
            ready = true
            // Listeners are notified from the last one added to the first
            for (i in listeners.size - 1 downTo 0) {
                val listener = listeners[i]
                if (error != null) {
                    listener.onError2(error)
                } else {
                    listener.onData(source, data!!, cacheRead)
                }
            }
        } catch (e: IOException) {
            removeLocalCopy(e)
        }

    }

    @Synchronized
    internal fun scheduleRefresh(ms: Long) {
        // Does nothing while refresh is disabled; a call made while a task is pending is also
        // ignored, even with a shorter delay.
        if (FlipboardManager.getInstanceStatic().config.isRefreshDisabled) {
            return
        }

        if (expiryTask == null) {
            expiryTask = object : TimerTask() {
                override fun run() {
                    fetchIfStale(false)
                    // Qualified this, because inside the TimerTask a bare `this` would be the task
                    // rather than the WatchedFile whose monitor scheduleRefresh uses.
                    synchronized(this@WatchedFile) {
                        expiryTask = null
                    }
                }
            }
            FlipboardManager.getInstanceStatic().sharedTimer.schedule(expiryTask, ms)
        }
    }

    /**
     * Deleting the file also makes getCacheHeaders return nulls, so the retry two seconds later
     * downloads in full.
     */
    private fun removeLocalCopy(e: IOException) {
        Log.main.warning("Removing local copy of remote %s: exception=%E", source, e)
        ready = false
        localFile!!.delete()
        scheduleRefresh(2000)
    }

    fun getUpdates(): Observable<WatchedFile> {
        return updates.observable()
    }

    private fun etagKey(): String {
        return "ETag-" + source
    }

    private fun lastModifiedKey(): String {
        return "LastModified-" + source
    }

    /**
     * Returns the stored ETag and Last-Modified values, or nulls when there is no downloaded copy.
     */
    fun getCacheHeaders(): Pair<String?, String?> {
        val eTagKey: String = etagKey()
        val lastModifiedKey: String = lastModifiedKey()

        var etag: String? = null
        var lastModified: String? = null

        // Cache headers are sent only when a local copy exists; otherwise a 304 reply would leave
        // nothing to read.
        if (localFile!!.exists()) {
            etag = FlipboardManager.getInstanceStatic().defaultPreferences.getString(eTagKey, null)
            lastModified = FlipboardManager.getInstanceStatic().defaultPreferences.getString(lastModifiedKey, null)
        }

        return Pair(etag, lastModified)
    }

    companion object {
        /**
         * fetchIfStale checks static sources against this list before requesting them.
         */
        @JvmField
        val STATIC_FILES: List<String> = Arrays.asList(
                "contentGuide.json", "services.json", "config.json",
                "dynamicStrings.json", "trendingSearches.json",
                "externalLibraryFeeds.json", "apiClients.json",
                "firstLaunchFeedDirect.json", "briefing-category-map-v2.json")

        internal val LOG: Log = FlipboardManager.getInstanceStatic().log

        private val BUNDLED_PATHS: MutableMap<String, String>

        /**
         * Maps a source name to its asset path. Listed sources are ready from construction and
         * readable before any download; the briefing map uses an asset whose name differs from the
         * source.
         */
        init {
            BUNDLED_PATHS = ArrayMap()
            WatchedFile.BUNDLED_PATHS.put("config.json", "config/config.json")
            WatchedFile.BUNDLED_PATHS.put("dynamicStrings.json", "config/dynamicStrings.json")
            WatchedFile.BUNDLED_PATHS.put("services.json", "config/services.json")
            WatchedFile.BUNDLED_PATHS.put("briefing-category-map-v2.json", "briefing-category-map.json")
        }

        /**
         * Stores a successful response as the local copy of the file and remembers its cache headers.
         * Returns true when new content was written.
         */
        @JvmStatic
        fun handleResponse(statusCode: Int, responseBody: ResponseBody?, headers: Headers, watchedFile: WatchedFile): Boolean {
            val localFile = watchedFile.localFile
            val newFile = File(localFile.toString() + ".new")
            var result = false
            try {
                // A 304 only touches the file's modification time, which restarts the refetch
                // interval; the result stays false.
                if (statusCode == 304) {
                    localFile!!.setLastModified(System.currentTimeMillis())
                } else {
                    // Status 418 becomes an Error carrying the X-Flipboard-Reason header, or a
                    // default message when the header is absent.
                    if (statusCode == 418) {
                        val reason = headers.get("X-Flipboard-Reason")
                        throw Error(reason ?: "service down for maintenance")
                    }
                    if (statusCode != 200 || responseBody == null) {
                        val message = if (responseBody != null) "unexpected http response: " + responseBody.toString()
                                else "unexpected http response"
                        throw Error(message)
                    }
                    // The body goes to the ".new" file first, so a write that fails part-way
                    // leaves the existing copy untouched; the old file is deleted only after that.
                    val sink = Okio.sink(newFile)
                    try {
                        responseBody.source().readAll(sink)
                    } finally {
                        sink.close()
                    }
                    if (localFile!!.exists()) {
                        localFile.delete()
                    }
                    if (!newFile.renameTo(localFile)) {
                        throw Error("couldn't rename " + newFile + " to " + localFile)
                    }
                    // A header missing from the response removes its stored value, so a stale
                    // validator is not sent next time.
                    val editor = FlipboardManager.getInstanceStatic().defaultPreferences.edit()
                    val lastModified = headers.get("Last-Modified")
                    if (lastModified != null) {
                        editor.putString(watchedFile.lastModifiedKey(), lastModified)
                    } else {
                        editor.remove(watchedFile.lastModifiedKey())
                    }
                    // OkHttp header lookup ignores case, so "Etag" also matches "ETag".
                    val etag = headers.get("Etag")
                    if (etag != null) {
                        editor.putString(watchedFile.etagKey(), etag)
                    } else {
                        editor.remove(watchedFile.etagKey())
                    }
                    editor.apply()
                    result = true
                }
            } catch (e: IOException) {
                // An IOException only prints and returns false, while the Errors thrown above
                // reach the subscriber's onError; the body is closed in every case.
                e.printStackTrace()
            } finally {
                responseBody?.close()
            }
            return result
        }
    }
}
