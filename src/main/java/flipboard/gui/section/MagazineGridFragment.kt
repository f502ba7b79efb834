/*
 * Shows a person's magazines in a MagazineGridView. onCreateView reads the section id that
 * newInstance stored in the arguments, turns it into an owner user id, asks the network for that
 * user's magazines and fills the grid once the answer arrives on the main thread. The grid's
 * RecyclerView is returned at once, still empty, and is filled later by the subscription.
 */
package flipboard.gui.section

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.component.MagazineGridView
import flipboard.gui.section.component.MagazineGroupItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.ErrorSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The magazines of the person whose profile section is given.
 */
class MagazineGridFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val grid = MagazineGridView(activity as FlipboardActivity)
        val sectionId = arguments?.getString(EXTRA_SECTION_ID)
        // If the user's own sections hold this section with a TOC section that has a userid, that
        // userid is the owner; otherwise the section id itself is sent as the owner id.
        val ownerId = FlipboardManager.instance.user.findSection(sectionId)?.tocSection?.userid ?: sectionId
        FlipboardManager.instance.flapClient.network.getUserMagazines(ownerId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { result ->
                    grid.groupItems = result.magazines?.map { MagazineGroupItem(it) } ?: emptyList()
                    grid.adapter.notifyDataSetChanged()
                }
                .subscribe(ErrorSubscriber())
        return grid.recyclerView
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"

        @JvmStatic
        fun newInstance(sectionId: String?, navFrom: String?): MagazineGridFragment = MagazineGridFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_SECTION_ID, sectionId)
                putString("extra_nav_from", navFrom)
            }
        }
    }
}
