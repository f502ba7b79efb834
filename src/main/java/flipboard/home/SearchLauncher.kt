package flipboard.home

import flipboard.activities.FlipboardActivity
import flipboard.gui.search.SearchPhoneActivity
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens the search screen with an empty query and reports where the search was opened from.
 */
class SearchLauncher {
    fun open(activity: FlipboardActivity, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        SearchPhoneActivity.launch(activity, null)
    }
}
