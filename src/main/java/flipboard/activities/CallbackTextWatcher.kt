/*
 * Runs a given callback after every text change, ignoring the edited text.
 */
package flipboard.activities

import android.text.Editable
import flipboard.gui.SimpleTextWatcher

class CallbackTextWatcher(
        private val callback: () -> Unit) : SimpleTextWatcher() {
    override fun afterTextChanged(s: Editable) {
        this.callback.invoke()
    }
}
