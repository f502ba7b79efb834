/*
 * Waits for a section fetch to deliver the item a DetailActivity was opened for. On each
 * END_UPDATE it detaches and looks the item up by currentItemID. When found, it stores the item in
 * the activity's service and currentItem and posts ShowLoadedItemRunnable to the main thread.
 * Otherwise it re-registers and refetches after 50 ms, while the section has items, more feed and
 * fewer than 40 attempts; after that it puts the loading view into error mode. IN_PROGRESS events
 * update that view's progress on the main thread.
 */
package flipboard.activities

import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.toolbox.Observer
import flipboard.util.Log

internal class SectionLoadObserver(internal val activity: DetailActivity) : Observer<Any?, Any?, Any?> {
    /**
     * Incremented before the check, so retries happen for attempts 1 to 39, giving at most 39
     * refetches after the first fetch.
     */
    internal var attempts = 0

    override fun onEvent(source: Any?, signal: Any?, data: Any?) {
        when (signal as Section.Message) {
            Section.Message.END_UPDATE -> {
                // The observer detaches on every update and re-attaches only to retry.
                attempts++
                activity.section!!.removeObserver(this)
                activity.waitingForSection = false

                if (activity.section!!.hasItems()) {
                    // get the detail item by id
                    activity.service = activity.section!!.findItemById(activity.currentItemID)
                    activity.service = ItemUtil.resolveItem(activity.service)
                    if (activity.service != null) {
                        activity.currentItem = activity.service
                        // The item is still stored when the activity is finishing, but nothing is
                        // shown.
                        if (activity.isFinishing) {
                            return
                        }
                        activity.flipboardManager.runOnMain(ShowLoadedItemRunnable(this))
                    }
                } else {
                    Log.main.warning("Section has no items in detailview")
                }
                if (activity.service == null) {
                    // the item isn't in the section yet, wait for the next update
                    if (activity.section!!.hasItems() && attempts < 40 && !activity.section!!.endOfFeed) {
                        activity.waitingForSection = true
                        activity.section!!.addObserver(this)
                        FlipboardManager.runDelayed(50L, Runnable {
                            if (!activity.isFinishing) {
                                SectionFetcher.fetch(activity.section, false)
                            }
                        })
                        return
                    }

                    // When the activity is finishing, the error view is skipped as well.
                    Log.main.warning("DetailView is null after section load, showing no-content view instead")
                    if (!activity.isFinishing) {
                        activity.flipboardManager.runOnMain(Runnable {
                            activity.sectionView?.setErrorMode()
                        })
                        return
                    }
                }
            }
            Section.Message.IN_PROGRESS -> activity.flipboardManager.runOnMain(Runnable {
                val progress = data as Section.Progress
                val max = progress.maxProgress
                // Progress is shown only when max is positive and progress does not exceed it.
                if (max > 0 && progress.progress <= max) {
                    activity.sectionView?.setProgress(progress.progress, max)
                }
            })
            else -> {
            }
        }
    }
}
