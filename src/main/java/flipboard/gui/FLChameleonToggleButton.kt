package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/**
 * A tinted image that switches between checked and unchecked on each tap, unless a click
 * listener decides its state.
 */
class FLChameleonToggleButton(context: Context, attrs: AttributeSet?) : FLChameleonImageView(context, attrs) {

    /**
     * The tints for unchecked, checked, pressed and checked-and-pressed.
     */
    fun setColors(color: Int, checkedColor: Int, pressedColor: Int, checkedPressedColor: Int) {
        setAllColors(color, checkedColor, pressedColor, checkedPressedColor)
    }

    override fun performClick(): Boolean {
        if (!hasOnClickListeners()) toggle()
        return super.performClick()
    }
}
