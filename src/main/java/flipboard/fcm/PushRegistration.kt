package flipboard.fcm

/** Push notifications for the signed-in user. */
object PushRegistration {

    /** Registers the device's push token with the content API for the current user. */
    @JvmStatic
    fun register() {
        FcmRegistrar.registerCurrentUser()
    }
}
