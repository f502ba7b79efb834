package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import flipboard.app.R

/**
 * The small badge telling how someone is attributed to an item: they added, liked, tweeted or
 * commented on it.
 */
class AttributionBadgeView : ImageView {
    enum class AttributionType {
        ADD, LIKE, TWEET, COMMENT
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setAttribution(type: AttributionType) {
        setImageResource(when (type) {
            AttributionType.ADD -> R.drawable.ic_badge_add
            AttributionType.LIKE -> R.drawable.ic_like_filled
            AttributionType.TWEET -> R.drawable.social_retweet
            AttributionType.COMMENT -> R.drawable.social_comment
        })
    }
}
