package flipboard.util

/** The outcome of an action the user picked from a menu, handed to what runs after it. */
class ActionResult
