/*
 * Sends ad queries, metrics, clicks and impressions to one of two Retrofit-built FlintNetwork
 * clients, attaching the running experiment list to each call. A fromBriefing flag picks the
 * client, except in adQuery, which always uses the Flipboard one. Each client is built lazily on
 * first use with its own interceptor. It takes its base URL from the "adserver_baseurl" preference
 * at that moment, so later changes to that preference do not reach a client that is already built.
 * Optional private hooks can replace a network call when they return a non-null observable. The
 * methods ending in "2" forward to the originals.
 */
package flipboard.service

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.abtest.ExperimentManager
import flipboard.activities.PreferencesFragment
import flipboard.json.JsonUtil
import flipboard.model.BrandSafetyKeys
import flipboard.model.FlintObject
import flipboard.toolbox.NetworkUtil
import flipboard.util.VideoUtil
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable

object AdNetwork {

    @JvmStatic
    var stringOverride: String? = null
    @JvmStatic
    var retryCount: Int = 0
    @JvmStatic
    var enabled: Boolean = false

    @JvmStatic
    val defaultInterceptor: Interceptor = Interceptor { chain -> chain.proceed(chain.request()) }

    /**
     * Installed only on flipboardClient, while BRIEFING_DATA_PROVIDER is installed only on
     * briefingClient.
     */
    @JvmStatic
    val FLIPBOARD_DATA_PROVIDER: Interceptor by lazy {
        Interceptor { chain -> chain.proceed(chain.request()) }
    }
    @JvmStatic
    val BRIEFING_DATA_PROVIDER: Interceptor by lazy {
        Interceptor { chain -> chain.proceed(chain.request()) }
    }

    @JvmStatic
    val clientInterceptor: Interceptor = Interceptor { chain -> chain.proceed(chain.request()) }

    /**
     * A default OkHttpClient without the ad interceptors, created on first access; sharedSettings
     * returns this same instance.
     */
    val brandSafetyClient: OkHttpClient by lazy {
        OkHttpClient()
    }
    /**
     * Built once, on the first getClient(true); the base URL read at that point stays fixed for
     * the life of the process.
     */
    private val briefingClient: FlintNetwork by lazy {
        newRetrofitBuilder(OkHttpClient.Builder().addInterceptor(BRIEFING_DATA_PROVIDER).build())
                .build()
                .create(FlintNetwork::class.java)
    }
    private val flipboardClient: FlintNetwork by lazy {
        newRetrofitBuilder(OkHttpClient.Builder().addInterceptor(FLIPBOARD_DATA_PROVIDER).build())
                .build()
                .create(FlintNetwork::class.java)
    }

    @JvmStatic
    var adIdProvider: (() -> String)? = null
        private set
    @JvmStatic
    var userIdSupplier: (() -> String)? = null
        private set
    private var adClickHook: ((String) -> Observable<FlintObject>?)? = null
    private var adQueryOverride: (() -> Observable<FlintObject>?)? = null
    private var adImpressionHook: ((id: String, impUrl: String) -> Observable<FlintObject>?)? = null

    /**
     * Every ad request method goes through this choice, so the briefing flag decides which
     * interceptor sees the request.
     */
    private fun getClient(fromBriefing: Boolean): FlintNetwork {
        return if (fromBriefing) briefingClient else flipboardClient
    }

    @JvmStatic
    fun adQuery(
        sectionId: String, topic: String?, localeCodes: List<String>?, startingNumber: Int,
        itemId: String?, impUrl: String?, sponsoredCardsMinutes: Long?, maxItems: Int?,
        startReason: String?, changelistId: String?, adsDisabled: Boolean?
    ): Observable<FlintObject> {
        // Both overrides are read on every query, so a changed preference applies to the next
        // call; each is null when unset.
        val adOverrideUrl = FlipboardManager.getInstanceStatic().defaultPreferences.getString("ad_override", null)
        val orderId = FlipboardManager.getInstanceStatic().defaultPreferences.getString("order_override", null)
        // Stays null rather than false when debugging is off; autoplay is likewise either "never"
        // or null.
        val debugAds: Boolean? = if (FLAdManager.isDebugEnabled()) true else null
        val autoplay: String? = if (!VideoUtil.isAutoplayEnabled) "never" else null
        val networkInfo = NetworkUtil.getActiveNetworkInfo(FlipboardManager.getInstanceStatic().appContext)
        // Wifi is tested before mobile; when neither matches, "none" is sent with a subtype of 0.
        var connectionType = when {
            NetworkUtil.isWifi(networkInfo) -> "wifi"
            NetworkUtil.isMobile(networkInfo) -> "mobile"
            else -> "none"
        }
        // The network subtype is read only for mobile connections; every other type sends 0.
        val connectionSubType = if ("mobile" == connectionType) networkInfo!!.subtype else 0

        // The impression hook runs only when itemId, impUrl and sponsoredCardsMinutes are all
        // non-null; its returned observable is discarded and the query goes on.
        adImpressionHook?.let {
            if (itemId != null && impUrl != null && sponsoredCardsMinutes != null) {
                it.invoke(itemId, impUrl)
            }
        }
        // A non-null result from the override replaces the whole network request; a null result
        // falls through to the real call.
        adQueryOverride?.let {
            it.invoke()?.let {
                return it
            }
        }
        // Always the Flipboard client: adQuery takes no briefing flag.
        return getClient(false).adQuery(sectionId, topic, localeCodes, startingNumber, adOverrideUrl, orderId,
                itemId, impUrl, sponsoredCardsMinutes, maxItems, startReason, connectionType,
                connectionSubType, changelistId, debugAds, adsDisabled,
                autoplay, ExperimentManager.getRunningExperimentList())
    }

    @JvmStatic
    fun adMetric(metric: String, updateId: Long, timestamp: Long, visibleCardsElapsed: Int?, visibleCardsTtfa: Int?, visibleCardsAll: Int?, fromBriefing: Boolean): Observable<FlintObject> {
        return getClient(fromBriefing).adMetric(metric, updateId, timestamp, visibleCardsElapsed, visibleCardsTtfa, visibleCardsAll,
                ExperimentManager.getRunningExperimentList())
    }

    @JvmStatic
    fun adClick(value: String, timestamp: Long, fromBriefing: Boolean): Observable<FlintObject> {
        // A non-null observable from the click hook is returned instead of contacting the server.
        adClickHook?.let {
            it.invoke(value)?.let { return it }
        }
        return getClient(fromBriefing).adClick(value, timestamp, ExperimentManager.getRunningExperimentList())
    }

    @JvmStatic
    fun adImpression(value: String, event: String, timestamp: Long, fromBriefing: Boolean): Observable<FlintObject> {
        adImpressionHook?.let {
            it.invoke(value, event)?.let { return it }
        }
        return getClient(fromBriefing).adImpression(value, event, timestamp, ExperimentManager.getRunningExperimentList())
    }

    // The ad manager's names for the requests above.

    /** The plain client that brand safety lookups share. */
    val sharedSettings: OkHttpClient
        get() = brandSafetyClient

    @JvmStatic
    fun adQuery2(sectionId: String, topic: String?, localeCodes: List<String>?, startingNumber: Int, itemId: String?, impUrl: String?,
                 sponsoredCardsMinutes: Long?, maxItems: Int?, startReason: String?, changelistId: String?, adsDisabled: Boolean?): Observable<FlintObject> =
            adQuery(sectionId, topic, localeCodes, startingNumber, itemId, impUrl, sponsoredCardsMinutes, maxItems, startReason, changelistId, adsDisabled)

    @JvmStatic
    fun adMetric2(metric: String, updateId: Long, timestamp: Long, visibleCardsElapsed: Int?, visibleCardsTtfa: Int?, visibleCardsAll: Int?,
                  fromBriefing: Boolean): Observable<FlintObject> =
            adMetric(metric, updateId, timestamp, visibleCardsElapsed, visibleCardsTtfa, visibleCardsAll, fromBriefing)

    @JvmStatic
    fun adClick2(value: String, timestamp: Long, fromBriefing: Boolean): Observable<FlintObject> = adClick(value, timestamp, fromBriefing)

    /**
     * Maps a null event before forwarding, because adImpression requires a non-null event.
     */
    @JvmStatic
    fun adImpression2(value: String, event: String?, timestamp: Long, fromBriefing: Boolean): Observable<FlintObject> =
            adImpression(value, event ?: "", timestamp, fromBriefing)

    /**
     * Returns an unbuilt builder with the RxJava call adapter, the given client, the base URL and
     * the Gson converter; the caller must build() and create() the service.
     */
    @JvmStatic
    fun newRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        return Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .run {
                    var base: String = FlipboardManager.getInstanceStatic().defaultPreferences
                            .getString("adserver_baseurl", PreferencesFragment.adServerDefaultUrl)!!
                    if (!base.endsWith("/")) {
                        base = base + "/"
                    }
                    baseUrl(base)
                    addConverterFactory(GsonConverterFactory.create(JsonUtil.getGson()))
                }
    }

    object BrandSafetyKeysFetcher {

        /**
         * Runs the call synchronously on the calling thread through the Firebase Performance
         * wrapper; `use` closes the response after parsing, and a missing body passes a null
         * stream to JsonUtil.fromJson.
         */
        fun fetchBrandSafetyKeys(request: Call): BrandSafetyKeys {
            FirebasePerfOkHttpClient.execute(request).use {
                return JsonUtil.fromJson(it.body()?.byteStream(), BrandSafetyKeys::class.java)
            }
        }

    }
}
