/*
 * Swaps the fetched brand safety keys for BrandSafetyFetcher's AdHolder, so that chain emits the
 * holder again.
 */
package flipboard.util

import flipboard.model.BrandSafetyKeys
import flipboard.service.FLAdManager.AdHolder

import rx.functions.Func1

class BrandSafetyResultMapper(private val owner: BrandSafetyFetcher): Func1<BrandSafetyKeys, AdHolder> {
    override fun call(keys: BrandSafetyKeys) = owner.adHolder
}
