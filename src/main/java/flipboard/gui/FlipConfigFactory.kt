/*
 * Builds the parameter object for the flipping container from app-wide resources held by the
 * FlipboardManager singleton, so each call yields a new FlippingParams instance the caller can
 * change freely.
 */
package flipboard.gui

import flipboard.app.flipping.FlippingContainer
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.ViewUtils

internal object FlipConfigFactory {

    /**
     * Reads every resource through the shared manager on each call, so the values follow its
     * current context and configuration.
     */
    fun createConfig(): FlippingContainer.FlippingParams {
        val flipboardManager = FlipboardManager.instance
        return FlippingContainer.FlippingParams().apply {
            startPage = ViewUtils.getColor(flipboardManager.appContext, R.color.background_light)
            endLabel = flipboardManager.appContext.getString(R.string.flip_up_to_load_more)
            endSubtitle = flipboardManager.appContext.getString(R.string.release_to_load_more)
            backDrawable = flipboardManager.getDrawable(R.drawable.background_pattern)
            frontDrawable = flipboardManager.getDrawable(R.drawable.pull_refresh)
            startLabel = flipboardManager.appContext.getString(R.string.flip_down_to_refresh)
            startSubtitle = flipboardManager.appContext.getString(R.string.release_to_refresh)
            endPage = flipboardManager.resources.getDimensionPixelSize(R.dimen.item_space)
            typeface = flipboardManager.medium
            reversed = false
            // Wrapping follows the manager's landscape permission flag rather than a fixed value.
            wrapAround = flipboardManager.isLandscapeAllowed
        }
    }
}
