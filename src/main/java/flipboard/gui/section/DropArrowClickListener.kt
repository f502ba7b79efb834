package flipboard.gui.section

import android.view.View

/**
 * The arrow next to a page's title does what a tap on the title does: it opens the section's
 * content guide.
 */
internal class DropArrowClickListener(private val titleView: View) : View.OnClickListener {
    override fun onClick(view: View) {
        titleView.performClick()
    }
}
