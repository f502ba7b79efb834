/*
 * Builds the empty-magazine screen in code rather than from a layout: a vertical, centered
 * LinearLayout padded on every side by the item_space dimension, holding a title line over a
 * description line. The fragment keeps no state, so each onCreateView call builds a fresh view
 * tree.
 */
package flipboard.gui.section

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R

/**
 * Tells that a magazine has nothing in it yet, and how to fill it.
 */
class MagazineEmptyFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val space = context.resources.getDimensionPixelSize(R.dimen.item_space)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(space, space, space, space)
            addView(TextView(context).apply {
                // Only the title gets a size of its own (TextView.textSize is in scaled pixels),
                // so it stands out above the description, which keeps the default size.
                textSize = 20f
                gravity = Gravity.CENTER
                setText(R.string.magazine_empty_state_title)
            })
            addView(TextView(context).apply {
                gravity = Gravity.CENTER
                setText(R.string.magazine_empty_state_description)
            })
        }
    }
}
