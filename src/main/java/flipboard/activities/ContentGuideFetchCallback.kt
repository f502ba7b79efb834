/*
 * Turns the watched content guide file's callbacks into events on one Rx emitter. A parsed guide
 * is sent with onNext and then onCompleted. An unparsable file, a maintenance response and any
 * other failure each end the stream with an IOException. On success it marks the current edition,
 * puts a system default edition first and caches the guide on the owning fragment, so later taps
 * need no fetch.
 */
package flipboard.activities

import flipboard.gui.ProgressToast
import flipboard.json.JsonUtil
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import flipboard.resources.AppResources
import flipboard.service.WatchedFile
import java.io.IOException
import rx.Emitter

internal class ContentGuideFetchCallback(private val observable: PreferencesFragment.ContentGuideObservable,
                                         private val emitter: Emitter<ConfigContentGuide>) : WatchedFile.Listener {

    override fun onData(url: String?, data: ByteArray?, isFirstResponse: Boolean) {
        val content = JsonUtil.parse(data, ConfigContentGuide::class.java)
        if (content == null || content.editions == null) {
            emitter.onError(IOException("Couldn't fetch content guide (empty json or parsing error)"))
            return
        }

        // select current edition
        observable.fragment.flipboardManager.selectCurrentEdition(content.editions)

        // add system default into edition of contentguide
        val edition = ConfigEdition()
        edition.displayName = observable.fragment.getString(AppResources.StringRes.settings_content_guide_system_default)
        edition.language = "language_system"
        edition.locale = "locale_system"
        // Index 0 now holds the "language_system"/"locale_system" sentinel. showContentGuideDialog
        // recognises this sentinel and deletes the stored guide language and locale.
        // selectCurrentEdition runs before this insert, so it never sees the sentinel.
        content.editions.add(0, edition)

        // notify subscribers that refresh to update preference summary
        observable.fragment.contentGuide = content
        emitter.onNext(content)
        emitter.onCompleted()
    }

    override fun onServiceDown(url: String) {
        FlipboardActivity.activityLog.warning("fail loading sections.json, maintenance: %s", url)
        val activity = observable.fragment.settingsActivity
        // Only the maintenance path shows a toast to the user; the generic failure path below only
        // logs.
        ProgressToast.showFailureToast(activity, activity.getString(AppResources.StringRes.under_construction_msg))
        emitter.onError(IOException("Couldn't fetch content guide (server maintenance)"))
    }

    override fun onError2(url: String) {
        FlipboardActivity.activityLog.warning("fail loading sections.json, failure: %s", url)
        emitter.onError(IOException("Couldn't fetch content guide"))
    }
}
