package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet

/**
 * The attribution row under a video: who published it.
 */
class AttributionPublisher : AttributionSmall {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
