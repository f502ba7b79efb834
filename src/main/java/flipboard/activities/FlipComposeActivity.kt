/*
 * Builds the compose screen in code as a vertical column of toolbar, text field and share button,
 * and posts the trimmed text when the button is tapped. The request runs on the io scheduler, and
 * its result comes back on the main thread. bindToLifecycle drops the result if the activity goes
 * away first. The button stays disabled while a request is out, so repeated taps cannot send the
 * same text twice.
 */
package flipboard.activities

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.FLButton
import flipboard.gui.FLEditText
import flipboard.gui.ProgressToast
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Writes a post into a section: the text is sent with the section's link (extra sectionLink) to
 * the section (extra remoteId). The screen closes once the post went out.
 */
class FlipComposeActivity : FlipboardActivity() {

    override fun getScreenName(): String = "flip_compose"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra("remoteId")
        val sectionLink = intent.getStringExtra("sectionLink")

        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        val toolbar = FLToolbar(this)
        content.addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val messageField = FLEditText(this)
        // With an id, the framework can save and restore the field's text when the activity is
        // recreated.
        messageField.id = android.R.id.edit
        content.addView(messageField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val postButton = FLButton(this)
        postButton.setText(R.string.share_button)
        content.addView(postButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(content)
        setToolbar(toolbar)

        postButton.setOnClickListener {
            val message = messageField.text.toString().trim()
            // Input of only spaces trims to empty and sends nothing.
            if (message.isEmpty()) {
                return@setOnClickListener
            }
            postButton.isEnabled = false
            FlipboardManager.instance.flapClient.client
                    .compose(message, "flipboard", sectionLink, sectionId, emptyList(), emptyList())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe({ result ->
                        if (result.success) {
                            finish()
                        } else {
                            // A reply with success false turns the button back on, so the user can
                            // try again.
                            postButton.isEnabled = true
                            ProgressToast.showFailureToast(this, getString(R.string.please_try_again_later))
                        }
                    }, { error ->
                        postButton.isEnabled = true
                        // A network failure such as an IOException asks the user to check the
                        // connection; any other error asks them to try again later.
                        ProgressToast.showFailureToast(this, ErrorUtil.messageFor(error))
                    })
        }
    }
}
