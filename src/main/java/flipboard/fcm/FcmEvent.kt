package flipboard.fcm

import flipboard.service.User

/** What [FcmRegistrar.events] reports. */
abstract class FcmEvent

/** The app's user changed; the push token then belongs to the current user. */
class UserChangedEvent(val current: User, val oldUser: User?, val token: String?) : FcmEvent()
