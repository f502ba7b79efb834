package flipboard.gui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout

/**
 * Shows a web page's full-screen video view in a full-screen dialog. Closing the dialog tells the
 * web view that the custom view is gone.
 */
class VideoDialogFragment : DialogFragment() {
    private var customView: View? = null
    private var callback: WebChromeClient.CustomViewCallback? = null

    fun setCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        customView = view
        this.callback = callback
    }

    /**
     * Takes the video view out of the dialog and tells the web view once.
     */
    fun clearCustomView() {
        customView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        customView = null
        val callback = callback
        this.callback = null
        callback?.onCustomViewHidden()
    }

    fun dismissVideo() {
        if (isAdded) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val container = FrameLayout(requireActivity())
        container.setBackgroundColor(Color.BLACK)
        customView?.let { container.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        dialog.setContentView(container)
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        clearCustomView()
    }
}
