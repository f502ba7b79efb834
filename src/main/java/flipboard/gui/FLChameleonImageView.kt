/*
 * Tints an ImageView's drawable with a color filter that follows its pressed and checked states,
 * and implements Checkable so the checked state reaches the drawable state. Colors come from XML
 * attributes or the setters, and each path ends in applyColors, which either clears tinting,
 * applies one fixed filter or builds a four-entry ColorStateList. refreshDrawableState then
 * triggers drawableStateChanged, which takes the list's color for the current state and sets it as
 * the filter.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.ImageView
import flipboard.app.R
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.getColor

open class FLChameleonImageView : ImageView, Checkable {
    /**
     * Tinting is active only while this is true; applyColors clears all three flags and the filter
     * when it is false.
     */
    @JvmField var defaultColorSet: Boolean = false
    @JvmField var pressedColorSet: Boolean = false
    @JvmField var checkedPressedColorSet: Boolean = false
    @JvmField var defaultColor = -0x777778
    private var pressedColor: Int = -0xbbbbbc
    /**
     * Checked starts equal to default, and unset pressed colors are later derived from default and
     * checked.
     */
    @JvmField var checkedColor: Int = defaultColor
    private var checkedPressedColor: Int = pressedColor
    private var colorStateList: ColorStateList? = null
    /**
     * When true, one filter from defaultColor is applied and state changes are ignored.
     */
    private var singleState: Boolean = false
    private var checked: Boolean = false

    /**
     * No attributes are read, so defaultColorSet is false and the image stays untinted until a
     * setter is called.
     */
    constructor(context: Context) : super(context) {
        applyColors()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        applyColors()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs)
        applyColors()
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLChameleonImageView, 0, 0)
            try {
                singleState = typedArray.getBoolean(R.styleable.FLChameleonImageView_singleState, false)
                if (typedArray.hasValue(R.styleable.FLChameleonImageView_defaultColor)) {
                    defaultColor = typedArray.getColor(R.styleable.FLChameleonImageView_defaultColor, defaultColor)
                    defaultColorSet = true
                }
                if (typedArray.hasValue(R.styleable.FLChameleonImageView_pressedColor)) {
                    pressedColor = typedArray.getColor(R.styleable.FLChameleonImageView_pressedColor, pressedColor)
                    pressedColorSet = true
                }
                // Falls back to defaultColor as just read, so an unset checked color matches the
                // XML default color.
                checkedColor = typedArray.getColor(R.styleable.FLChameleonImageView_checkedColor, defaultColor)
                if (typedArray.hasValue(R.styleable.FLChameleonImageView_checkedPressedColor)) {
                    checkedPressedColor = typedArray.getColor(R.styleable.FLChameleonImageView_checkedPressedColor, checkedPressedColor)
                    checkedPressedColorSet = true
                }
            } finally {
                // Recycled in finally so the typed array is released even if reading throws.
                typedArray.recycle()
            }
        }
    }

    fun applyColors() {
        // Because every flag is reset, a setter must supply a default color again before tinting
        // returns.
        if (!defaultColorSet) {
            colorStateList = null
            defaultColorSet = false
            pressedColorSet = false
            checkedPressedColorSet = false
            clearColorFilter()
        } else {
            if (singleState) {
                colorFilter = ColorUtil.toColorFilter(defaultColor)
            } else {
                // Missing pressed colors are derived as darker shades and marked set, so later
                // calls keep them until setDefaultColor clears the flags.
                if (!pressedColorSet) {
                    pressedColor = ColorUtil.darkerShade(defaultColor)
                    pressedColorSet = true
                }
                if (!checkedPressedColorSet) {
                    checkedPressedColor = ColorUtil.darkerShade(checkedColor)
                    checkedPressedColorSet = true
                }
                // states in priority order: checked and pressed, checked, pressed, default
                colorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked, android.R.attr.state_pressed), intArrayOf(android.R.attr.state_checked), intArrayOf(android.R.attr.state_pressed), intArrayOf()), intArrayOf(checkedPressedColor, checkedColor, pressedColor, defaultColor))
                // Re-requests the drawable state so the new list is applied at once through
                // drawableStateChanged.
                refreshDrawableState()
            }
        }
    }

    fun setDefaultColorResource(colorRes: Int) {
        setDefaultColor(getColor(context, colorRes))
    }

    /**
     * Checked becomes the same color, and clearing both pressed flags makes applyColors derive the
     * pressed colors as darker shades of it.
     */
    fun setDefaultColor(color: Int) {
        defaultColorSet = true
        defaultColor = color
        checkedColor = color
        pressedColorSet = false
        checkedPressedColorSet = false
        applyColors()
    }

    /**
     * The pressed color serves both the pressed and checked-and-pressed states, while checked
     * matches the default.
     */
    fun setDefaultAndPressedColors(color: Int, colorPressed: Int) {
        defaultColorSet = true
        defaultColor = color
        checkedColor = color
        pressedColorSet = true
        pressedColor = colorPressed
        checkedPressedColorSet = true
        checkedPressedColor = colorPressed
        applyColors()
    }

    fun setAllColors(color: Int, checkedColor: Int, pressedColor: Int, checkedPressedStateColor: Int) {
        defaultColorSet = true
        defaultColor = color
        this.checkedColor = checkedColor
        this.pressedColorSet = true
        this.pressedColor = pressedColor
        this.checkedPressedColorSet = true
        this.checkedPressedColor = checkedPressedStateColor
        applyColors()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        if (!singleState && colorStateList != null) {
            val colorStateList = colorStateList!!
            // getColorForState takes the first matching entry in order, so a checked and pressed
            // view gets checkedPressedColor before the checked-only entry is reached.
            setColorFilter(ColorUtil.toColorFilter(colorStateList.getColorForState(drawableState, defaultColor)))
        }
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot so CHECKED_STATE_SET can be merged in when checked.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        // Rebuilds the drawable state so the checked entries of the color list take effect.
        refreshDrawableState()
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun toggle() {
        // Goes through setChecked so that toggling also refreshes the tint.
        isChecked = !checked
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}
