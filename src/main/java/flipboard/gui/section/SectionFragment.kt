/*
 * Hosts one section's content inside the current activity. On creation it looks the section id up
 * among the user's sections; if there is none it falls back to the fetched favorites list, and it
 * finishes the host activity when no match is found or the fetch fails. A matched section is
 * wrapped in a SectionViewController, which then supplies the view, saves and restores its state
 * under "section_presenter", follows resume and pause, and is destroyed with the fragment. A
 * message bus subscription also finishes the activity on any magazine or board removal message.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.BaseActivity
import flipboard.activities.BaseFragment
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.io.FavoriteSections
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import flipboard.util.ContextUtil

/**
 * A standard Flipboard Fragment that displays the contents of a section within the currently
 * displaying [android.app.Activity] and maintains an [SectionViewController] to manage the contents of
 * the fragment.
 */
class SectionFragment : BaseFragment() {
    /**
     * Stays null until bindSection runs, and that can happen after onCreateView when the favorites
     * fetch is still pending, so every use goes through a null check.
     */
    @JvmField
    var presenter: SectionViewController? = null
    val sectionId by BaseActivity.StringExtraProperty("sid")
    private val navFrom by BaseActivity.StringExtraProperty("nav_from")

    private val launchedFromOtherApp by BaseActivity.BooleanExtraProperty("extra_launched_from_samsung")
    /** True if this section fragment should show the toolbar, false otherwise. */
    private val showToolbar by BaseActivity.BooleanExtraProperty("show_toolbar")

    /**
     * A retained fragment is not recreated on configuration changes, so onCreate does not run
     * again and the presenter it built survives rotation.
     */
    init {
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Associate the current section with this fragment.
        val section: Section? = FlipboardManager.instance.user.getSection(sectionId)
        if (section == null) {
            ContextUtil.bindTo(ViewUtils.observeOnMain(FavoriteSections.fetchFavorites()), this)
                    .doOnNext {
                        // Matches on the section's remote id; if several favorites match, the
                        // first one wins.
                        val section: Section? = it.firstOrNull { it.matchesRemoteId(sectionId) }
                        if (section != null) {
                            bindSection(section)
                        } else {
                            // The fetch succeeded but holds no section with this id, so there is
                            // nothing to show.
                            getFlipboardActivity()?.finish()
                        }
                    }
                    .doOnError {
                        getFlipboardActivity()?.finish()
                    }
                    .subscribe(ErrorSubscriber())
        } else {
            bindSection(section)
        }

        // Listen for magazine/board removal so we can close this fragment if it's removed.
        ViewUtils.observeOnMain(ContextUtil.bindTo(FlipboardManager.instance
                .user
                .messageBus
                .observe(User.Message.MAGAZINE_REMOVED, User.Message.BOARD_REMOVED), this))
                .doOnNext { getFlipboardActivity()?.finish() }
                .subscribe()
    }

    private fun bindSection(section: Section) {
        // The trailing lambda lets the controller look up the hosting activity each time it needs
        // one, rather than holding a single activity reference.
        presenter = SectionViewController(
                navFrom.orEmpty(),
                showToolbar,
                section,
                this,
                launchedFromOtherApp) { getFlipboardActivity() }
        presenter!!.pullToRefreshEnabled = true

        // Counts the section's first page as a flip.
        val sectionUsage = presenter!!.sectionUsage
        val sectionSession = sectionUsage.session
        // Bumps the session's flip count by one, so a session at 0 flips records 1.
        sectionUsage.setFlipCount(sectionSession.flipCount + 1)
    }

    /** Sets up the presenter's flip view and returns its content view. */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Restores the presenter state saved by onSaveInstanceState; the bundle is null on a first
        // launch.
        presenter?.setupSection(savedInstanceState?.getBundle("section_presenter"))
        presenter?.flipView?.let {
            it.id = R.id.section_flip_view
            // Tablets flip pages sideways and phones flip them up and down.
            it.orientation = if (FlipboardManager.instance.isTablet) {
                FlipView.Orientation.HORIZONTAL
            } else {
                FlipView.Orientation.VERTICAL
            }

            getFlipboardActivity()?.setFlipView(it)
        }
        return presenter?.contentView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // When no presenter has been bound yet, null is stored under the key, and onCreateView
        // then receives a null bundle.
        outState.putBundle("section_presenter", presenter?.saveState())
    }

    override fun onResume() {
        super.onResume()
        presenter?.setVisible(true, true)
    }

    override fun onPause() {
        // The presenter is marked hidden before super.onPause, mirroring onResume, which marks it
        // visible after super.onResume.
        presenter?.setVisible(false, true)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    companion object
}
