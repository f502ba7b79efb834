package flipboard.gui

import flipboard.app.flipping.FlipView
import flipboard.service.FlipboardManager

/**
 * Which way detail pages flip: sideways on tablets, up and down elsewhere, as the section pages
 * do.
 */
object FlipDirectionHelper {
    @JvmStatic
    fun getDirection(): FlipView.Direction =
            if (FlipboardManager.instance.isTablet) FlipView.Direction.HORIZONTAL else FlipView.Direction.VERTICAL
}
