/*
 * Hosts the home screen: a carousel of sections plus bottom-navigation pages, opened through
 * intents built by createIntent. onCreate starts a performance trace kept in the companion object,
 * then sends first launches to a login or first-launch screen and finishes. On other launches it
 * reads the intent extras, builds HomeCarouselPresenter and then BottomNavController around it,
 * and installs a back handler. Later lifecycle and reporting overrides use the index of the
 * current bottom-nav page to decide what to do, and stopHomeFeedTrace ends the shared trace at
 * most once per start.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.AccountLoginActivity
import flipboard.activities.AccountLoginIntentLauncher
import flipboard.activities.FlipboardActivity
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselPresenter
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.AppContextHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceAlerts
import flipboard.terms.TermsOfUse
import flipboard.toolbox.ViewUtils
import flipboard.usage.UsageTracker
import flipboard.util.IntentLauncher
import flipboard.util.HappyUserTracker

class HomeCarouselActivity : FlipboardActivity() {
    private lateinit var homeCarouselPresenter: HomeCarouselPresenter

    /**
     * Assigned only when onCreate passes the first-launch check, which is why onNewIntent and
     * onDestroy test isInitialized before using it.
     */
    private lateinit var bottomNavUiPresenter: BottomNavController

    override fun onCreate(savedInstanceState: Bundle?) {
        // Started before super.onCreate so the measured span includes the superclass setup; it is
        // kept statically so stopHomeFeedTrace can end it from any caller.
        homeFeedTrace = FirebasePerformance.startTrace("Time to home feed content")

        super.onCreate(savedInstanceState)
        // Navigation source passed by createIntent; it is also logged below as the analytics
        // "source".
        val fl = intent.getStringExtra("flipboard_nav_from")
        // Both first-launch branches finish and return, so none of the setup below runs and both
        // lateinit presenters stay unassigned.
        if (FlipboardManager.instance.isFirstLaunch) {
            if (FlipboardManager.instance.isInBriefing) {
                AccountLoginActivity.launchFromBriefing(this, fl, AccountLoginIntentLauncher())
            } else {
                val sharedPreferences = AppContextHolder.sharedPreferences
                sharedPreferences.edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                val firstLaunchIntent = IntentLauncher.createFirstLaunchIntent(this)
                firstLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                // Copies this intent's extras, such as the navigation source and carousel target,
                // onto the first-launch intent so they are not lost.
                firstLaunchIntent.putExtras(intent)
                startActivity(firstLaunchIntent)
            }
            finish()
            return
        }
        HappyUserTracker.recordAppLaunch()

        val firebaseAnalytics = FlipboardManager.instance.firebaseAnalytics
        val bundle = Bundle()
        bundle.putString("source", fl)
        firebaseAnalytics.logEvent("home_carousel_enter", bundle)

        enableBottomSheet()

        // Written by createIntent: 0 carousel, 1 TOC, 3 notifications, 4 profile.
        val targetPageIndex = ViewUtils.getIntExtra(intent, EXTRA_TARGET_PAGE_INDEX)
        // The carousel target only matters on the carousel page, so it is dropped for any other
        // index; e.g. a SectionTarget gives "section" with index 0 and is kept.
        val targetSectionName = ViewUtils.getStringExtra(intent, EXTRA_CAROUSEL_TARGET).takeIf { targetPageIndex == 0 }
        val targetSectionId = ViewUtils.getStringExtra(intent, EXTRA_CAROUSEL_SECTION_ID)
        homeCarouselPresenter = HomeCarouselPresenter(this, savedInstanceState, targetSectionName, targetSectionId)
        // Built after the carousel presenter because the controller takes it, and its contentView
        // becomes the activity layout.
        bottomNavUiPresenter = BottomNavController(this, homeCarouselPresenter, targetPageIndex)

        setContentView(bottomNavUiPresenter.contentView)
        showAppraiseIfNeeded = false

        // Back presses are tried in order: the bottom sheet check, then a return to page 0 from
        // any other bottom-nav page, then the carousel presenter, whose result says whether the
        // press was consumed.
        registerOnBackPressedListener(object : OnBackPressedListener {
            override fun handleBackPressed(): Boolean {
                val bottomNavUiPresenter = bottomNavUiPresenter
                return if (bottomSheetLayout.d()) {
                    bottomSheetLayout.c()
                    true
                } else if (bottomNavUiPresenter.currentPage.index != 0) {
                    // Relies on a page existing at index 0; the non-null assertion throws
                    // otherwise.
                    val firstPage = bottomNavUiPresenter.pages.get(0)!!
                    bottomNavUiPresenter.selectPage(firstPage)
                    true
                } else {
                    bottomNavUiPresenter.homeCarouselPresenter.handleBackPress()
                }
            }
        })

        // Launches from the widget are logged as cover stories usage
        val key = ViewUtils.getStringExtra(intent, "launch_from")
        if (key == "widget") {
            UsageTracker.logIntentUsage(intent, "auth/flipboard/coverstories", null, null)
        }

        val user = FlipboardManager.instance.user
        // User info is fetched again only when the user reports it is due at the current time.
        if (user.shouldRefresh(System.currentTimeMillis())) {
            user.fetchUserInfo(null)
        }

        TermsOfUse.showTermsOfUse(this, "home_carousel")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Reuses the page index from a new intent to switch pages; an index with no page leaves
        // the current page shown.
        val targetPageIndex = ViewUtils.getIntExtra(intent, EXTRA_TARGET_PAGE_INDEX)
        if (::bottomNavUiPresenter.isInitialized) {
            val page = bottomNavUiPresenter.pages[targetPageIndex]
            if (page != null) {
                bottomNavUiPresenter.selectPage(page)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start; paired with the onDestroy call on the same presenter.
        bottomNavUiPresenter.notificationsPresenter.onShow()
    }

    override fun onResume() {
        super.onResume()
        ServiceAlerts.showUpdateAndRatePrompts(this)
    }

    override fun onPrepareBack() {
        super.onPrepareBack()

        // The close callback is cleared after it runs, so it fires once and a later back press
        // does not repeat it.
        homeCarouselPresenter.onCloseCallback?.invoke()
        homeCarouselPresenter.onCloseCallback = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val homeCarouselPresenter = homeCarouselPresenter
        // Only the new-board flow's successful result with data is handled; anything else is
        // ignored.
        if (requestCode == REQUEST_CODE_NEW_BOARD && resultCode == Activity.RESULT_OK && data != null) {
            val sectionId = data.getStringExtra("magazine_id")
            val addToHomeScreen = data.getBooleanExtra("add_to_home", false)
            val showShareDialog = data.getBooleanExtra("magazine_was_group", false)
            if (addToHomeScreen) {
                // This jumps without animation to the last carousel item (count - 1), then
                // scrolls to the new board's position.
                homeCarouselPresenter.viewPager.setCurrentItem(homeCarouselPresenter.carouselAdapter.count - 1, false)
                homeCarouselPresenter.viewPager.scrollToPage(homeCarouselPresenter.carouselAdapter.indexOfSectionId(sectionId), 0)
            }
            if (showShareDialog) {
                // The share dialog needs the magazine whose remoteid equals the returned id; if
                // the user has none matching, nothing is shown.
                val magazine = FlipboardManager.instance.user.magazines?.find { it.remoteid == sectionId }
                if (magazine != null) {
                    MagazineActions.shareMagazine(magazine, homeCarouselPresenter.activity, "magazine_create")
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val section = homeCarouselPresenter.getCurrentSection()
        outState.putString("saved_section_id", section?.tocSection?.remoteid)
        // elapsedRealtime counts from boot and ignores wall-clock changes, so the stored time can
        // be compared within one boot.
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        // Page state is saved with its position only when the adapter has a current page and a
        // presenter at the selected position.
        if (homeCarouselPresenter.carouselAdapter.currentPage != null) {
            val sectionPresenter = homeCarouselPresenter.carouselAdapter.getPage(homeCarouselPresenter.carouselAdapter.selectedPosition)
            if (sectionPresenter != null) {
                val bundle = sectionPresenter.saveState()
                outState.putBundle("section_presenter", bundle)
                outState.putInt("section_presenter_page", homeCarouselPresenter.carouselAdapter.selectedPosition)
            }
        }
    }

    override fun onDestroy() {
        // Guarded because a first launch finishes before this presenter is assigned.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.notificationsPresenter.onDestroy()
        }
        super.onDestroy()
    }

    override fun getScreenName(): String {
        // Index 0 is refined by the carousel page type under the view pager; e.g. the footer page
        // reports board creation, and index 2 reports search.
        return when (bottomNavUiPresenter.currentPage.index) {
            0 -> {
                val homeCarouselPresenter = bottomNavUiPresenter.homeCarouselPresenter
                val carouselAdapter = homeCarouselPresenter.carouselAdapter
                val carouselPage = carouselAdapter.pages[homeCarouselPresenter.viewPager.currentItem]
                when (carouselPage) {
                    is CarouselPage.FooterPage -> "home_carousel_board_creation"
                    is CarouselPage.SectionCarouselPage -> "home_carousel_section"
                }
            }
            1 -> "bottom_nav_page_toc"
            2 -> "bottom_nav_page_search"
            3 -> "bottom_nav_page_notifications"
            4 -> "bottom_nav_page_profile"
            else -> "bottom_nav_page_unknown"
        }
    }

    override fun getFeedItems(): List<FeedItem>? {
        // Only the carousel page exposes feed items; the other bottom-nav pages report null.
        return if (bottomNavUiPresenter.currentPage.index == 0) {
            val sectionController = bottomNavUiPresenter.homeCarouselPresenter.carouselAdapter.currentPage
            sectionController?.visibleItems
        } else {
            null
        }
    }

    override fun getSection(): Section? {
        // As with feed items, a section is reported only while the carousel page is shown.
        return if (bottomNavUiPresenter.currentPage.index == 0) {
            bottomNavUiPresenter.homeCarouselPresenter.getCurrentSection()
        } else {
            null
        }
    }

    override fun navigateUp() {
        // Routes up-navigation through the same back handling order as a back press.
        onBackPressed()
    }

    sealed class Target {
        open class SectionTarget(val sectionId: String) : Target()
        /**
         * Extends SectionTarget with a fixed section id, so createIntent handles it through the
         * SectionTarget branch.
         */
        class CoverStoriesTarget : SectionTarget("auth/flipboard/coverstories")
        class ProfileTarget : Target()
        class TocTarget : Target()
        class NotificationsTarget : Target()
        class CreateBoardTarget : Target()
    }

    companion object {
        private const val EXTRA_TARGET_PAGE_INDEX = "extra_target_page_index"
        const val EXTRA_CAROUSEL_TARGET = "extra_home_carousel_target"
        const val EXTRA_CAROUSEL_SECTION_ID = "extra_home_carousel_target_section_id"
        /**
         * Matched in onActivityResult to recognise the board-creation result.
         */
        const val REQUEST_CODE_NEW_BOARD = 1338
        /**
         * Shared by all instances; null when no trace is running or after it was stopped.
         */
        private var homeFeedTrace: Trace? = null

        @JvmStatic
        fun createIntent(context: Context, navFrom: String, target: Target?): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Example: CoverStoriesTarget stores its section id and target "section" with index 0;
            // ProfileTarget stores a null target and index 4; a null target gives null and 0.
            val carouselTarget = when (target) {
                is Target.SectionTarget -> {
                    intent.putExtra(EXTRA_CAROUSEL_SECTION_ID, target.sectionId)
                    "section"
                }
                is Target.CreateBoardTarget -> "create_board"
                else -> null
            }
            intent.putExtra(EXTRA_CAROUSEL_TARGET, carouselTarget)
            val pageIndex = when (target) {
                is Target.TocTarget -> 1
                is Target.NotificationsTarget -> 3
                is Target.ProfileTarget -> 4
                else -> 0
            }
            intent.putExtra(EXTRA_TARGET_PAGE_INDEX, pageIndex)
            return intent
        }

        /**
         * Synchronized so that, with concurrent callers, only the first sees the trace, adds
         * attributes and stops it; later callers find null and do nothing.
         */
        @Synchronized
        fun stopHomeFeedTrace(addAttributes: (Trace) -> Unit) {
            homeFeedTrace?.apply {
                addAttributes(this)
                stop()
            }
            homeFeedTrace = null
        }
    }
}
