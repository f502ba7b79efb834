/*
 * Runs on the main thread after SectionLoadObserver has found the item, replacing the loading view
 * with the item's view. It relies on the activity's service holding that item. An album opens as a
 * section instead and closes this activity. A magazine view is placed in a new DetailFlipView that
 * counts flips as onCreate does, and any other view becomes the content view directly.
 */
package flipboard.activities

import flipboard.app.flipping.FlipUtil
import flipboard.gui.FlipDirectionHelper
import flipboard.gui.item.FlipmagDetailView
import flipboard.util.ContextUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.SocialActions

internal class ShowLoadedItemRunnable(private val observer: SectionLoadObserver) : Runnable {
    override fun run() {
        val activity = observer.activity
        if (activity.isFinishing) {
            return
        }
        // service is set here, because the observer posts this only after finding the item.
        if (activity.service!!.isAlbum) {
            SocialActions.openDetailSection(activity.service!!, activity, activity.navFrom.orEmpty())
            activity.finish()
            return
        }
        val cView = activity.createViewForItem(activity.service)
        // Called after createViewForItem because it reads the isFlipmag flag that call sets.
        activity.applyOrientation()
        if (cView is FlipmagDetailView) {
            val direction = FlipDirectionHelper.getDirection()
            activity.flipper = DetailFlipView(activity, direction)

            // Only FLIP_WILL_COMPLETE is counted; it raises flipCount, which onDestroy reports.
            FlipUtil.events()
                    .filter { it.flipView === activity.flipper && (it.type === FlipUtil.Message.FLIP_WILL_COMPLETE || it.type === FlipUtil.Message.FLIP_FINISHED) }
                    .compose(ContextUtil.bind(activity))
                    .doOnNext { message ->
                        if (message.type === FlipUtil.Message.FLIP_WILL_COMPLETE) {
                            activity.flipCount++
                        }
                    }
                    .subscribe(object : ObserverAdapter<FlipUtil.FlipEvent>() {})

            activity.flipper!!.setShouldHaveFlipToRefresh(false)
            activity.flipper!!.addPage(-1, cView)
            activity.setViewAnimatorWithTransform(activity.flipper!!)
            activity.setContentView(activity.flipper)
            return
        }
        activity.setContentView(cView!!.view)
    }
}
