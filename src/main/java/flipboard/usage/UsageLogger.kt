package flipboard.usage

import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of pageboxes.
 */
object UsageLogger {
    /** A pagebox of the given kind showed count entries in a section. */
    @JvmStatic
    fun log(sectionId: String?, pageboxType: String?, type: String?, count: Int) {
        UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.type, pageboxType)
                .set(UsageEvent.CommonEventData.method, type)
                .set(UsageEvent.CommonEventData.number_items, count)
                .submit()
    }
}
