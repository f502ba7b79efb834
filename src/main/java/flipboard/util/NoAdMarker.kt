package flipboard.util

import flipboard.model.Ad
import flipboard.service.FLAdManager.AdHolder

import rx.functions.Func1

class NoAdMarker(
        private val adHolder: AdHolder,
        private val ad: Ad): Func1<Throwable, AdHolder> {
    /**
     * The Ad itself is changed, so every holder referring to it sees the new type.
     */
    override fun call(throwable: Throwable): AdHolder {
        // Any ad that fails is marked as no-ad so the observable still completes
        ad.ad_type = "no-ad"
        return adHolder
    }
}
