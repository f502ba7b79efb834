/*
 * Stores the fetched brand safety keys on BrandSafetyFetcher's AdHolder as a side effect in its
 * chain.
 */
package flipboard.util

import flipboard.model.BrandSafetyKeys

import rx.functions.Action1

class BrandSafetyKeysSaver(private val owner: BrandSafetyFetcher): Action1<BrandSafetyKeys> {
    override fun call(keys: BrandSafetyKeys) {
        owner.adHolder.brandSafetyKeys = keys
    }
}
