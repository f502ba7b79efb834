package flipboard.toolbox

import kotlin.properties.ReadWriteProperty

/**
 * A [ReadWriteProperty] implementation that exclusively handles
 * preference values
 */
interface PreferenceProperty<T> : ReadWriteProperty<Any?, T>
