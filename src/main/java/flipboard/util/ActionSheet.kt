/*
 * Builds a bottom-sheet dialog whose content is a vertical list of tappable action rows, headers,
 * dividers and custom views. The content view is inflated once at construction, and each builder
 * call appends to it in call order, returning the same sheet so calls can be chained. actionCount
 * tracks the entries that make the sheet worth showing, and show() attaches the content and opens
 * the dialog only when that count is above zero. setConfirmClickListener makes the done button
 * visible and makes the sheet open fully expanded.
 */
package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.AppResources
import flipboard.gui.getColor
import flipboard.gui.getDimension
import flipboard.toolbox.ViewUtils

class ActionSheet(private val context: Context) {

    /**
     * These values come from the app resources through property delegates; the divider values are
     * used only by addDivider, and the text and icon colors serve as row defaults.
     */
    private val dividerHeight: Int by getDimension(context, AppResources.Dimen.item_divider_thickness)
    private val dividerSideMargin: Int by getDimension(context, AppResources.Dimen.item_space_overflow)
    private val dividerDefaultColor: Int by getColor(context, AppResources.ColorRes.lightgray_background)
    private val textDefaultColor: Int by getColor(context, AppResources.ColorRes.black)
    private val iconDefaultColor: Int by getColor(context, AppResources.ColorRes.black)

    /**
     * The dialog is public so callers can configure it directly, but it gets its content only in
     * show().
     */
    val dialog: BottomSheetDialog = BottomSheetDialog(context)

    private val bottomSheetContentView: ViewGroup
    private val actionView: ViewGroup
    private val doneButton: View

    private var dividerView: DividerView? = null

    /**
     * This counts rows from addActionItem, views from addView and the divider from
     * setDividerVisible; headers and addDivider dividers are not counted.
     */
    private var actionCount: Int = 0

    init {

        // The view is inflated without a parent, so it is attached only when show() passes it to
        // setContentView.
        bottomSheetContentView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.bottom_sheet_content_view, null) as ViewGroup
        actionView = bottomSheetContentView.findViewById<ViewGroup>(AppResources.IdRes.bottom_sheet_content_view)
        doneButton = bottomSheetContentView.findViewById<View>(AppResources.IdRes.bottom_sheet_done_button)
    }

    /**
     * The click listener is guaranteed to run on the main thread.
     */
    @JvmOverloads
    fun addActionFromResources(titleRes: Int, subtitleRes: Int = 0, showIndicator: Boolean = false, dismissOnClick: Boolean = true, onActionClickListener: (ActionItemHolder) -> Unit): ActionSheet {
        // A zero title resource adds nothing and returns the sheet unchanged, and a zero subtitle
        // resource becomes a null subtitle.
        if (titleRes != 0) {
            return addActionItem(context.resources.getString(titleRes), if (subtitleRes != 0) context.resources.getString(subtitleRes) else null, textDefaultColor, textDefaultColor, iconDefaultColor, showIndicator, dismissOnClick, onActionClickListener)
        }

        return this
    }

    /**
     * The click listener is guaranteed to run on the main thread.
     */
    @JvmOverloads
    fun addActionWithStyle(title: CharSequence, subtitle: CharSequence? = null, titleColor: Int = textDefaultColor,
                           subtitleColor: Int = textDefaultColor, iconColor: Int = iconDefaultColor,
                           dismissOnClick: Boolean = true, onActionClickListener: (ActionItemHolder) -> Unit): ActionSheet {
        return addActionItem(title, subtitle, titleColor, subtitleColor, iconColor, false, dismissOnClick, onActionClickListener)
    }

    /**
     * The click listener is guaranteed to run on the main thread.
     */
    private fun addActionItem(title: CharSequence, subtitle: CharSequence?, titleColor: Int, subtitleColor: Int,
                              iconColor: Int, showIndicator: Boolean, dismissOnClick: Boolean,
                              onActionClickListener: (ActionItemHolder) -> Unit): ActionSheet {
        // Blank titles such as "  " are ignored, so no row is added and actionCount stays the
        // same.
        if (title.isNotBlank()) {
            val holder = ActionItemHolder(actionView)
            // The dialog is dismissed before the listener runs, and the holder is passed in so the
            // listener can reach the row's views.
            holder.itemView.setOnClickListener {
                if (dismissOnClick) {
                    dialog.dismiss()
                }
                onActionClickListener(holder)
            }

            holder.titleView.text = title
            holder.titleView.setTextColor(titleColor)
            ViewUtils.setText(holder.subtitleView, subtitle)
            holder.subtitleView.setTextColor(subtitleColor)
            // The icon is hidden and cleared, but the tint is still applied so that an icon set
            // later through the holder uses iconColor.
            holder.iconView.visibility = View.GONE
            holder.iconView.setImageDrawable(null)
            holder.iconView.setColorFilter(iconColor)
            holder.indicatorView.visibility = if (showIndicator) View.VISIBLE else View.GONE
            actionView.addView(holder.itemView)
            actionCount++
        }

        return this
    }

    fun setHeaderRes(headerRes: Int): ActionSheet {
        return setHeaderText(actionView.context.resources.getString(headerRes))
    }

    fun setHeaderText(headerText: CharSequence): ActionSheet {
        // The header is inflated against actionView so it gets that parent's layout params, but it
        // is not attached until addView. It lands at the current end of the list, so call this
        // before adding actions to place it on top; it does not count toward actionCount.
        val headerView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.action_list_info_header, actionView, false) as TextView
        headerView.text = headerText
        actionView.addView(headerView)
        return this
    }

    fun setConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)

        // This replaces any earlier show listener on the dialog. It looks up the design library's
        // bottom-sheet container to get its behavior and expand it fully.
        dialog.setOnShowListener { _ ->
            val behavior = BottomSheetBehavior.from(dialog.findViewById<View>(android.support.design.R.id.design_bottom_sheet))
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    fun addView(view: View): ActionSheet {
        // Custom views count as actions, so a sheet made only of custom views can still be shown.
        actionView.addView(view)
        actionCount++
        return this
    }

    fun setCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    fun inflateLayout(layoutResId: Int): View {
        // The view is inflated with actionView for its layout params but not attached, so pass the
        // result to addView.
        return LayoutInflater.from(context).inflate(layoutResId, actionView, false)
    }

    fun show() {
        // With nothing counted, an error is reported instead of thrown, and the dialog stays
        // hidden.
        if (actionCount <= 0) {
            ErrorReporter.report(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
        } else {
            dialog.setContentView(bottomSheetContentView)
            dialog.show()
        }
    }

    fun setDividerVisible(visible: Boolean): ActionSheet {

        // At most one toggled divider is tracked, so repeated true calls do nothing and false
        // removes it. It counts toward actionCount, so a sheet holding only this divider passes
        // the check in show().
        if (visible && dividerView == null) {
            val divider = DividerView(context)
            actionView.addView(divider)
            actionCount++
            dividerView = divider
        } else if (!visible && dividerView != null) {
            actionView.removeView(dividerView)
            actionCount--
            dividerView = null
        }

        return this
    }

    fun addDivider(): ActionSheet {
        val divider = View(context)
        divider.setBackgroundColor(dividerDefaultColor)
        // The -1 width is MATCH_PARENT, inset on both sides by dividerSideMargin. These dividers
        // are not tracked or counted and may be added any number of times.
        val params = LinearLayout.LayoutParams(-1, dividerHeight)
        params.leftMargin = dividerSideMargin
        params.rightMargin = dividerSideMargin
        actionView.addView(divider, params)
        return this
    }

    companion object {

        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }

}
