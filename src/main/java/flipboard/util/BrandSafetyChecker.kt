/*
 * Decides whether a feed item may sit next to a given ad. It matches the item's text against a
 * language-specific keyword regex and its source against blocked domains from BrandSafetyKeys.
 * Results are memoized per item id and ad in a map shared under the object's monitor. That lets
 * the async warm-up in checkItemsAsync fill the cache that later synchronous calls from
 * isGroupBrandSafe and isSafeWithPrecedingAd read. checkItems wraps the same check as a
 * Completable that fails on the first unsafe item.
 */
package flipboard.util

import android.os.SystemClock
import com.google.firebase.perf.FirebasePerformance
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.ConfigStore
import flipboard.service.FLAdManager
import flipboard.toolbox.subAndObsOnIO
import rx.Completable
import rx.Observable

object BrandSafetyChecker {
    private val log = Log.getLog("brand safety")
    /**
     * Maps item id to a per-ad verdict; each inner map is immutable and replaced whole by
     * cacheResult, so a reader never sees a half-updated map.
     */
    private val safetyCache = HashMap<String, Map<Ad, Boolean>>()

    @Synchronized
    private fun getCachedResult(s: String, ad: Ad): Boolean? {
        return safetyCache[s]?.get(ad)
    }

    fun isItemBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        // Items without an id are treated as unsafe, and their verdict is never cached.
        val id = item.id ?: return false

        // Fast path that skips the per-item lock; the synchronized getter still serializes access
        // to the map itself.
        getCachedResult(id, ad)?.let {
            return it
        }

        // Locking on the item keeps concurrent checks of the same FeedItem instance from computing
        // twice, while checks of different items can run in parallel.
        synchronized(item) {
            // Another thread may have finished the check while this one was waiting
            getCachedResult(id, ad)?.let {
                return it
            }
            val performanceTracing = if (ConfigStore.config.EnableBrandSafetyPerformanceTracking) {
                FirebasePerformance.startTrace("checkIsBrandSafe")
            } else {
                null
            }
            val startTime = SystemClock.elapsedRealtime()

            // Only the first listed language picks the regex: "fr,en" gives "fr", and a missing
            // language falls back to "en".
            val language = item.language?.split(",")?.firstOrNull() ?: "en"
            val regex = keys.getRegexForLanguage(language)

            // Text to scan: related topic titles, titles of section links with feed type
            // "profile", and six item fields cut to their first 300 characters, with null values
            // dropped.
            val strings = (item.relatedTopics.mapNotNull { it.title } +
                    (item.sectionLinks ?: emptyList()).filter { it.feedType == "profile" }.mapNotNull { it.title } +
                    listOf(
                        item.title,
                        item.plainText,
                        item.strippedExcerptText,
                        item.sourceURL,
                        item.authorDisplayName,
                        item.captionText
                    ).mapNotNull { it?.take(300) })


            var unsafe = false
            for (s in strings) {
                // With no regex for the language no keyword can match, so only the domain check
                // below can mark the item unsafe.
                val matchResult: Option = if (regex != null) {
                    val matcher = regex.matcher(s)
                    // find() looks for the pattern anywhere in the string, so a keyword inside a
                    // longer text is enough; group() holds the matched text for the log.
                    if (matcher.find()) {
                        Some(matcher.group())
                    } else {
                        None()
                    }
                } else {
                    None()
                }
                if (matchResult is Some) {
                    if (log.isEnabled) {
                        // The log tag is the plain main tag for the main log, otherwise it gets
                        // this log's name appended.
                        val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
                        android.util.Log.d(
                            tag,
                            "Brand unsafe keyword:  \"${matchResult.value}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                        )
                    }
                    if (log.isEnabled) {
                        val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
                        android.util.Log.d(
                            tag,
                            "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                        )
                    }
                    // Each exit path increments exactly one metric and stops the trace itself, so
                    // the trace is stopped once per computed check.
                    performanceTracing?.incrementMetric("item_unsafe_content", 1)
                    performanceTracing?.stop()
                    unsafe = true
                    // The first match ends the scan, and the domain loop below is skipped.
                    break
                }
            }

            if (!unsafe) {
                for (domain in keys.domains) {
                    // Case-insensitive substring test, so a domain key "example.com" also matches
                    // "news.Example.com" or any URL containing it.
                    if (listOf(item.sourceDomain, item.sourceURL).any { it?.contains(domain, true) == true }) {
                        if (log.isEnabled) {
                            val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
                            android.util.Log.d(tag, "Brand unsafe domain: $domain in item ${item.title}")
                        }
                        if (log.isEnabled) {
                            val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
                            android.util.Log.d(
                                tag,
                                "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                            )
                        }
                        performanceTracing?.incrementMetric("item_unsafe_domain", 1)
                        performanceTracing?.stop()
                        unsafe = true
                        break
                    }
                }
            }

            val result = if (unsafe) false else {
                if (log.isEnabled) {
                    val tag = if (log === Log.main) Log.tag else Log.tag + ": " + log.name
                    android.util.Log.d(
                        tag,
                        "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                    )
                }
                performanceTracing?.incrementMetric("item_safe", 1)
                performanceTracing?.stop()
                true
            }

            // Stored while still holding the item lock, so a thread waiting on that lock finds the
            // verdict on its recheck.
            cacheResult(id, ad, result)

            return result
        }
    }

    @Synchronized
    private fun cacheResult(s: String, ad: Ad, result: Boolean) {
        // Copies the existing ad map with the new entry added, replacing any earlier verdict for
        // the same ad.
        safetyCache[s] = (safetyCache[s] ?: emptyMap()) + mapOf(ad to result)
    }

    @JvmStatic
    fun checkItemsAsync(itemsToCheck: List<FeedItem>, adHolder: FLAdManager.AdHolder) {
        // Without brand safety keys nothing is checked or cached.
        val keys = adHolder.brandSafetyKeys ?: return
        val observables = itemsToCheck.map { item ->
            Completable.fromObservable(Observable.just(item).subAndObsOnIO().doOnNext {
                isItemBrandSafe(it, adHolder.ad, keys)
            })
        }
        Completable.merge(observables).subscribe()
    }

    @JvmStatic
    fun isGroupBrandSafe(item: FeedItem, precedingGroup: Group?): Boolean {
        // No preceding group, no ad on the item, or no keys all count as safe; an empty group is
        // safe too, since all() is true for no elements.
        val groupItems = (precedingGroup?.items ?: return true)
        val ad = item.flintAd ?: return true
        val brandSafetyKeys = item.adHolder?.brandSafetyKeys ?: return true

        // all() stops at the first unsafe item, so later items in the group are not checked.
        return groupItems.all { itemToCheck -> isItemBrandSafe(itemToCheck, ad, brandSafetyKeys) }
    }

    @JvmStatic
    fun checkItems(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable {
        val observables = items.map { item ->
            Completable.fromObservable(Observable.just(item).subAndObsOnIO().doOnNext {
                if (!isItemBrandSafe(it, ad, keys)) {
                    // Turns an unsafe verdict into an error, so the merged Completable fails; it
                    // completes only if every item is safe.
                    throw IllegalArgumentException("Blacklisted string has been found")
                }
            })
        }
        return Completable.merge(observables)
    }

    @JvmStatic
    fun isSafeWithPrecedingAd(item: FeedItem, precedingGroup: Group?): Boolean {
        // Takes the first item in the preceding group that carries an ad and checks the new item
        // against that ad's keys; with no such item the answer is safe.
        val itemWithAd = (precedingGroup?.items ?: return true)
            .firstOrNull { it.flintAd != null } ?: return true
        val ad = itemWithAd.flintAd ?: return true
        val keys = itemWithAd.adHolder?.brandSafetyKeys ?: return true
        return isItemBrandSafe(item, ad, keys)
    }
}
