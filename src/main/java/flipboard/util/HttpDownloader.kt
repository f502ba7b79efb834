/*
 * Downloads URLs through OkHttp, either as blocking calls or wrapped in Rx observables that run on
 * the IO scheduler, with Firebase Performance wrapping each execute. A lazily built client shares
 * a disk cache whose directory is chosen by getCacheDir, which also deletes the directory not
 * chosen. Failures are mostly printed and turned into null, and observeBytesWithClient turns that
 * null into an error for subscribers.
 */
package flipboard.util

import android.content.Context
import android.util.Pair
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.service.AppContextHolder
import flipboard.service.FlipboardManager
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.Utils
import flipboard.toolbox.subOnIO
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import rx.Observable
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object HttpDownloader {
    /**
     * Built on first use, so FlipboardManager must already have an instance; 1000L * 1024 * 1024
     * is 1,048,576,000 bytes.
     */
    private val downloadCache: Cache by lazy {
        val cacheDir = FlipboardManager.requireInstance().appContext.getCacheDir("okhttp")
        Cache(cacheDir, 1000L * 1024 * 1024)
    }
    private val clientWithCache: OkHttpClient by lazy {
        OkHttpClient.Builder().cache(downloadCache).build()
    }

    @JvmStatic
    fun Context.getCacheDir(cacheDirName: String): File {
        // Defaults to external storage unless the preference says "internal".
        val cacheLocation = AppContextHolder.getSharedPreferences().getString("cache_location", "external")
        var internalCacheDir: File = getDir(cacheDirName, Context.MODE_PRIVATE)
        var externalCacheDir = getExternalFilesDir(cacheDirName)
        // An external dir that is missing or unreadable is ignored, so the internal dir is used.
        if (externalCacheDir?.canRead() != true) {
            externalCacheDir = null
        }
        // The swap leaves the returned variable holding the external dir and the other one holding
        // the internal dir to delete. Example: with preference "external" and readable storage,
        // the external dir is returned and the private internal one deleted; with "internal", the
        // internal one is kept and the external one deleted.
        if (externalCacheDir != null && cacheLocation != "internal") {
            val temp = internalCacheDir
            internalCacheDir = externalCacheDir
            externalCacheDir = temp
        }
        // Delete the dir that is not in use
        val oldCacheDir = externalCacheDir
        // Deletion runs off the calling thread, so it may still be running after the chosen dir is
        // returned.
        FlipboardManager.requireInstance().runInBackground {
            Utils.deleteFile(oldCacheDir)
        }
        return internalCacheDir
    }

    @JvmStatic
    fun observeBytes(url: String): Observable<Pair<ByteArray, String>> {
        return Observable.just(url).subOnIO().flatMap { observeBytesWithClient(it, clientWithCache) }
    }

    @JvmStatic
    fun observeBytesWithClient(url: String, client: OkHttpClient): Observable<Pair<ByteArray, String>> {
        // fetchBytesWithType returns null on any failure; the !! turns that into a
        // NullPointerException that Rx delivers as onError.
        return Observable.just(url).subOnIO().map { url ->
            fetchBytesWithType(url, client)!!
        }
    }

    @JvmStatic
    fun clearDownloadCache() {
        downloadCache.evictAll()

    }

    @JvmStatic
    fun fetchBytes(url: String): Pair<ByteArray, MediaType?>? {
        return fetchBytesOrNull(url, clientWithCache)
    }

    @JvmStatic
    fun checkUrlReachable(url: String, client: OkHttpClient): Boolean {
        return try {
            // FORCE_CACHE makes OkHttp answer only from the cache; when nothing is cached it
            // returns a 504 response, so isSuccessful is false.
            FirebasePerfOkHttpClient.execute(
                client.newCall(Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build())
            ).let {
                it.close()
                // isSuccessful reads only the status code, so it is still available after the
                // response is closed.
                it.isSuccessful
            }
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    fun countDownloads(
        url: String,
        count: AtomicInteger,
        byteCount: AtomicLong
    ) {
        observeBytes(url).subscribe(object : ErrorSubscriber<Pair<ByteArray, String>>() {
            override fun onNext(pair: Pair<ByteArray, String>) {
                // The counters are shared across calls by the caller; each successful download
                // adds one to count and its size to byteCount, while errors leave both unchanged.
                count.incrementAndGet()
                byteCount.addAndGet(pair.first.size.toLong())
            }
        })
    }

    @JvmStatic
    fun fetchBytesOrNull(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        try {
            // Cache-only request whose status code is not examined; an uncached URL yields
            // OkHttp's empty 504 body and so ends as null.
            val body = FirebasePerfOkHttpClient.execute(
                client.newCall(Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build())
            ).body() ?: return null
            val bytes = body.bytes()
            body.close()
            // An empty body is reported as null, the same as a failure.
            if (bytes.isNotEmpty()) {
                return Pair(bytes, body.contentType())
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    @JvmStatic
    fun observeResponses(url: String, client: OkHttpClient): Observable<ResponseBody?> {
        // Unlike the byte fetches, the body is handed over open and unread, so the subscriber must
        // close it; an IOException becomes a null item.
        return Observable.just(url).subOnIO().map { url ->
            try {
                FirebasePerfOkHttpClient.execute(client.newCall(Request.Builder().url(url).build())).body()
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
    }

    private fun fetchBytesWithType(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        try {
            val response = FirebasePerfOkHttpClient.execute(client.newCall(Request.Builder().url(url).build()))
            // A non-2xx response is closed and reported as null before its body is read.
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            val body = response.body() ?: return null
            val bytes = body.bytes()
            // The string template turns a missing content type into the text "null".
            val contentType = "${body.contentType()}"
            body.close()
            return Pair(bytes, contentType)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }
}
