package flipboard.service

import flipboard.toolbox.Observer

/**
 * Handles a RELOGIN message that a user's section observer received: the user's private sections
 * of the service are marked for a refresh and, on the main thread, the relogin dialog for the
 * service is shown.
 */
internal class SectionReloginHandler(observer: Observer<Section, Section.Message, Any>, private val section: Section, service: Any?) : Runnable {
    private val user: User = FlipboardManager.instance.user
    private val serviceId: String? = service as? String ?: section.getService()

    init {
        FlipboardManager.instance.runOnMain(this)
    }

    override fun run() {
        user.markPrivateSectionsNeedRefresh(user.getAccount(serviceId))
        ServiceAlerts.showReloginDialog(serviceId)
    }
}
