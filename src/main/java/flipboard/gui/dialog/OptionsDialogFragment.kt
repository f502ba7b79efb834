package flipboard.gui.dialog

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog

/**
 * Told which entry of an [OptionsDialogFragment] was picked.
 */
fun interface DialogListener {
    fun onChoice(choice: Int)
}

/**
 * A list of options without title or buttons. A tap closes the dialog and reports the index.
 * The listener does not survive recreation; a recreated dialog just closes on a tap.
 */
class OptionsDialogFragment : DialogFragment() {
    private var items: Array<out CharSequence?> = emptyArray()
    private var listener: DialogListener? = null

    fun setItems(vararg items: CharSequence?) {
        this.items = items
    }

    fun setListener(listener: DialogListener) {
        this.listener = listener
    }

    fun show(activity: FragmentActivity, tag: String) {
        show(activity.supportFragmentManager, tag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getCharSequenceArray("items")?.let { items = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequenceArray("items", items.map { it ?: "" }.toTypedArray())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
                .setItems(items.map { it ?: "" }.toTypedArray()) { _, which -> listener?.onChoice(which) }
                .create()
    }
}
