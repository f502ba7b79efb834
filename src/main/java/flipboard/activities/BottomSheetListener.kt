package flipboard.activities

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener

/**
 * The share screen is only the flip sheet, so it closes once the sheet is dismissed.
 */
internal class BottomSheetListener(private val activity: ShareActivity) : OnSheetDismissedListener {
    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
        activity.finish()
    }
}
