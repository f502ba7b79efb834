package flipboard.util

/** A value that may be absent: [Some] holds it, [None] stands for none. */
sealed class Option

class Some(val value: String) : Option()

class None : Option()
