package flipboard.toolbox.subscribers

import flipboard.toolbox.rx.FlattenIterable

// FlattenIterable, under the name some callers use.
typealias FlattenList<T> = FlattenIterable<T>
