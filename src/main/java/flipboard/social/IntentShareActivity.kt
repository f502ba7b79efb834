package flipboard.social

import android.os.Bundle
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.util.SocialActions

/**
 * Started by the share button of an article opened in a browser tab: shows the share sheet for the
 * item given by "extra_section_id" and "item_id", and finishes once the sheet is gone (picked or
 * dismissed). Without such an item the activity finishes.
 */
class IntentShareActivity : FlipboardActivity() {

    override fun getScreenName(): String = "intent_share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra("extra_section_id")
        val itemId = intent.getStringExtra("item_id")
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "detail"
        val section = if (sectionId != null) FlipboardManager.instance.user.getSection(sectionId) else null
        val item = if (itemId != null) section?.findItemById(itemId) else null
        if (section == null || item == null) {
            finish()
            return
        }
        enableBottomSheet()
        setContentView(View(this))
        SocialActions.showShareSheet(this, item, section, navFrom, false)
        bottomSheetLayout.addOnSheetDismissedListener { finish() }
    }
}
