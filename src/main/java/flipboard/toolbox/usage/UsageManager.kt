package flipboard.toolbox.usage

import android.content.Context
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.toolbox.CompressionUtil
import flipboard.toolbox.ErrorSubscriber
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

abstract class UsageManager protected constructor(context: Context, private val httpClient: OkHttpClient, private val sendToFirebase: (UsageEvent) -> Unit = {}) {
    private val usageCacheFile: File

    val eventBus: SerializedSubject<UsageEvent, UsageEvent> = SerializedSubject(PublishSubject.create<UsageEvent>())

    /**
     * A running tally of the number of bytes transferred by usage uploads during this app session.
     * Bytes are added to this counter once a usage upload completes.
     */
    val bytesTransferred = AtomicLong()

    abstract val productType: UsageEvent.ProductType

    abstract val version: String

    /**
     * Return the application's server-mode setting (China mode)
     */
    open val isChina: Boolean = false

    open val userId: Long = 0
    open val udid: String? = null
    open val network: String? = null
    open val networkOperatorName: String? = null
    open val sessionId: String? = null
    open val runningExperiments: String? = null

    /**
     * Returns the edition of the content guide used by this installation.
     */
    open val contentGuideEdition: String? = null

    /**
     * Returns the name of the mode in which the app is operating
     */
    open val appMode: String? = null
    open val activatedVersion: String? = null
    open val referringCampaign: String? = null
    open val fromBriefing: Boolean? = null

    /**
     * Returns the number of minutes from UTC.  This includes both the base offset and the DST offset.
     */
    val utcOffsetMinutes: Int

    init {
        this.usageCacheFile = File(context.filesDir, "usage-events.json")

        val instance = Calendar.getInstance()
        utcOffsetMinutes = (instance.get(Calendar.ZONE_OFFSET) + instance.get(Calendar.DST_OFFSET)) / 60 / 1000

        // Group submitted events into batches, then compress and upload each batch
        eventBus.buffer(eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
                .map { usageEvents: List<UsageEvent> -> deflate(usageEvents) }
                .subscribe { (events, data) -> upload(events, data) }
    }

    companion object {
        private const val GROUPING_TIME = 1000L // ms

        @JvmStatic
        fun constructAppVersionString(versionName: String, buildNumber: Int, beta: Boolean, debug: Boolean): String {
            return versionName + "-" + buildNumber + if (debug) "d" else if (beta) "b" else ""
        }
    }

    abstract fun serialize(value: Any): String

    abstract fun serialize(value: Any, output: OutputStream)

    abstract fun readValues(input: InputStream): List<UsageEvent>

    /**
     * Submit a usage event to the usage backend system.  If `notifyFirebase` is `true`,
     * the event is also passed to `sendToFirebase`.
     */
    fun submit(usageEvent: UsageEvent, notifyFirebase: Boolean) {
        eventBus.onNext(usageEvent)
        if (notifyFirebase) {
            sendToFirebase(usageEvent)
        }
    }

    private fun deflate(list: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        val serialized = "data=" + CompressionUtil.urlEncode(serialize(list))
        val bytes = serialized.toByteArray(Charsets.UTF_8)
        return Pair(list, CompressionUtil.deflate(bytes))
    }

    private fun upload(events: List<UsageEvent>, data: ByteArray) {
        if (events.isEmpty()) {
            return
        }

        if (isNetworkAvailable()) {
            val post = Request.Builder()
                    .url(usageUrl)
                    .header("Content-Encoding", "deflate")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), data))
                    .build()

            startingUpload()
            FirebasePerfOkHttpClient.enqueue(httpClient.newCall(post), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    finishedUpload()
                    addToCache(events)
                    UsageEvent.recycle(events)
                }

                override fun onResponse(call: Call, ret: Response) {
                    finishedUpload()
                    if (!ret.isSuccessful) {
                        addToCache(events)
                    }

                    // Keep track of the bytes transferred during this app session
                    bytesTransferred.addAndGet(
                        (ret.request().body()?.contentLength() ?: -1L).coerceAtLeast(0L) +
                        (ret.body()?.contentLength() ?: -1L).coerceAtLeast(0L)
                    )
                    UsageEvent.recycle(events)
                    ret.body()?.close()
                }
            })
        } else {
            // Store events
            addToCache(events)
            UsageEvent.recycle(events)
        }
    }

    @Synchronized protected fun addToCache(usageEvents: List<UsageEvent>) {
        FileOutputStream(usageCacheFile, true).use {
            usageEvents.forEach { event ->
                serialize(event, it)
            }

            it.write('\n'.toInt())
        }
    }

    @Synchronized private fun getAndEmptyCache(): List<UsageEvent> {
        var pairs = emptyList<UsageEvent>()
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use {
                pairs = readValues(it).toList()
                usageCacheFile.delete()
            }
        }

        return pairs
    }

    /**
     * Called when it is desired to send usage events retained in a cache file
     * up to the server.
     */
    fun networkBecameAvailable() {
        if (isNetworkAvailable()) {
            Observable.just(null)
                    .subscribeOn(Schedulers.io())
                    .map { getAndEmptyCache() } // Read the values from the cache file
                    .map { maps: List<UsageEvent> -> deflate(maps) }
                    .doOnNext { (events, byteArray) -> upload(events, byteArray) }

                    .subscribe(ErrorSubscriber())
        }
    }

    open fun startingUpload() {}

    open fun finishedUpload() {}

    protected open fun isNetworkAvailable(): Boolean = true

    open val usageUrl: String
        get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")
}
