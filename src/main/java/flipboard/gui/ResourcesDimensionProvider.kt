/*
 * Resolves a dimension resource to whole pixels on each invocation rather than caching it.
 */
package flipboard.gui

import android.content.res.Resources

class ResourcesDimensionProvider(private val resources: Resources, private val dimensionResId: Int) : () -> Int {

    override fun invoke(): Int {
        return resources.getDimensionPixelSize(dimensionResId)
    }
}
