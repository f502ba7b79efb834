package flipboard.usage

import com.google.firebase.perf.metrics.Trace

/**
 * Performance traces of an article load, from the tap to the page showing it. The opening side
 * starts a trace and the detail view stops it for the same item id.
 */
object LoadTracker {
    @JvmField
    var flipmagLoadTrace: Trace? = null
    @JvmField
    var flipmagItemId: String? = null
    @JvmField
    var pageLoadTrace: Trace? = null
    @JvmField
    var pageLoadItemId: String? = null
}
