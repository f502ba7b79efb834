package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/**
 * Logs the way a user got to the actions of an item or section.
 */
internal object ItemView {
    fun trackNavigation(method: UsageEvent.MethodEventData, navFrom: String, sectionId: String?) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .submit()
    }
}
