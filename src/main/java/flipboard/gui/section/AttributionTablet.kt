package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet

/**
 * The attribution row of a post on tablets.
 */
class AttributionTablet : AttributionSmall {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
