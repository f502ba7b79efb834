package flipboard.activities

import com.flipboard.bottomsheet.BottomSheetLayout

/**
 * Closes the share screen once its sheet is hidden, however it was hidden.
 */
internal class BottomSheetStateListener(private val showRunnable: ShareActivity.SheetShowRunnable) : BottomSheetLayout.OnSheetStateChangeListener {
    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
        if (state == BottomSheetLayout.State.HIDDEN) {
            showRunnable.activity.finish()
        }
    }
}
