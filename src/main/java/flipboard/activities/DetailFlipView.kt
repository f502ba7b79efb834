/*
 * A FlipView for detail magazines with the default cancel distance, no overlays and four textures;
 * ShowLoadedItemRunnable builds it once an item it waited for turns out to be a magazine.
 */
package flipboard.activities

import android.content.Context
import flipboard.app.flipping.FlipView

internal class DetailFlipView(context: Context,
						 direction: FlipView.Direction) : FlipView(context, direction) {
	override fun getCancelDistance(): Int {
		return defaultCancelDistance
	}

	override fun hideOverlays() {
	}

	override fun hasOverlays(): Boolean {
		return false
	}

	override fun getDesiredNumberOfTextures(): Int {
		return 4
	}
}
