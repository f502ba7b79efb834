/*
 * Records video ad playback milestones and user actions, forwarding each to the ad manager's
 * metric logging, the tracking URLs in the VAST tracking list, a verification tracker and
 * analytics events. trackQuartile turns a 0–100 playback percentage into quartile indexes 0–4. It
 * uses the caller-owned quartileMetrics array as shared state, so each quartile fires at most once
 * per array. Pause, expand and rewind each log one metric, and pause and expand also send their
 * matching tracking URLs. trackQuartile and the pause, expand and rewind methods are synchronized
 * on this object, so concurrent calls sharing one array run one at a time.
 */
package flipboard.gui.board

import android.content.Context
import android.os.Bundle
import flipboard.ads.AdScriptStore
import flipboard.ads.AdVerification2
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.util.ErrorReporter

object AdMetricsTracker {

    /**
     * Delegates to trackQuartile with userVisibleHint forced to true, d passed as ignoreCache and
     * the default no-op impression callback.
     */
    @JvmStatic
    fun trackPlaybackPosition(item: FeedItem?, popularity: Int, m: AdMetricValues?, metricTracker: AdVerification2?, view: Float, context: Context?, vastMetricUrls: List<Tracking>?, quartileMetrics: BooleanArray, d: Boolean) {
        trackQuartile(item = item, popularity = popularity, m = m, metricTracker = metricTracker, view = view, context = context, vastMetricUrls = vastMetricUrls, quartileMetrics = quartileMetrics, userVisibleHint = true, ignoreCache = d)
    }

    @JvmStatic
    @Synchronized
    fun trackQuartile(
            item: FeedItem? = null, popularity: Int, m: AdMetricValues?, metricTracker: AdVerification2? = null, view: Float = 0f, context: Context? = null, vastMetricUrls: List<Tracking>?, quartileMetrics: BooleanArray, userVisibleHint: Boolean, ignoreCache: Boolean, adImpression: (() -> Unit) = {}) {
        // Out-of-range percentages fire nothing and are only reported as an error.
        if (popularity in 0..100) {
            // Integer division picks the highest quartile reached: 24 gives 0 (start), 60 gives 2
            // (midpoint), 100 gives 4 (complete).
            val maxQuartile = popularity / 25
            // Walk down from the reached quartile and stop at the first one that was already fired
            (maxQuartile downTo 0)
                    .takeWhile { !quartileMetrics[it] }
                    .forEach { quartilePosition ->
                        if (m != null) {
                            // Marking happens only when m is non-null, so with null metrics
                            // nothing is recorded and a later call fires the same quartiles again.
                            // Firing runs in descending order: from a fresh array, 60 fires 2,
                            // then 1, then 0.
                            quartileMetrics[quartilePosition] = true
                            FLAdManager.logAdMetricWithFlag(m.getImpressionForPosition(quartilePosition), null, false, userVisibleHint, ignoreCache)
                            vastMetricUrls?.apply {
                                when (quartilePosition) {
                                    0 -> {
                                        // Only the first tracking entry with start URLs is used;
                                        // URLs on later entries are not sent.
                                        sendUrls(find { it.start != null }?.start)
                                        // Without a context the verification tracker is started
                                        // with a duration of 0.
                                        val videoDuration = if (context != null) AdScriptStore.getVideoDuration(context) else 0f
                                        // Verification callbacks are posted to the main thread,
                                        // while URL sending and metric logging run on the calling
                                        // thread.
                                        FlipboardManager.instance.runOnMain { metricTracker?.onStart(videoDuration, view) }

                                        // The impression is sent only for items carrying a flint
                                        // ad, and it merges that ad's impression tracking URLs
                                        // with the VAST ad's impression URLs into one request.
                                        item?.flintAd?.apply {
                                            val urls = mutableListOf<String>()
                                            impression_tracking_urls?.apply {
                                                urls.addAll(this)
                                            }
                                            item.vast?.apply {
                                                ad?.impression?.let { urls.addAll(it) }
                                            }
                                            FLAdManager.trackImpressionEvent(
                                                    impressionValue,
                                                    FLAdManager.ImpressionEvent.IMPRESSION,
                                                    urls, false
                                            )
                                            FlipboardManager.instance.runOnMain { metricTracker?.onImpression() }
                                            // The caller's impression callback runs on the calling
                                            // thread, once each time quartile 0 fires for an item
                                            // with a flint ad.
                                            adImpression()
                                            FlipboardManager.instance.firebaseAnalytics.logEvent("see_ad", Bundle().apply { putString("content_type", ad_type) })
                                        }
                                        FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_0", null)
                                    }

                                    1 -> {
                                        sendUrls(find { it.firstQuartile != null }?.firstQuartile)
                                        FlipboardManager.instance.runOnMain { metricTracker?.onFirstQuartile() }
                                        FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_25", null)
                                    }

                                    2 -> {
                                        sendUrls(find { it.midpoint != null }?.midpoint)
                                        FlipboardManager.instance.runOnMain { metricTracker?.onMidpoint() }
                                        FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_50", null)
                                    }

                                    3 -> {
                                        sendUrls(find { it.thirdQuartile != null }?.thirdQuartile)
                                        FlipboardManager.instance.runOnMain { metricTracker?.onThirdQuartile() }
                                        FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_75", null)
                                    }

                                    4 -> {
                                        sendUrls(find { it.complete != null }?.complete)
                                        FlipboardManager.instance.runOnMain { metricTracker?.onComplete() }
                                        FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_100", null)
                                    }
                                }
                            }

                        }
                    }
        } else {
            // Nothing is marked here, so the quartile array stays unchanged.
            ErrorReporter.report(IllegalStateException("Position percentage is wrong $popularity"), null)
        }
    }

    @JvmStatic
    @Synchronized
    fun trackPause(metrics: AdMetricValues?, adUsageItem: Ad?, vastMetricUrls: List<Tracking>?, d: Boolean) {
        // Unlike the quartile path, this uses logAdMetric with the Ad object and passes d as its
        // last flag.
        FLAdManager.logAdMetric(metrics?.pause, adUsageItem, true, d)
        sendUrls(vastMetricUrls?.find { it.pause != null }?.pause)
    }

    @Synchronized
    fun trackExpand(metrics: AdMetricValues?, adUsageItem: Ad?, metricTracker: AdVerification2? = null, vastMetricUrls: List<Tracking>? = null) {
        FLAdManager.logAdMetric(metrics?.tap_to_expand, adUsageItem, true, false)
        // onExpand is called directly on the calling thread, not posted through runOnMain like the
        // quartile callbacks.
        metricTracker?.onExpand()
        sendUrls(vastMetricUrls?.find { it.fullscreen != null }?.fullscreen)
    }


    @JvmStatic
    @Synchronized
    fun trackRewind(metrics: AdMetricValues?, adUsageItem: Ad?, d: Boolean) {
        FLAdManager.logAdMetric(metrics?.rewind, adUsageItem, true, d)
    }

    /**
     * A null list, including one from no matching tracking entry, is silently skipped.
     */
    private fun sendUrls(adMetrics: List<String>?) {
        if (adMetrics != null) {
            FLAdManager.trackUrls(adMetrics)
        }
    }
}
