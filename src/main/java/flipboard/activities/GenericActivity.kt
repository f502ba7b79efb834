package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar

/**
 * Shows one [Panel] under a toolbar with the panel's title. The panel is picked by the intent's
 * extra_type; 0 is [ChangePasswordPanel].
 */
class GenericActivity : FlipboardActivity() {
    private var panel: Panel? = null

    /**
     * A screen's content that this activity hosts.
     */
    interface Panel {
        fun getTitle(): String

        /** The name usage reports for the screen. */
        fun getActionName(): String

        fun getView(): View

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    override fun getScreenName(): String = panel?.getActionName() ?: "generic"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val panel = when (intent.getIntExtra("extra_type", 0)) {
            0 -> ChangePasswordPanel(this)
            else -> null
        }
        if (panel == null) {
            finish()
            return
        }
        this.panel = panel

        // The toolbar of this layout has a title view for the panel's title.
        setContentView(R.layout.fragment_container_with_toolbar)
        findViewById<ViewGroup>(R.id.fragment_container).addView(panel.getView())
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        setToolbar(toolbar)
        toolbar.title = panel.getTitle()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        panel?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The panel's work is done; the screen closes.
     */
    fun resetGenericPanel() {
        finish()
    }
}
