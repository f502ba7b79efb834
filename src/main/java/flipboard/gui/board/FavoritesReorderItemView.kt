/*
 * Lays out one row of the reorder list by hand. It inflates its layout into itself and reaches the
 * children through findView delegates. onMeasure measures the image, icon, remove button and
 * handle first, adding up their widths with margins, and gives the title only the width left over.
 * onLayout places the image, title and icon from the start edge, and the handle and remove button
 * from the opposite edge. Both passes mirror the start edge for right-to-left layouts.
 */
package flipboard.gui.board

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.toolbox.ViewUtils

class FavoritesReorderItemView(context: Context) : MarginViewGroup(context) {
    private val itemImageViewDelegate = findView<ImageView>(R.id.favorites_reorder_item_image)
    val itemImageView: ImageView by itemImageViewDelegate

    private val titleTextViewDelegate = findView<TextView>(R.id.favorites_reorder_item_title_text)
    val titleTextView: TextView by titleTextViewDelegate

    private val titleIconViewDelegate = findView<View>(R.id.favorites_reorder_item_title_icon)
    val titleIconView: View by titleIconViewDelegate

    private val removeButtonDelegate = findView<View>(R.id.favorites_remove_icon)
    val removeButton: View by removeButtonDelegate

    private val reorderHandleViewDelegate = findView<View>(R.id.favorites_reorder_icon)
    val reorderHandleView: View by reorderHandleViewDelegate

    init {
        // Passing this as the root attaches the inflated children directly to this group.
        View.inflate(context, R.layout.favorites_reorder_item_view, this)
        setBackgroundColor(ViewUtils.getColor(context, R.color.background_light))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Sum of the widths, with margins, of every child except the title.
        var reservedWidth = 0

        measureChildView(itemImageView, widthMeasureSpec, heightMeasureSpec)
        reservedWidth += MarginViewGroup.getWidthWithMargins(itemImageView)

        measureChildView(titleIconView, widthMeasureSpec, heightMeasureSpec)
        reservedWidth += MarginViewGroup.getWidthWithMargins(titleIconView)

        measureChildView(removeButton, widthMeasureSpec, heightMeasureSpec)
        reservedWidth += MarginViewGroup.getWidthWithMargins(removeButton)

        measureChildView(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        reservedWidth += MarginViewGroup.getWidthWithMargins(reorderHandleView)

        // The title is measured with reservedWidth as used width. Example: a 400px row with
        // 60+24+40+40 reserved leaves the title at most 236px, less its own margins.
        measureChildWithMargins(titleTextView, widthMeasureSpec, reservedWidth, heightMeasureSpec, 0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Starts at the start edge, which is 0 left-to-right and the full width right-to-left.
        // Each layoutHorizontal result is added to offset to advance it.
        var offset = if (rtl) width else 0
        offset += MarginViewGroup.layoutHorizontal(itemImageView, offset, 0, height, Gravity.CENTER_VERTICAL, rtl)
        offset += MarginViewGroup.layoutHorizontal(titleTextView, offset, 0, height, Gravity.CENTER_VERTICAL, rtl)
        // The icon is placed right after the title's measured width, so it follows the text.
        MarginViewGroup.layoutHorizontal(titleIconView, offset, 0, height, Gravity.CENTER_VERTICAL, rtl)
        // Reorder handle and remove button are placed starting from the opposite edge
        offset = if (rtl) 0 else width
        // The handle is placed first from the end edge, and the offset is advanced so the remove
        // button sits beside it.
        offset += MarginViewGroup.layoutVertical(reorderHandleView, offset, height, rtl)
        MarginViewGroup.layoutVertical(removeButton, offset, height, rtl)
    }
}
