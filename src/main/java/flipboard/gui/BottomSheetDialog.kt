/*
 * Extends the support library bottom-sheet dialog with the app's BottomSheetTheme and exposes the
 * sheet's behavior, which is looked up lazily from the design_bottom_sheet view. An opt-in flag
 * expands the sheet right after show(). Hideability set through setHideable survives later
 * setCancelable calls.
 */
package flipboard.gui

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import flipboard.res.R

/**
 * [BottomSheetDialog] 拓展，保证可行为的可操作性
 */
class BottomSheetDialog(context: Context) : android.support.design.widget.BottomSheetDialog(context, R.style.BottomSheetTheme) {
    val bottomSheetBehavior by lazy {
        BottomSheetBehavior.from<View>(findViewById(android.support.design.R.id.design_bottom_sheet))
    }

    private var cancelable = true

    private var expandOnShow = false

    /**
     * With true, the sheet opens fully expanded instead of at its peek height.
     */
    fun setExpandOnShow(expandOnShow: Boolean) {
        this.expandOnShow = expandOnShow
    }

    override fun show() {
        super.show()
        if (expandOnShow) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun setHideable(hideable: Boolean) {
        cancelable = hideable
        bottomSheetBehavior.isHideable = hideable
    }

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        // Reapplies the value last given to setHideable (true until then), not flag.
        bottomSheetBehavior.isHideable = cancelable
    }
}
