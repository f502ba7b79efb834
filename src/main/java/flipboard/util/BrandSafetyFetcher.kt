package flipboard.util

import flipboard.model.Ad
import flipboard.service.AdNetwork
import flipboard.service.AdNetwork.BrandSafetyKeysFetcher
import flipboard.service.FLAdManager.AdHolder
import flipboard.toolbox.subscribeOnNetwork

import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.Request

import rx.Observable
import rx.functions.Func1

/**
 * Attaches brand safety keys after the ad has loaded. An ad with no URL passes through unchanged.
 */
class BrandSafetyFetcher(
    private val ad: Ad,
    val adHolder: AdHolder
): Func1<AdHolder, Observable<AdHolder>> {
    override fun call(loadedAdHolder: AdHolder): Observable<AdHolder> {
        val brandSafetyUrl = ad.brandsafety
        // Only query if the ad has a brand safety URL and if it is not blank
        if (!brandSafetyUrl.isNullOrBlank()) {
            // We attempt to make a network connection only if the GET call is not cached
            val cacheControl = CacheControl.Builder().maxAge(30, TimeUnit.DAYS).build()
            // A cached response up to 30 days old is accepted without a network call. A fetch
            // failure errors the stream. The holder emitted is the constructor's, not
            // loadedAdHolder.
            return Observable.just(AdNetwork.sharedSettings.newCall(Request.Builder().cacheControl(cacheControl).url(brandSafetyUrl).build()))
                .subscribeOnNetwork()
                .map { call -> BrandSafetyKeysFetcher.fetchBrandSafetyKeys(call) }
                .doOnNext(BrandSafetyKeysSaver(this))
                .map(BrandSafetyResultMapper(this))
        }
        return Observable.just(loadedAdHolder)
    }
}
