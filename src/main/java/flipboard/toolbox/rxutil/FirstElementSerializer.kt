package flipboard.toolbox.rxutil

import flipboard.toolbox.rx.FlattenIterable

// FlattenIterable, under the name some callers use.
typealias FirstElementSerializer<T> = FlattenIterable<T>
