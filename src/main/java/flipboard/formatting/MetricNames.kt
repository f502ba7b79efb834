package flipboard.formatting

import flipboard.core.R
import flipboard.model.Metric
import flipboard.service.FlipboardManager

/** The label shown with a profile metric: the name the server gives it, else the name of its type. */
fun getMetricName(metric: Metric): String = metric.displayName ?: getMetricName(metric.type, metric.raw)

/**
 * The label for a metric type, in the singular for a value of 1 where the language has one form
 * for it. Unknown types are shown as they are.
 */
fun getMetricName(metricType: String, value: Int): String {
    val resources = FlipboardManager.instance.appContext.resources
    val pluralsId = when (metricType) {
        Metric.TYPE_FOLLOWING -> R.plurals.profile_metric_following
        Metric.TYPE_FOLLOWERS -> R.plurals.profile_metric_followers
        Metric.TYPE_MAGAZINE_COUNT -> R.plurals.profile_metric_magazines
        Metric.TYPE_GROUPS_COUNT -> R.plurals.profile_metric_groups
        Metric.TYPE_READERS -> R.plurals.profile_metric_readers
        Metric.TYPE_ARTICLES -> R.plurals.profile_metric_articles
        Metric.TYPE_CONTRIBUTORS -> R.plurals.profile_metric_contributors
        Metric.TYPE_FAVORITE -> R.plurals.profile_metric_favorites
        else -> return metricType
    }
    return resources.getQuantityString(pluralsId, value)
}
