package flipboard.gui.section

import flipboard.util.Log
import rx.functions.Action0

/**
 * The log of the section paginator.
 */
internal val paginatorLog: Log = Log.getLog("paginator")

/**
 * Lays the waiting items out on pages once the size of the pages is known or has changed.
 */
internal class LayoutSizeUpdater(private val paginator: ArticleListener) : Action0 {
    override fun call() {
        paginator.paginateAll()
    }
}
