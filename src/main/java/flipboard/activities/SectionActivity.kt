/*
 * Hosts one section screen and picks between two ways of showing it: a curated package layout
 * (PackageFeedController) or a SectionFragment. onCreate looks up the Section from the intent; if
 * its feed type is still unknown, it shows a tinted spinner, refreshes the section and builds the
 * view once a Completed or Failed progress event arrives. The chosen presenter then drives the
 * lifecycle: the curated one gets session start, resume, pause and end calls from onResume and
 * onPause. Result codes go to the fragment, and feed items come from whichever presenter exists.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import flipboard.curatedpackage.FeedItemWrapper
import flipboard.curatedpackage.PackageFeedController
import flipboard.curatedpackage.PackageHeaderItem
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.GroupMagazineInviteHelper
import flipboard.gui.section.SectionFragment
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SectionViewController
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.resources.AppResources
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import flipboard.util.bindTo

class SectionActivity : FlipboardActivity() {

    /**
     * Kept for getSection, onDetachedFromWindow and onDestroy; it stays null when onCreate returns
     * early for a finishing activity.
     */
    private var section: Section? = null
    var sectionFragment: SectionFragment? = null

    /**
     * The presenter of the section shown, once its fragment has created it.
     */
    val presenter: SectionViewController?
        get() = sectionFragment?.presenter
    /**
     * Set only when setupSectionView picks the curated layout. In that case sectionFragment stays
     * null, so lifecycle code checks each one for null.
     */
    private var curatedPresenter: PackageFeedController? = null

    override fun getScreenName(): String = "section"

    override fun onCreate(savedInstanceState: Bundle?) {
        // super must still be called on this early return, and null keeps saved state from being
        // restored into a screen that is never built.
        if (isFinishing || finishing) {
            super.onCreate(null)
            return
        }
        super.onCreate(savedInstanceState)
        enableBottomSheet()
        setContentView(AppResources.LayoutRes.section_main)
        val loadingView = findViewById<ProgressBar>(AppResources.IdRes.section_main_loading)
        loadingView.indeterminateDrawable.setColorFilter(ViewUtils.getColor(loadingView.context,
                AppResources.ColorRes.brand_red), PorterDuff.Mode.SRC_IN)

        val intent = intent
        val navFrom = intent.getStringExtra("extra_nav_from")
        val sectionId = intent.getStringExtra("extra_section_id")
        val section = FlipboardManager.instance.user.getSection(sectionId)
        this.section = section
        // A known feed type means the section's metadata is already loaded, so the view is built
        // at once with the intent's id. Otherwise the section's remoteid is used after the refresh
        // reports back.
        if (section.tocSection.feedType != null) {
            loadingView.visibility = View.GONE
            setupSectionView(section, sectionId, navFrom, savedInstanceState)
        } else {
            ViewUtils.observeOnMain(section.messages.events())
                    .doOnNext {
                        // A Failed event also builds the view, so the spinner never stays up
                        // forever after a failed refresh.
                        if (it is Section.ProgressEvent.Completed || it
                                is Section.ProgressEvent.Failed) {
                            loadingView.visibility = View.GONE
                            (loadingView.parent as ViewGroup).removeView(loadingView)
                            setupSectionView(section, section.tocSection.remoteid, navFrom,
                                    savedInstanceState)
                        }
                    }
                    .bindTo(loadingView)
                    .subscribe(ErrorSubscriber())

            ViewUtils.observeOnMain(section.observeChanges())
                    .doOnNext {
                        when (it) {
                            is Section.InviteEvent.InviteReceived -> GroupMagazineInviteHelper.showAcceptInviteUi(this, section, it.invite)
                        }
                    }
                    .bindTo(loadingView)
                    .subscribe(ErrorSubscriber())
            // Both subscriptions are made before this refresh starts, so its progress events are
            // observed.
            SectionUpdater.refreshSection(section, false, 0)
        }
    }


    private fun setupSectionView(section: Section, sectionId: String, navFrom: String, savedInstanceState: Bundle?) {
        // The preference is stored as a string. "1" forces the curated layout, "2" forces the
        // fragment, and any other number defers to section.isBundle. For example, "2" shows a
        // bundle section as a plain fragment.
        val useCuratedLayout = Integer.parseInt(FlipboardManager.instance.getDefaultPreferences().getString("pref_key_section_layout_display_style", "0"))
        val useCurated = when (useCuratedLayout) {
            1 -> true
            2 -> false
            else -> section.isBundle
        }

        if (useCurated) {
            val presenter = PackageFeedController(this, section, navFrom)
            findViewById<ViewGroup>(AppResources.IdRes.section_main_container).addView(presenter.rootView)
            curatedPresenter = presenter
        } else {
            // With no saved state a fresh fragment is added. After recreation the FragmentManager
            // has already restored it, so it is found by the same "section" tag used in add.
            if (savedInstanceState == null) {
                val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
                // The fragment receives this combined flag under the "extra_launched_from_samsung"
                // key, not only the raw intent value.
                val launchedExternally = launchedFromSamsung || openedExternally || !launchedInternally

                val extras = Bundle(2)
                extras.putString("sid", sectionId)
                extras.putString("nav_from", navFrom)
                extras.putBoolean("show_toolbar", true)
                extras.putBoolean("extra_launched_from_samsung", launchedExternally)
                val sectionFragment = SectionFragment()
                sectionFragment.arguments = extras
                this.sectionFragment = sectionFragment
                supportFragmentManager.beginTransaction()
                        .add(AppResources.IdRes.section_main_container, sectionFragment, "section")
                        .commit()
            } else {
                val existingFragment = this.supportFragmentManager.findFragmentByTag("section")
                sectionFragment = existingFragment as SectionFragment
            }
        }
    }

    override fun onResume() {
        super.onResume()

        curatedPresenter?.let {
            // A session left paused by onPause is resumed, while one ended there is started anew.
            // The adapter's current items are then handled again.
            if (it.state.session.sessionActive) {
                it.state.resumeSession()
            } else {
                it.state.startSession(it.section, it.navFrom)
            }
            it.handleItems(it.adapter.items)
        }
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            val manager = FlipboardManager.instance
            // The removal runs inside the delayed block, so a later onStart of the same activity
            // does not repeat the cleanup. Every other live SectionActivity is finished, while
            // this one is kept.
            manager.postDelayed(300L) {
                // the extra should only apply once
                intent.removeExtra("should_finish_other_section_activities")
                FlipboardManager.instance.getActiveActivities<Activity>(SectionActivity::class.java)
                        .filter { it != this }
                        .forEach { it.finish() }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        curatedPresenter?.let {
            // A visit with user interaction only pauses the session and clears the flag. A visit
            // without interaction ends the session, so the next onResume starts a new one.
            if (it.userInteracted) {
                it.state.pauseSession()
                it.userInteracted = false
            } else {
                it.state.endSession(it.section, it.navFrom)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the low 16 bits are passed on, so 0x00020007 reaches the fragment as 7.
        sectionFragment?.onActivityResult(requestCode and 0x0000ffff, resultCode, data)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FlipboardManager.instance.markItemRead(section, null)
    }

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.launch(this, null)
        // Returning true marks the search request as handled.
        return true
    }

    override fun getSection(): Section? = section

    /**
     * The fragment presenter's visible items win. Otherwise the curated adapter's header items
     * give their cover item and wrapper items give their wrapped item, other rows are dropped, and
     * each survivor is turned into its legacyItem. The result is null when neither presenter
     * exists.
     */
    override fun getFeedItems(): List<FeedItem>? =
            sectionFragment?.presenter?.visibleItems ?: curatedPresenter?.let {
                it.adapter.items.mapNotNull { when(it) {
                    is PackageHeaderItem -> it.coverItem
                    is FeedItemWrapper<*> -> it.item
                    else -> null
                } }.map { it.legacyItem }
            }

    override fun onDestroy() {
        // The section's adMetrics is cleared before super.onDestroy runs.
        section?.adMetrics = null
        super.onDestroy()
    }
}
