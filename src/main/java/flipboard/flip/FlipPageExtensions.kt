package flipboard.flip

import android.view.View

/**
 * Makes the pages shown inside this view (interactive) active or not.
 */
fun View.setInteractive(interactive: Boolean) {
    FlipPageUtils.setViewActive(this, interactive)
}
