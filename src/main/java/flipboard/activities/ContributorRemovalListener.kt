package flipboard.activities

import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.listeners.ActionClickListener
import flipboard.model.Commentary

/**
 * The Remove action of the snackbar that confirms removing a contributor: the removal is sent and
 * the list is rebuilt from the section.
 */
internal class ContributorRemovalListener(private val fragment: MagazineContributorsFragment, private val contributor: Commentary?) : ActionClickListener {
    override fun onActionClicked(snackbar: Snackbar) {
        fragment.pendingRemoval = contributor
        fragment.removePendingContributor()
        fragment.adapter.loadContributors(fragment.section)
        fragment.adapter.notifyDataSetChanged()
    }
}
