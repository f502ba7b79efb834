/*
 * For each given section, the sync waits until its refresh ends, or goes on at once when no
 * refresh starts. It then fetches every collected URL of the section's items on an IO thread, one
 * after another, and discards each response. When all fetches are done, a toast is posted on the
 * main thread.
 */
package flipboard.service

import android.app.Activity
import android.widget.Toast
import flipboard.util.Log
import okhttp3.Request
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Refreshes the given sections and then downloads what their items need offline (images and
 * article pages) into the HTTP cache. A toast reports the end.
 */
class OfflineSyncTask(private val activity: Activity, private val sections: List<Section>) {

    /**
     * Each section's observer is added before refreshSection is called, so an end message sent
     * while that call runs is still heard.
     */
    fun execute() {
        for (section in sections) {
            val observer = object : flipboard.toolbox.Observer<Section, Section.Message, Any> {
                override fun onEvent(sender: Section, message: Section.Message, arg: Any?) {
                    // A failed update sends EXCEPTION and then END_UPDATE; removing the observer
                    // on the first of them keeps the second from starting another download.
                    if (message == Section.Message.END_UPDATE || message == Section.Message.EXCEPTION) {
                        sender.removeObserver(this)
                        download(sender)
                    }
                }
            }
            section.addObserver(observer)
            // False means no refresh was started and no end message will come, so the observer is
            // dropped and the stored items are downloaded right away.
            if (!SectionUpdater.refreshSection(section, false)) {
                section.removeObserver(observer)
                download(section)
            }
        }
    }

    private fun download(section: Section) {
        val client = FlipboardManager.instance.networkManager.httpClient
        // collectUrls removes duplicates within one item only; a URL shared by two items appears
        // twice in this stream.
        Observable.from(section.items.flatMap { OfflineUrlHelper.collectUrls(it, true) })
                .subscribeOn(Schedulers.io())
                .doOnNext { url ->
                    try {
                        // The body is never read; close releases the response and its connection.
                        client.newCall(Request.Builder().url(url).build()).execute().close()
                    } catch (e: Exception) {
                        // A failed URL is logged and skipped, so the remaining URLs are still
                        // fetched and the failed one still counts in the toast.
                        log.info("offline fetch of %s failed: %s", url, e)
                    }
                }
                .toList()
                .subscribe({ urls ->
                    FlipboardManager.instance.runOnMain(Runnable {
                        // urls.size counts every URL tried, failed ones included: for example, 3
                        // items with 2 URLs each show "Title: 6".
                        Toast.makeText(activity, section.getDisplayTitle() + ": " + urls.size, Toast.LENGTH_SHORT).show()
                    })
                }, { e -> log.warning("offline sync failed: %s", e) })
    }

    companion object {
        private val log: Log = Log.getLog("offline")
    }
}
