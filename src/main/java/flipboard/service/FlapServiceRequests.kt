/*
 * Builds the Retrofit FlapNetwork client on top of the network manager's OkHttp client and exposes
 * it along with Rx request helpers. Every request made through that client first passes the
 * app-wide parameter interceptor, then the user interceptor, which fill in version, device,
 * locale, user and job query params. Each helper wraps one API call in an Observable and then
 * chains the steps that request needs: parsing, filtering, logging, a timeout, or delivery on the
 * main thread. The many alias properties and functions all return the same lazily built client.
 */
package flipboard.service

import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.app.LocaleUtils
import flipboard.json.JsonSerializationWrapper
import flipboard.model.BoardsResponse
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.wrap
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.wrapCached
import flipboard.util.ShareHelper
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Response as RetrofitResponse
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import flipboard.model.SearchResultStream
import rx.Observable

/** PUBLIC: Use the methods defined here to perform network requests across the application  */
class FlapServiceRequests {
    /**
     * Each of these lazy values is computed once per instance and then reused for every request.
     */
    val device: String by lazy { FlipboardUtil.deviceInfo }
    private val model: String by lazy { FlipboardUtil.modelInfo }
    val version: String by lazy { FlipboardUtil.versionInfo }

    /**
     * Built on first access, so the base URL setting is read then and later changes do not reach
     * this instance. Being lazy, it also runs after the interceptor fields below are set, so it
     * must not be read before they are initialised.
     */
    val client: FlapNetwork by lazy {
        // create a new client builder based on the one created in the NetworkManager
        val clientBuilder = FlipboardManager.instance.networkManager.client.newBuilder()

        // add the param interceptor to the okhttp client
        clientBuilder.interceptors().add(paramsInterceptor)
        // Added after the params interceptor, so it sees the URL that interceptor has already
        // rewritten.
        clientBuilder.interceptors().add(userInterceptor)

        val client = clientBuilder.build()

        FlapServiceRequests.createRetrofitBuilder(client).build().create(FlapNetwork::class.java)
    }

    /**
     * Runs on every request from this client and reads the locale and briefing state at request
     * time, not at build time.
     */
    private val paramsInterceptor: Interceptor = object : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalUrl = chain.request().url()
            val app = if (FlipboardManager.instance.isInBriefing) "briefingplus" else "flipboard"

            val urlBuilder = originalUrl.newBuilder()
            // addQueryParameter appends, so ver and device are added even when the URL already
            // carries them; locale and lang below are only added when absent.
            urlBuilder.addQueryParameter("ver", version)
            urlBuilder.addQueryParameter("device", device)

            val locale = LocaleUtils.getLocale()
            if (originalUrl.queryParameter("locale") == null) {
                urlBuilder.addQueryParameter("locale", locale)
            }

            if (originalUrl.queryParameter("lang") == null) {
                val language = Locale.getDefault().language
                // The language param combines the default JVM locale's language with the app
                // locale, for example "en" with the locale that LocaleUtils returns.
                urlBuilder.addQueryParameter("lang", Flap.resolveLanguage(language, locale))
            }
            // Falls back to the app locale when there is no content guide locale.
            urlBuilder.addQueryParameter("locale_cg", LocaleUtils.getContentGuideLocale() ?: locale)
            // One decimal place, so 5.47 inches is sent as "5.5".
            urlBuilder.addQueryParameter("screensize", Format.format("%.1f", FlipboardManager.instance.screenInches))
            urlBuilder.addQueryParameter("app", app)

            val url = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(url)

            // header() replaces any existing User-Agent; the original one is kept when the pair
            // has no first value.
            val userInfo = DisplayUtil.getUserAgentPair(FlipboardManager.instance.appContext).first
            if (userInfo != null) {
                requestBuilder.header("User-Agent", ShareHelper.buildUserAgent(userInfo))
            }

            return chain.proceed(requestBuilder.build())
        }
    }

    private val userInterceptor = UserParamsInterceptor

    /**
     * Items that SearchEmptyFilter rejects are dropped, so the stream can complete without
     * emitting anything.
     */
    fun searchSections(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        val call = client.sectionSearchByType(searchQuery, searchType)
        return wrap(call)
                .map(SectionSearchParser)
                .map(FirstResult<SectionSearchResponse>())
                .filter(SearchEmptyFilter)
    }

    /**
     * Searches sections for [query] and returns only the results of one [category] (such as
     * "profile"): the "see more" form of the search, which asks for that category alone.
     */
    fun search(query: String, category: String): Observable<SearchResultStream> =
            wrap(client.sectionSearchSeeMore(query, category))

    /**
     * Only the "inviteToContribute" type is sent when adding to a magazine; otherwise the type
     * argument is null.
     */
    fun shortenSection2(activity: FlipboardActivity, sectionId: String,
                        title: String?, imageUrl: String?, addToMyMagazine: Boolean, rootTopicId: String?): Observable<Pair<String, String>> {
        val type = if (addToMyMagazine) "inviteToContribute" else null
        val call = client.shortenSection(sectionId, title, imageUrl, type, rootTopicId)
        return wrap(call)
                .map(ShortenErrorHandler)
                .wrapCached()
                .doOnNext(ShortenResponseLogger(activity))
                // Delivered on the main thread and bound to the activity: the stream ends when the activity goes away.
                .observeOnMain()
                .compose(activity.bindToLifecycle<Pair<String, String>>())
    }

    /**
     * If no response arrives within 10 seconds the stream fails with a TimeoutException;
     * LengthenUrlHandler sees each item before the subscriber does.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        val call = client.lengthenURL(url)
        return wrap(call)
                .timeout(10L, TimeUnit.SECONDS)
                .doOnNext(LengthenUrlHandler)
    }

    /**
     * Returns the raw Retrofit response, so callers get the status and headers and not only a
     * parsed body.
     */
    fun fetchStaticFile2(fileName: String, eTagPrefKey: String?, digestKey: String?): Observable<RetrofitResponse<ResponseBody>> {
        var ifNoneMatch: String? = null
        var locale: String? = null
        // Only the content guide file sends an If-None-Match value, read from the
        // "content_guide_language" preference, and a content-guide locale; every other file sends
        // null for both.
        if ("contentGuide.json" == fileName) {
            val prefKey = "content_guide_language"
            ifNoneMatch = FlipboardManager.instance.defaultPreferences.getString(prefKey, null)
            locale = LocaleUtils.getContentGuideLocale()
        }

        val call = client.fetchStaticFile(fileName, eTagPrefKey, digestKey, ifNoneMatch, locale)
        // The call is wrapped in Observable.just and run by CallExecutor, so it executes
        // synchronously on the stream's thread.
        return wrap(Observable.just(call))
                .map(CallExecutor)
                .doOnNext(StaticFileLogger)
    }

    fun getBoardInfo2(section: Section): Observable<BoardsResponse> {
        // Uses the client's Observable directly, without wrap; the handler runs once for each
        // emitted response.
        return client.getBoardInfo(section.boardId).doOnNext(BoardInfoHandler(section))
    }

    fun getAllBoards2(): Observable<BoardsResponse> {
        return client.allBoards.doOnNext(AllBoardsHandler)
    }

    // The API under the names its callers use.
    val api: FlapNetwork
        /**
         * The JvmName renames the getter, which would otherwise be getApi and clash on the JVM
         * with the getApi() function below.
         */
        @JvmName("apiProperty") get() = client
    val service: FlapNetwork
        /**
         * Renamed for the same reason: the default getter name would clash with getService().
         */
        @JvmName("serviceProperty") get() = client
    val network: FlapNetwork
        get() = client
    val client2: FlapNetwork
        get() = client
    val flapApi: FlapNetwork
        get() = client
    val version2: String
        get() = version
    val device2: String
        get() = device

    fun getApi(): FlapNetwork = client

    fun api(): FlapNetwork = client

    fun getService(): FlapNetwork = client

    fun getFlapService(): FlapNetwork = client

    fun getFlapNetwork(): FlapNetwork = client

    fun network(): FlapNetwork = client

    /** The server base URL the client talks to, as the "server_baseurl" setting has it. */
    val baseUrl: String
        get() = FlipboardManager.instance.defaultPreferences.getString("server_baseurl", "https://api.service.example") ?: ""

    /** Adds the app-wide query params; for clients built elsewhere that call the same server. */
    val interceptor: Interceptor
        get() = paramsInterceptor

    /**
     * Same request and pipeline as fetchStaticFile2.
     */
    fun fetchStaticFile(fileName: String, eTagPrefKey: String?, digestKey: String?): Observable<RetrofitResponse<ResponseBody>> =
            fetchStaticFile2(fileName, eTagPrefKey, digestKey)

    /** Fetches a static file, sending the cached copy's ETag and Last-Modified values. */
    fun loginWithToken(fileName: String, etag: String?, lastModified: String?): Observable<RetrofitResponse<ResponseBody>> =
            fetchStaticFile2(fileName, etag, lastModified)

    /**
     * Both board fetches return the same pipeline as getAllBoards2.
     */
    fun fetchBoards(): Observable<BoardsResponse> = getAllBoards2()

    fun getBoards(): Observable<BoardsResponse> = getAllBoards2()

    /** The board info of the section's board. */
    fun fetchBoards(section: Section): Observable<BoardsResponse> = getBoardInfo2(section)

    /** Reloads a board that was changed on this device and clears its local-change mark. */
    fun syncSection(section: Section): Observable<BoardsResponse> =
            getBoardInfo2(section).doOnNext { section.setLocalChanges(false) }

    /**
     * The same stream as shortenSection2, including main-thread delivery and binding to the
     * activity's lifecycle.
     */
    fun createMagazineFromSection(activity: FlipboardActivity, sectionId: String, title: String?, imageUrl: String?,
                                  addToMyMagazine: Boolean, rootTopicId: String?): Observable<Pair<String, String>> =
            shortenSection2(activity, sectionId, title, imageUrl, addToMyMagazine, rootTopicId)

    companion object {

        // Reads the current user at call time. A user without a Flipboard account gets a single
        // empty list and no network call. Otherwise the request goes through the shared manager's
        // flapClient, not this instance.
        @JvmStatic
        fun getUserMagazines(): Observable<List<Magazine>> {
            val user = FlipboardManager.instance.user
            if (!user.hasNoFlipboardAccount()) {
                val call = FlipboardManager.instance.flapClient.client
                        .getUserCommunityGroups(user.uid)
                return wrap(call).map(CommunityGroupsParser)
            } else {
                return Observable.just<List<Magazine>>(emptyList())
            }
        }

        // Used by the lazy client. Reads the "server_baseurl" setting and falls back to the
        // built-in default, with a toast, when HttpUrl cannot parse the stored value.
        @JvmStatic
        fun createRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
            val builder = Retrofit.Builder()
            val callAdapterFactory = RxJavaCallAdapterFactory.create()
            builder.addCallAdapterFactory(callAdapterFactory)
            builder.client(client)
            var baseUrl = FlipboardManager.instance.defaultPreferences.getString("server_baseurl", "https://api.service.example")!!
            if (HttpUrl.parse(baseUrl) == null) {
                Toast.makeText(FlipboardManager.instance.appContext, "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show()
                baseUrl = "https://api.service.example"
            }
            // Retrofit rejects a base URL whose path lacks a trailing slash, so ".../v1" becomes
            // ".../v1/".
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/"
            }
            builder.baseUrl(baseUrl)
            // Uses the shared Gson so that responses parse with the same settings as the rest of
            // the JSON code.
            val converterFactory = GsonConverterFactory.create(JsonSerializationWrapper.getGson())
            builder.addConverterFactory(converterFactory)
            return builder
        }
    }


}
