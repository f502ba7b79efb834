/*
 * Lays out an education sheet as a custom view group on a brand-colored background. The layout is
 * inflated into it at construction. Title and description are stacked from the top, and the action
 * row is pinned to the bottom and aligned to the end. Children come from findView delegates that
 * search this view, so they are read only after init has inflated the layout.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.resources.AppResources
import flipboard.toolbox.ViewUtils

/**
 * A helper view for the education sheets
 */
class EduSheetView @JvmOverloads constructor(context: Context) : MarginViewGroup(context) {

    val titleTextView: TextView by findView(AppResources.IdRes.edu_sheet_title)
    val descriptionTextView: TextView by findView(AppResources.IdRes.edu_sheet_description)

    private val actionWrapper: LinearLayout by findView(AppResources.IdRes.edu_sheet_action_wrapper)
    val actionButtonPrimary: IconButton by findView(AppResources.IdRes.edu_sheet_action_primary)
    val actionButtonSecondary: IconButton by findView(AppResources.IdRes.edu_sheet_action_secondary)

    init {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.edu_sheet, this)

        setBackgroundColor(ViewUtils.getColor(context, AppResources.ColorRes.brand_red))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(descriptionTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(actionWrapper, widthMeasureSpec, heightMeasureSpec)
        // Height is the sum of the three children with their margins, e.g. title 40 + description
        // 60 + actions 48 gives 148. The width is the spec size whatever its mode.
        val height = titleTextView.heightWithMargins() + descriptionTextView.heightWithMargins() + actionWrapper.heightWithMargins()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft

        var contentTop = paddingTop
        val contentWidth = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom

        // The title's returned height advances contentTop so the description starts just below it.
        // The description's result is not kept because nothing else stacks from the top.
        contentTop += titleTextView.layoutVerticalTop(contentTop, contentLeft, contentWidth, gravity = Gravity.START)

        descriptionTextView.layoutVerticalTop(contentTop, contentLeft, contentWidth, gravity = Gravity.START)

        actionWrapper.layoutVerticalBottom(contentBottom, contentLeft, contentWidth, gravity = Gravity.END)
    }
}
