package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

/**
 * Fades a full-height sheet in as it slides up and out as it slides away.
 */
internal class SheetViewTransformer : BaseViewTransformer() {
    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View) {
        view.alpha = if (maxTranslation > 0) Math.min(1f, Math.max(0f, translation / maxTranslation)) else 1f
    }
}
