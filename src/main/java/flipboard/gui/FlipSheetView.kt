package flipboard.gui

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The flip sheet: a [FlipComposer] for item, whose [sheetView] slides up in the bottom sheet. It
 * tells onDoneListener once the flip is done, and the expand listener when the composer is tapped
 * and wants the whole sheet.
 */
class FlipSheetView(activity: FlipboardActivity, section: Section?, item: FeedItem, navFrom: String?, private val onDoneListener: OnDoneListener) {
    private var onExpandListener: OnExpandListener? = null
    val sheetView: View

    interface OnDoneListener {
        fun onDone()
    }

    interface OnExpandListener {
        fun onExpand()
    }

    init {
        val composer = FlipComposer(activity, section, item, navFrom, object : FlipComposer.FlipCallback {
            override fun onFlipDone() {
                onDoneListener.onDone()
            }
        })
        composer.setListener(object : FlipComposer.FocusListener {
            override fun onClicked() {
                onExpandListener?.onExpand()
            }
        })
        sheetView = composer.view
    }

    fun setOnExpandListener(listener: OnExpandListener) {
        onExpandListener = listener
    }
}
