package flipboard.model

import flipboard.toolbox.EventBus

/**
 * Tells of each section whose title changed.
 */
val sectionTitleBus = EventBus<TocSection>()
