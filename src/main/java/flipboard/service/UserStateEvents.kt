package flipboard.service

/**
 * Events of [User.eventBus] about a user's stored state.
 */
abstract class UserStateEvent(@JvmField val user: User)

/** The sections of the user's table of contents changed. */
open class SectionsChanged(user: User, @JvmField val changed: Boolean) : UserStateEvent(user)

/**
 * Posted by User whenever its table of contents changed. A flag of '\u0000' marks a change of the
 * list itself; any other flag only touched the sections' contents.
 */
class TocChangedEvent(user: User, flag: Char) : SectionsChanged(user, flag == '\u0000')

/** The user muted or unmuted source domains. */
class MutedSourcesChangedEvent(user: User) : UserStateEvent(user)
