/*
 * Builds a first-launch cover screen by inflating a layout into this view group and placing each
 * child by hand. onMeasure treats the top area as a square as tall as the view is wide and shrinks
 * the header and subheader until they fit between it and the continue button. If they never fit,
 * it sets the compact flag. onLayout reads that flag, which only onMeasure sets, to decide whether
 * the decorative rows are placed and where the texts start.
 */
package flipboard.gui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.res.AppResources

class FirstLaunchCoverView(context: Context) : MarginViewGroup(context) {
    private val backgroundView: View by findView(AppResources.IdRes.first_launch_cover_background)
    private val secondRowSquareView: View by findView(AppResources.IdRes.first_launch_cover_2nd_row_square)
    private val thirdRowRectangleView: View by findView(AppResources.IdRes.first_launch_cover_3rd_row_rectangle)
    private val bottomAreaView: View by findView(AppResources.IdRes.first_launch_cover_bottom_area)
    private val logoView: ImageView by findView(AppResources.IdRes.first_launch_cover_logo)
    private val headerView: TextView by findView(AppResources.IdRes.first_launch_cover_header)
    private val subheaderView: TextView by findView(AppResources.IdRes.first_launch_cover_subheader)
    /**
     * Public so callers can attach a handler; the other children stay private.
     */
    val continueButton: IconButton by findView(AppResources.IdRes.first_launch_cover_continue)

    private val colorWhite: Int by getColor(AppResources.ColorRes.white)
    private val colorBlack: Int by getColor(AppResources.ColorRes.true_black)

    /**
     * Written in onMeasure and read in onLayout; true when even the smallest text sizes do not
     * fit.
     */
    private var compact: Boolean = false

    init {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.first_launch_cover_brand, this)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val width = MeasureSpec.getSize(widthSpec)
        val height = MeasureSpec.getSize(heightSpec)

        measureChild(continueButton, widthSpec, heightSpec)
        val buttonHeight = continueButton.heightWithMargins

        // Space below the square top area that is left for the texts
        val blueSpace = height - width - buttonHeight

        val squareSizeLimit = width / 3

        // Shrink the texts step by step until they fit or the attempts run out
        var headerSizeSp = 46f
        // Sizes drop after measuring, so each pass measures the size set at its start: 46/18 on
        // the first pass, down to 32/11 on the eighth.
        var subheaderSizeSp = 18f
        var attempts = 8
        var textViewsHeight: Int
        do {
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerSizeSp)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subheaderSizeSp)
            measureChild(headerView, widthSpec, heightSpec)
            measureChild(subheaderView, widthSpec, heightSpec)
            headerSizeSp -= 2f
            subheaderSizeSp -= 1f
            attempts--
            textViewsHeight = headerView.heightWithMargins + subheaderView.heightWithMargins
        } while (attempts > 0 && textViewsHeight > blueSpace)

        // Same test as the loop's exit, so this is true only when all eight passes failed to fit.
        // Then the decorative rows are hidden, the texts return to their largest sizes and turn
        // white, and the background is stretched to full height.
        compact = height - width < textViewsHeight + buttonHeight
        if (compact) {
            secondRowSquareView.visibility = GONE
            thirdRowRectangleView.visibility = GONE
            bottomAreaView.visibility = GONE

            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46f)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            measureChild(headerView, widthSpec, heightSpec)
            measureChild(subheaderView, widthSpec, heightSpec)

            headerView.setTextColor(colorWhite)
            subheaderView.setTextColor(colorWhite)
        } else {
            secondRowSquareView.visibility = VISIBLE
            // The full layout fills the top square in thirds. For width 1080, this square is
            // 360x360, the rectangle below it is 720x360, and the bottom area takes the 1080 x
            // (height - 1080) remainder.
            secondRowSquareView.layoutParams.width = squareSizeLimit
            secondRowSquareView.layoutParams.height = squareSizeLimit
            measureChild(secondRowSquareView, widthSpec, heightSpec)

            thirdRowRectangleView.visibility = VISIBLE
            thirdRowRectangleView.layoutParams.width = squareSizeLimit * 2
            thirdRowRectangleView.layoutParams.height = squareSizeLimit
            measureChild(thirdRowRectangleView, widthSpec, heightSpec)

            bottomAreaView.visibility = VISIBLE
            bottomAreaView.layoutParams.width = width
            bottomAreaView.layoutParams.height = height - width
            measureChild(bottomAreaView, widthSpec, heightSpec)

            headerView.setTextColor(colorBlack)
            subheaderView.setTextColor(colorBlack)
        }

        backgroundView.layoutParams.width = width
        backgroundView.layoutParams.height = if (compact) height else width
        measureChild(backgroundView, widthSpec, heightSpec)

        // The logo height is forced to a ninth of the width, for example 120 for width 1080.
        logoView.measure(widthSpec, MeasureSpec.makeMeasureSpec(squareSizeLimit / 3, MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        val width = right - left

        val top = paddingTop

        // These are just decorative
        layoutVerticalTop(backgroundView, top, left, right, Gravity.CENTER_HORIZONTAL)
        val squareSizeLimit = width / 3
        // Centers the logo in the first band: with a band of 360 and a logo of 120, iconOffset is
        // 120.
        val spaceAfterIcon = squareSizeLimit - logoView.heightWithMargins
        val iconOffset = spaceAfterIcon / 2
        layoutVerticalTop(logoView, iconOffset + top, left, right, Gravity.CENTER_HORIZONTAL)
        var yOffset = top + squareSizeLimit
        // Each returned height moves yOffset past that row, so in the full layout it ends at top
        // plus three bands. In compact mode it stays just under the logo band, and the texts are
        // centered from there.
        if (!compact) {
            yOffset += layoutVerticalTop(secondRowSquareView, yOffset, left, right, Gravity.RIGHT)
            yOffset += layoutVerticalTop(thirdRowRectangleView, yOffset, left, right, Gravity.RIGHT)
            layoutVerticalTop(bottomAreaView, yOffset, left, right, Gravity.CENTER_HORIZONTAL)
        }

        val bottom = b - t - paddingBottom
        // The button is anchored to the bottom padding edge; its returned offset is subtracted
        // below so the texts are centered in the gap above it.
        val buttonOffset = layoutVerticalBottom(continueButton, bottom, left, right, Gravity.CENTER_HORIZONTAL)

        // Center the texts between the top area and the button
        yOffset += (bottom - buttonOffset - yOffset - (headerView.heightWithMargins + subheaderView.heightWithMargins)) / 2
        yOffset += layoutVerticalTop(headerView, yOffset, left, right, Gravity.CENTER_HORIZONTAL)
        layoutVerticalTop(subheaderView, yOffset, left, right, Gravity.CENTER_HORIZONTAL)
    }
}
