/*
 * Builds and drives the home carousel: a view pager of favorite sections whose last page can be a
 * pages view, under a header whose edit button fades as the adapter reports scroll. The
 * constructor inflates the layout, restores a recently saved page, and wires the CarouselAdapter
 * with callbacks for scroll, topic taps and header stacking. It also subscribes to user item
 * actions, group-magazine creation, favorite changes and activity resumes. A topic tap creates or
 * follows a board, adds it to favorites and stores it in newlyAddedSection. A later
 * SectionsUpdated change reloads favorites through loadBoardSection, whose callback scrolls to
 * that section and may show personalization. While scrolling is locked for onboarding, back
 * presses are not consumed, and the flow ends in an add-another-magazine prompt that unlocks
 * scrolling.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.gui.board.BoardCreator
import flipboard.gui.board.BoardItemActions
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.CarouselAdapter
import flipboard.gui.board.FavoritesFullAlert
import flipboard.gui.board.FavoritesReorderDialog
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.MessageDialogFragment
import flipboard.gui.section.GroupMagazineInviteHelper
import flipboard.io.FavoriteSections
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.res.R
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.refreshSections
import flipboard.toolbox.BuildInfo
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.DefaultSubscriber
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.subscribers.FlattenList
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.AccountHelper
import flipboard.util.BoardCreationUsage
import flipboard.util.OnboardingPrefs
import flipboard.util.ShareHelper
import flipboard.util.bindTo
import flipboard.util.getLocalTimeInSeconds
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.functions.Action0

/**
 * Presents the carousel as a TitledView; view returns the inflated layout, and refresh does
 * nothing.
 */
class HomeCarouselPresenter(
    val activity: FlipboardActivity,
    savedInstanceState: Bundle?,
    initialTabsJson: String?,
    initialSectionId: String?
) : TitledView {

    companion object {
        /**
         * Fifteen minutes, 15 * 60 * 1000 = 900000 ms. It is used both for the favorites fetch
         * throttle and for deciding which sections are stale on resume.
         */
        private val REFRESH_INTERVAL_MILLIS: Long = 15 * 60 * 1000L
        /**
         * Lives in the companion object, so it is shared by every presenter in the process. It
         * holds SystemClock.elapsedRealtime() at the last favorites fetch; starting at 0, the
         * first check passes once the device has been up longer than the interval.
         */
        private var lastFetchTimeMillis: Long = 0
    }

    val viewPager: HomeCarouselViewPager
    /**
     * Owns the page list, the selected position and the pending state and actions that this
     * presenter reads and queues into.
     */
    internal val carouselAdapter: CarouselAdapter
    /**
     * Set by handleTopicClick to retry a topic tap after sign-in; it is cleared again when the
     * login result is not OK.
     */
    var onCloseCallback: (() -> Unit)? = null

    @SuppressLint("InflateParams")
    private val contentView: View
    private val headerWrapper: View
    private val titleSlider: SlidingTitleLayout
    private val editHomeButton: View
    /**
     * One-shot guard so the onboarding jump-and-scroll in loadBoardSection happens only once per
     * presenter.
     */
    private var onboardingShown = false
    /**
     * Hand-off between a board created in handleTopicClick and the next favorites reload;
     * handleNewlyAddedSection consumes it and clears it.
     */
    private var newlyAddedSection: NewlyAddedSection? = null
    private val rootView: View

    /**
     * True while onboarding locks the pager. It changes back-press handling and enables the
     * first-launch prompts.
     */
    private var scrollDisabled = false

    init {
        val inflater = LayoutInflater.from(activity)
        this.contentView = inflater.inflate(R.layout.home_carousel, null)
        this.viewPager = contentView.findViewById(R.id.home_carousel_viewpager) as HomeCarouselViewPager
        this.headerWrapper = contentView.findViewById(R.id.home_carousel_header_wrapper)
        this.titleSlider = contentView.findViewById(R.id.home_carousel_title_slider) as SlidingTitleLayout
        this.editHomeButton = contentView.findViewById(R.id.home_carousel_header_edit_home)

        // Restore saved state if within age threshold
        var savedSectionId: String? = null
        var savedSectionState: Pair<Int, Bundle>? = null
        if (savedInstanceState != null) {
            val timestamp = savedInstanceState.getLong("saved_section_id_timestamp")
            // Saved state is restored only if it is younger than the configured age. For example,
            // with MaxStateRestoreAgeSeconds of 300, a bundle saved 200000 ms ago is restored and
            // one saved 400000 ms ago is ignored. Both sides use the elapsed-realtime clock.
            if (SystemClock.elapsedRealtime() - timestamp < ConfigStore.getConfig().MaxStateRestoreAgeSeconds * 1000L) {
                savedSectionId = savedInstanceState.getString("saved_section_id")
                val bundle = savedInstanceState.getBundle("section_presenter")
                if (bundle != null) {
                    // The page index and the section presenter bundle travel together as a Pair,
                    // and only when the bundle exists.
                    val pagePosition = savedInstanceState.getInt("section_presenter_page")
                    savedSectionState = pagePosition to bundle
                }
            }
        }

        // Local flag captured by the adapter callback below. It tracks which of header and pager
        // was last brought to the front, so bringToFront runs only when the stacking actually has
        // to change.
        var headerIsOnTop = true
        this.carouselAdapter = CarouselAdapter(
            activity, viewPager, titleSlider,
            this::onScrollPositionChanged,
            { topicInfo: TopicInfo? -> handleTopicClick(topicInfo!!) },
            { item: Section, alpha: Float ->
                if (alpha == 1.0f && !headerIsOnTop) {
                    headerWrapper.bringToFront()
                    headerIsOnTop = true
                } else if (alpha != 1.0f && headerIsOnTop) {
                    viewPager.bringToFront()
                    headerIsOnTop = false
                    val currentTimeMillis = System.currentTimeMillis()
                    // Content guide fetch only runs for sections whose root topic is on the
                    // configured whitelist. It also requires that the current time is past the
                    // last follow-discovery show time plus the minimum interval, which is given in
                    // seconds and converted to milliseconds.
                    if (ConfigStore.getConfig().FollowDiscoveryTopicWhiteList.contains(item.meta().getRootTopic()) && currentTimeMillis > item.meta().getLastShownFollowDiscoveryTimeMillis() + TimeUnit.SECONDS.toMillis(
                            ConfigStore.getConfig().FollowDiscoveryInjectionMinimumRefreshInterval
                        )
                    ) {
                        FlipboardManager.instance.getFlapClient().getFlapService().getContentGuide(item.tocSection.getRemoteid()).subscribeOnIo().doOnNext { contentGuideResponse: ContentGuideResponse ->
                            val publishersGroup = contentGuideResponse.getGroups().find { it.getGroupid() == "publishers" }
                            // Keeps only the group with id "publishers" and wraps each of its
                            // sections as a ContentGuideEntry. A missing group or section list
                            // leaves an empty contentGuide rather than null.
                            item.contentGuide = publishersGroup?.getSections()?.map { individualContentResp -> Section.ContentGuideEntry(individualContentResp) } ?: emptyList()
                        }.subscribe(ErrorSubscriber())
                    }
                }
            }
        )
        // Assigned before the adapter is attached to the pager, so the restored page and bundle
        // are already in place when the pager first asks for pages.
        carouselAdapter.pendingState = savedSectionState
        this.viewPager.setAdapter(this.carouselAdapter)
        this.viewPager.setPageMargin(activity.getResources().getDimensionPixelOffset(R.dimen.item_space))
        this.viewPager.setPageMarginDrawable(R.color.white)
        this.editHomeButton.setOnClickListener {
            val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, "edit_home")
            event.submit()
            FavoritesReorderDialog(activity, UsageEvent.MethodEventData.home_carousel).show()
        }
        // Posted to the view so it runs later on the main thread, after this constructor has
        // finished wiring the adapter and the listeners.
        this.contentView.post { openInitialSection(initialTabsJson, initialSectionId, savedSectionId) }
        val user = FlipboardManager.instance.getUser()
        user.itemActionBus.events().bindTo(activity).subscribe { message: User.ItemActionBusMessage ->
            when (message.action) {
                User.ItemActionMessage.MUTED_ITEM -> {
                    val format = Format.format(activity.getString(R.string.source_muted_title_format), message.item.getSourceDomain())
                    val item = message.item
                    val dialog = EduSheet.create(
                        activity,
                        format,
                        Format.format(activity.getString(R.string.source_muted_subtitle_format), item.getSourceDomain()),
                        hideable = true
                    )
                    dialog.setPrimaryAction(R.string.hint_flip_directions_dismiss)
                    // Undo unmutes the domain and posts UNMUTED_SOURCE on the same bus. That
                    // message reaches the else branch here and shows nothing.
                    dialog.setSecondaryAction(R.string.undo_button) {
                        user.unmuteSources(listOf(message.item.getSourceDomain()))
                        user.itemActionBus.post(User.ItemActionBusMessage(User.ItemActionMessage.UNMUTED_SOURCE, message.item))
                    }
                    dialog.show()
                }
                User.ItemActionMessage.FLAGGED_ITEM -> ShareHelper.showSnackbar(contentView, activity, R.string.hidden_item_text_marked_inappropriate)
                // Disinterest and off-topic feedback share one thank-you snackbar. Any other
                // action is ignored.
                User.ItemActionMessage.DISINTEREST, User.ItemActionMessage.OFF_TOPIC -> ShareHelper.showSnackbar(contentView, activity, R.string.thank_you_feedback)
                else -> {}
            }
        }
        user.userEventBus.observe(User.Message.GROUP_MAGAZINE_CREATED).bindTo(activity)
            .observeOnMain().doOnNext { handleBoardCreated(it) }.subscribe()
        // Only SectionsUpdated triggers a reload. Its callback is where a board saved in
        // newlyAddedSection gets scrolled to.
        FavoriteSections.eventBus.events().bindTo(activity).subscribe { change ->
            if (change is FavoriteSections.FavoriteChange.SectionsUpdated) {
                loadBoardSection(callback = { handleNewlyAddedSection() })
            }
        }
        // A stored onboarding state of 2 locks the pager from the start.
        if (OnboardingPrefs.onboardingState() == 2) {
            setScrollLocked(true)
        }
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // Throttles the favorites fetch to once per interval across all presenters, and only for
        // logged-in users. lastFetchTimeMillis is updated only when the throttle check passes.
        if (elapsedRealtime - lastFetchTimeMillis > REFRESH_INTERVAL_MILLIS && FlipboardManager.instance.getUser().isLoggedIn()) {
            if (FlipboardManager.instance.getUser().isLoggedIn()) {
                val favorites = FlipboardManager.instance.getFlapClient().getFlapService().getFavorites(FavoriteSections.favoritesRevision(), getLocalTimeInSeconds())
                FavoriteSections.applyFavorites(favorites.subscribeOnIo()).subscribe(DefaultSubscriber())
            }
            lastFetchTimeMillis = elapsedRealtime
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Remembers the previously selected page, so only the outgoing page is hidden and only
            // the incoming page is shown.
            private var lastPage = 0

            override fun onPageSelected(page: Int) {
                if (lastPage != page) {
                    carouselAdapter.getPage(lastPage)?.setVisible(false, false)
                    // The new page becomes visible only if the activity itself is visible.
                    carouselAdapter.getPage(page)?.setVisible(activity.isActivityVisible(), false)
                    lastPage = page
                    if (page == 0) {
                        // Reaching page 0 while the stored onboarding state is 1 advances it to 3.
                        if (OnboardingPrefs.onboardingState() == 1) {
                            OnboardingPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)
                        }
                    } else if (page == carouselAdapter.count - 1 && carouselAdapter.headerPage != null) {
                        // This only fires when the last page is the pages view (headerPage non-null),
                        // not a section.
                        carouselAdapter.headerPage?.trackEnterUsage()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(page: Int, offset: Float, pixels: Int) {}
        })
        registerBoardUpdate()
        this.rootView = this.contentView
    }

    /**
     * On each resume of this same activity, refreshes favorite sections and the main section whose
     * last update is older than 15 minutes. The section on screen is skipped, and all the others
     * are passed to refreshSections as one list. The current section is read when the action runs,
     * not when it is queued.
     */
    private fun registerBoardUpdate() {
        BuildInfo.events
            .filter { event -> event is BuildInfo.Event.Resumed && event.activity === activity }
            .doOnNext {
                // Refreshes stale sections, skipping the one currently on screen
                val call: () -> Unit = {
                    val currentSection = if (carouselAdapter.pages.isNotEmpty()) carouselAdapter.getSection(viewPager.getCurrentItem()) else null
                    FavoriteSections.favorites().subscribeOnIo().flatMap(FlattenList())
                        .mergeWith(Observable.just(FlipboardManager.instance.getUser().mainSection()))

                        .filter { section -> System.currentTimeMillis() - section.lastUpdateTime() > REFRESH_INTERVAL_MILLIS }
                        .filter { section -> currentSection == null || !section.isSameSection(currentSection) }
                        .toList()
                        .doOnNext { sectionsToUpdate -> refreshSections(sectionsToUpdate, true) }
                        .subscribe(ErrorSubscriber())
                }
                // Run now if the adapter is loaded, otherwise queue until it is
                if (!carouselAdapter.hasPendingUpdate) {
                    // If the adapter still has a pending update, the refresh is appended to its
                    // pendingActions instead of running now, so it sees the loaded pages.
                    call()
                } else {
                    carouselAdapter.pendingActions = carouselAdapter.pendingActions + call
                }
            }
            .bindTo(activity)
            .subscribe()
    }

    /**
     * Reacts to a group magazine being created. event.value is the root topic id, event.label the
     * board title, and event.section the magazine, which the !! requires to be present. A blank
     * topic id makes this do nothing.
     */
    private fun handleBoardCreated(event: User.UserEvent) {
        val rootTopicId = event.value
        val title = event.label
        val magazineSection = event.section!!
        if (!rootTopicId.isNullOrBlank()) {
            FlipboardManager.instance.getFlapClient().fetchBoards().subscribeOnIo().flatMap { boardsResponse ->
                val existingBoard = boardsResponse.getResults().firstOrNull { it.getRootTopic()?.remoteid == rootTopicId }
                if (existingBoard != null) {
                    GroupMagazineInviteHelper.associateBoard(Section(existingBoard), magazineSection, rootTopicId)
                } else {
                    FlipboardManager.instance.getFlapClient().getFlapService().createBoard(title, rootTopicId, listOf(rootTopicId))
                        .map { Section(it.getResults().first()) }
                        .observeOnMain()
                        .flatMap { boardSection ->
                            FavoriteSections.eventBus.post(FavoriteSections.FavoriteChange.SectionAdded(boardSection.tocSection.getRemoteid()))
                            MagazineActions.trackMagazineEventForSection("topical_board", 1, "home_carousel", boardSection.tocSection)
                            // The favorite add has its own subscription, so its failure does not
                            // end the association chain.
                            FavoriteSections.addFavorite(boardSection, "board_creation").subscribe(ErrorSubscriber())
                            GroupMagazineInviteHelper.associateBoard(boardSection, magazineSection, rootTopicId)
                        }
                        .doOnError { MagazineActions.trackMagazineEvent("topical_board", "home_carousel") }
                }
            }.doOnTerminate(Action0 {
                // doOnTerminate opens the magazine after both success and error, so the user lands
                // on it even if board linking fails.
                MagazineActions.openBoardSection(activity, magazineSection)
            }).subscribe(ErrorSubscriber())
        }
    }

    /**
     * Chooses the first page to show. A "section" deep link selects that id. "create_board" jumps
     * to the last page and reloads without an id, so loadBoardSection's wasPages branch keeps it
     * there. Any other type, including null, falls back to the saved id and then the cover stories
     * section.
     */
    private fun openInitialSection(type: String?, sectionId: String?, savedSectionId: String?) {
        when (type) {
            "section" -> {
                loadBoardSection(sectionId)
                return
            }
            "create_board" -> {
                viewPager.setCurrentItem(carouselAdapter.count - 1, false)
                loadBoardSection(null)
                return
            }
        }
        loadBoardSection(savedSectionId ?: "auth/flipboard/coverstories")
    }

    /**
     * Reloads favorites into the adapter and then restores a sensible selection. An explicit
     * sectionId wins. Otherwise a user who was on the last page stays on the new last page.
     * Otherwise the previously shown section is found again by its remote id.
     */
    private fun loadBoardSection(sectionId: String? = null, callback: (() -> Unit)? = null) {
        FavoriteSections.favorites().subscribeOnIo().observeOnMain().doOnNext { sections ->
            val wasPages = carouselAdapter.selectedPosition == carouselAdapter.count - 1
            val currentSection = carouselAdapter.getSection(carouselAdapter.selectedPosition)
            carouselAdapter.setFavorites(sections)
            if (sectionId != null) {
                val index = carouselAdapter.indexOfSectionId(sectionId)
                if (index != -2) {
                    viewPager.setCurrentItem(index, false)
                }
            } else if (wasPages) {
                viewPager.setCurrentItem(carouselAdapter.count - 1, false)
            } else if (currentSection != null) {
                val index = carouselAdapter.indexOfSectionId(currentSection.tocSection.getRemoteid(), false)
                // The restored index is used only when it falls inside the new favorites list;
                // otherwise the pager keeps its position.
                if (index >= 0 && index < sections.size) {
                    viewPager.setCurrentItem(index, false)
                }
            }
            // Runs only after a successful emission, so a failed load never triggers
            // handleNewlyAddedSection.
            callback?.invoke()
        }.doOnError { error ->
            error.printStackTrace()
        }.doOnTerminate(Action0 {
            // During onboarding, jump to the first page once and animate over to the last one
            if (scrollDisabled && !onboardingShown) {
                onboardingShown = true
                viewPager.setCurrentItem(0, false)
                viewPager.scrollToPage(carouselAdapter.count - 1, 1000L)
            }
        }).subscribe(DefaultSubscriber())
    }

    /**
     * Consumes newlyAddedSection once, clearing it first so a later SectionsUpdated does not
     * replay it. It jumps to the last page, then scrolls to the new section's index. In the scroll
     * callback it either shows personalization or syncs local edits, and both paths end in
     * promptAddAnotherMagazine.
     */
    private fun handleNewlyAddedSection() {
        val section = newlyAddedSection ?: return
        val remoteId = section.remoteId
        val canPersonalize = section.canPersonalize
        newlyAddedSection = null
        viewPager.setCurrentItem(carouselAdapter.count - 1, false)
        viewPager.scrollToPage(carouselAdapter.indexOfSectionId(remoteId), 0L) {
            val currentSection = carouselAdapter.getSection(viewPager.getCurrentItem())
            if (canPersonalize && currentSection != null) {
                // Marks the section before showing the personalize sheet. The add-another prompt
                // follows only after that sheet finishes.
                currentSection.needsPersonalization = true
                BoardItemActions.showPersonalize(activity, currentSection, UsageEvent.MethodEventData.cover, "find_your_passion") {
                    promptAddAnotherMagazine()
                }
            } else {
                if (currentSection != null && currentSection.hasLocalChanges()) {
                    FlipboardManager.instance.getFlapClient().syncSection(currentSection).subscribeOnIo().subscribe(ErrorSubscriber())
                }
                promptAddAnotherMagazine()
            }
        }
    }

    /**
     * Does nothing unless onboarding has locked scrolling. Every exit from the sheet (cancel, add
     * another, not now) unlocks scrolling. Only "not now" also scrolls back to page 0.
     */
    private fun promptAddAnotherMagazine() {
        if (scrollDisabled) {
            viewPager.scrollToPage(carouselAdapter.count - 1, 0L) {
                val onOnboardingComplete: () -> Unit = { setScrollLocked(false) }
                UsageTracker.logDisplayed(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                val dialog = EduSheet.create(
                    activity,
                    R.string.edu_want_to_add_another_magazine,
                    R.string.edu_how_to_add_magazines_later,
                    false
                )
                dialog.dialog.setOnCancelListener { onOnboardingComplete() }
                dialog.setPrimaryAction(R.string.add_another) {
                    UsageTracker.logTapped(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                    onOnboardingComplete()
                }
                dialog.setSecondaryAction(R.string.not_now_button) {
                    onOnboardingComplete()
                    viewPager.scrollToPage(0, 0L)
                }
                dialog.show()
            }
        }
    }

    /**
     * Fades the edit button linearly and hides it from 0.8 on. For example, an alpha of 0.2 gives
     * 1 - 0.2/0.8 = 0.75, 0.4 gives 0.5, and 0.8 gives 0 and INVISIBLE.
     */
    private fun onScrollPositionChanged(alpha: Float) {
        val hideThreshold = 0.8f
        val newAlpha = 1.0f - (alpha - 0.0f) / 0.8f
        editHomeButton.setAlpha(newAlpha)
        editHomeButton.setVisibility(
            when {
                alpha >= hideThreshold -> View.INVISIBLE
                else -> View.VISIBLE
            }
        )
    }

    /**
     * Branch order matters. Anonymous users are always asked to sign in first, even for custom
     * boards. Custom board infos open the create screen. Everything else creates or follows a
     * board behind a loading dialog.
     */
    private fun handleTopicClick(topic: TopicInfo) {
        when {
            AccountHelper.isAnonymous() -> {
                UsageTracker.logDisplayed(
                    UsageEvent.EventDataType.create_account,
                    UsageEvent.MethodEventData.anonymous_user
                )
                val dialog = EduSheet.create(
                    activity,
                    R.string.create_account_prompt_title,
                    R.string.create_account_prompt_smart_magazines
                )
                dialog.setPrimaryAction(R.string.continue_button) {
                    UsageTracker.logTapped(
                        UsageEvent.EventDataType.create_account,
                        UsageEvent.MethodEventData.anonymous_user
                    )
                    // Retry this click once the user has signed in
                    onCloseCallback = { handleTopicClick(topic) }
                    AccountLoginActivity.launchForResult(activity, false, false, "boards", 1337, false) { resultCode, _ ->
                        if (resultCode != -1) {
                            onCloseCallback = null
                        }
                    }
                }
                dialog.setSecondaryAction(R.string.not_now_button)
                dialog.show()
            }
            topic is BoardsRecyclerView.CustomBoardInfo -> CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type.Board, true, "home_carousel", 1338, topic.remoteid)
            else -> {
                val dialog = AlertDialogFragment()
                dialog.setMessage(R.string.loading)
                dialog.show(activity, "creating_board")
                // Topics become a new board on the server, and a board-created event is posted for
                // them. Other infos are wrapped locally as a "board" Section with no network call.
                val createStream: Observable<Section> = if (topic.isTopic()) {
                    FlipboardManager.instance.getFlapClient().getFlapService().createBoard(topic.title, topic.remoteid, listOf(topic.remoteid))
                        .map { Section(it.getResults().first()) }
                        .doOnNext { section ->
                            FavoriteSections.eventBus.post(FavoriteSections.FavoriteChange.SectionAdded(section.tocSection.getRemoteid()))
                            MagazineActions.trackMagazineEventForSection("topical_board", 1, "home_carousel", section.tocSection)
                        }
                        .doOnError { MagazineActions.trackMagazineEvent("topical_board", "home_carousel") }
                } else {
                    Observable.just(Section(topic.remoteid, "board", topic.title, topic.service, null, false))
                }
                createStream.subscribeOnIo().flatMap { section ->
                    BoardCreationUsage.create(UsageEvent.EventAction.exit)
                        .set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                    // After the favorite is added, the section is recorded in newlyAddedSection,
                    // which the next favorites reload picks up. canPersonalize holds only for
                    // topics whose customizationType is not "none".
                    FavoriteSections.addFavorite(section, "board_creation").doOnNext {
                        if (scrollDisabled) {
                            AccountHelper.recordBoardCreated("firstlaunch")
                        }
                        newlyAddedSection = NewlyAddedSection(
                            section.tocSection.getRemoteid(),
                            topic.isTopic() && topic.customizationType != "none"
                        )
                    }
                }.observeOnMain().doOnUnsubscribe(Action0 { dialog.dismiss() }).doOnError { error ->
                    if (error is MaxFavoritesReachedException) {
                        FavoritesFullAlert.show(activity, topic.title)
                    } else {
                        val errorDialog = MessageDialogFragment()
                        errorDialog.setTitle(R.string.compose_upload_failed_title)
                        errorDialog.setMessage(R.string.please_try_again_later)
                        errorDialog.show(activity, "error_creating_board")
                        error.printStackTrace()
                    }
                }.subscribe(ErrorSubscriber())
            }
        }
    }

    /**
     * Does not show a title. It only submits an enter usage event with the given title as
     * nav_from.
     */
    override fun setTitle(title: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, "home_carousel")
        event.set(UsageEvent.CommonEventData.nav_from, title)
        event.submit()
    }

    override val view: View
        get() = rootView

    override fun refresh() {}

    fun getCurrentSection(): Section? = carouselAdapter.getSection(viewPager.getCurrentItem())

    /**
     * Keeps the presenter's flag and the pager's scrollEnabled in step; they are always opposite.
     */
    private fun setScrollLocked(locked: Boolean) {
        scrollDisabled = locked
        viewPager.scrollEnabled = !locked
    }

    /**
     * Returns true when the press was consumed. The selected page's flip view is first rewound to
     * item 0, then the carousel goes back to page 0. For example, on page 3 at flip item 5, the
     * first press goes to item 0, the second to page 0, and the third returns false. While
     * onboarding locks scrolling, it always returns false.
     */
    fun handleBackPress(): Boolean {
        if (!this.scrollDisabled) {
            val setSelected = carouselAdapter.getPage(carouselAdapter.selectedPosition)
            if (setSelected != null && carouselAdapter.pages.isNotEmpty() && setSelected.flipView.currentItem > 0) {
                setSelected.flipView.setCurrentItem(0)
                return true
            }
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0)
                return true
            }
        }
        return false
    }

    /**
     * Carries the new board's remote id, and whether it should be personalized, from board
     * creation to handleNewlyAddedSection.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)
}
