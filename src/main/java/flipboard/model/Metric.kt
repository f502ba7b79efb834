/*
 * Holds one count for a metric type key, as raw number and value text, with an optional
 * displayName; the companion lists the known type keys.
 */
package flipboard.model

import flipboard.json.BaseModel

class Metric(val type: String) : BaseModel() {
    var raw: Int = 0
        private set
    val value: String = "0"
    var displayName: String? = null
        private set

    companion object {

        const val TYPE_FOLLOWING = "follow"
        const val TYPE_MAGAZINE_COUNT = "magazineCount"
        const val TYPE_GROUPS_COUNT = "groupCount"
        const val TYPE_READERS = "readers"
        const val TYPE_ARTICLES = "articles"
        const val TYPE_FOLLOWERS = "follower"
        const val TYPE_CONTRIBUTORS = "contributors"
        const val TYPE_FAVORITE = "favorite"
    }
}
