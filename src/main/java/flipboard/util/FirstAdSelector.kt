/*
 * Picks index 0 of the sorted holder list; an empty list throws.
 */
package flipboard.util

import flipboard.service.FLAdManager

import rx.functions.Func1

object FirstAdSelector: Func1<List<FLAdManager.AdHolder>, FLAdManager.AdHolder> {
    override fun call(t1: List<FLAdManager.AdHolder>) = t1[0]
}
