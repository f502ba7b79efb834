package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import flipboard.activities.FlipboardFragment
import flipboard.app.R
import flipboard.toolbox.DisplayUtil

/**
 * Asks for a numeric PIN of at least four digits. A valid PIN ends the host activity with
 * RESULT_OK and the PIN in extra_pin; anything shorter shakes the field.
 */
class PinValidatorFragment : FlipboardFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val padding = DisplayUtil.dpToPx(24f, context)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        val pinField = FLEditText(context)
        pinField.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        pinField.imeOptions = EditorInfo.IME_ACTION_DONE
        layout.addView(pinField)
        val doneButton = FLButton(context)
        doneButton.setText(R.string.done_button)
        layout.addView(doneButton)

        val submit = {
            val pin = pinField.text.toString()
            if (pin.length >= 4) {
                activity?.let {
                    it.setResult(Activity.RESULT_OK, Intent().putExtra("extra_pin", pin))
                    it.finish()
                }
            } else {
                DisplayUtil.createShakeAnimation(pinField).start()
            }
        }
        doneButton.setOnClickListener { submit() }
        pinField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
        return layout
    }

    companion object {
        @JvmStatic
        fun newInstance() = PinValidatorFragment()
    }
}
