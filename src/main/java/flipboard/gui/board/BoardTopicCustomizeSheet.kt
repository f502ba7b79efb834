/*
 * Runs a bottom-sheet editor for the topics attached to a board section. On construction it loads
 * the board's current topics and marks them all selected, then loads suggested topic groups keyed
 * by the board's root topic. The TopicPickerCloud reports selection changes back into
 * selectedTopics, and the search bar switches into a search mode that hides the picker and adds a
 * back-press handler. Pressing done compares selectedTopics with originalTopics and sends only the
 * additions and removals, together with the version read at load time. Usage is submitted after a
 * successful update, or from the sheet listener if no edit was made.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.b
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.ProgressToast
import flipboard.gui.getDimension
import flipboard.model.TopicInfo
import flipboard.resources.AppResources
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.nullObservable
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import rx.Observable
import java.util.concurrent.TimeUnit

/**
 * notifyDismissed is called from the listener registered on parentBottomSheet at the end of init.
 * methodEventData may be null and is passed to usage unchanged.
 */
class BoardTopicCustomizeSheet(private val section: Section, internal val flipboardActivity: FlipboardActivity,
                               parentBottomSheet: BottomSheetLayout, private val methodEventData: UsageEvent.MethodEventData?,
                               private val navFrom: String, notifyDismissed: () -> Unit) {
    /**
     * Inflated with attachToRoot set to false, so it is not added to the sheet here; it is exposed
     * internally so it can be placed elsewhere.
     */
    internal val contentView: View = LayoutInflater.from(flipboardActivity).inflate(AppResources.LayoutRes.board_topic_customize_view, parentBottomSheet, false)
    private val topicPicker: TopicPickerCloud = contentView.findViewById(AppResources.IdRes.topic_customize_picker)
    private val searchEditText: FLSearchEditText = contentView.findViewById(AppResources.IdRes.topic_customize_search_bar)
    private val searchIcon: View = contentView.findViewById(AppResources.IdRes.topic_customize_search_icon)
    private val navBackButton: View = contentView.findViewById(AppResources.IdRes.topic_customize_nav_back_button)
    internal val doneButton: IconButton = contentView.findViewById(AppResources.IdRes.topic_customize_done)
    private val spacing by contentView.getDimension(AppResources.Dimen.topic_grid_spacing)
    /**
     * The topics the board had when it was loaded. The done handler compares against this set, so
     * it must stay fixed after loading or the additions and removals would be wrong.
     */
    private var originalTopics: Set<TopicInfo> = setOf()
    var selectedTopics: Set<TopicInfo> = setOf()
    /**
     * Reported as target_id in usage. It is replaced by the server's subsections after a
     * successful update.
     */
    private var topicList: List<TopicInfo> = emptyList()
    /**
     * Stays null until fetchBoards delivers a result. It is then passed to customizeBoard.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Set only when an update response carries a section. It drives the usage success flag and
     * stops the dismissal listener from submitting usage a second time.
     */
    private var edited = false
    /**
     * Lazy, so setSearchMode registers and unregisters the same instance. It leaves search mode
     * and returns true.
     */
    private val backPressListener: FlipboardActivity.OnBackPressedListener by lazy {
        FlipboardActivity.OnBackPressedListener {
            searchEditText.setText("")
            setSearchMode(false)
            topicPicker.showOriginalList()
            true
        }
    }

    /**
     * Ties back-press handling to search mode, so a back press clears the search only while
     * searching.
     */
    private fun setSearchMode(isSearchMode: Boolean) {
        navBackButton.visibility = if (isSearchMode) View.VISIBLE else View.GONE
        searchIcon.visibility = if (!isSearchMode) View.VISIBLE else View.GONE

        if (isSearchMode) {
            flipboardActivity.registerOnBackPressedListener(backPressListener)
        } else {
            flipboardActivity.unregisterOnBackPressedListener(backPressListener)
        }
    }

    /**
     * Remote ids are joined with commas, and a null id becomes empty; for ids "a", null, "b" the
     * target_id is "a,,b".
     */
    private fun submitEditUsage() {
        UsageTracker.createUsageEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section).apply {
            set(UsageEvent.CommonEventData.success, if (edited) 1 else 0)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            set(UsageEvent.CommonEventData.method, methodEventData)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.target_id, topicList.joinToString(separator = ",") { it.remoteid.orEmpty() })
            set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            submit()
        }
    }

    init {
        // Subtracts the picker's horizontal padding and three grid spacings from the screen width;
        // for example, 1080 − 24 − 24 − 3×8 = 1008.
        val topicPickerWidth = DisplayUtil.getScreenWidth(flipboardActivity) - topicPicker.paddingLeft - topicPicker.paddingRight - spacing * (3)
        val rowResId = AppResources.LayoutRes.board_related_topic_row
        val rowItemResId = AppResources.LayoutRes.board_related_topic_view
        topicPicker.topicRowLayoutResId = rowResId
        topicPicker.topicPickerList = TopicPickerList(topicPicker.adapter, topicPickerWidth, rowResId, rowItemResId)
        // Runs after topicPickerList is assigned, so the adapter is set with the list already in
        // place.
        topicPicker.setAdapter(topicPicker.adapter)

        // Holds -1 until the board fetch succeeds. The done handler sends whatever value it holds
        // at that time.
        var version = -1
        FlipboardManager.instance.flapClient.fetchBoards(section).nullObservable().observeOnMain()
                .doOnNext { response ->
                    val firstSection = response.results.first()
                    // Every topic already on the board starts selected. These same objects become
                    // originalTopics, so they compare equal in the diff.
                    firstSection.subsections.forEach { it.isSelected = true }
                    topicList = firstSection.subsections
                    topicPicker.setTopics(firstSection.subsections)
                    rootTopicRemoteId = firstSection.rootTopic?.remoteid
                    originalTopics = firstSection.subsections.toSet()
                    // Starts equal to originalTopics, so pressing done right after loading finds
                    // no difference.
                    selectedTopics = originalTopics
                    version = firstSection.version
                }
                .doOnUnsubscribe {
                    // The suggested topic groups depend on the board's root topic loaded above
                    FlipboardManager.instance.flapClient.api.customizeBoard(rootTopicRemoteId).nullObservable()
                            .flatMap { customizeBoardResponse -> Observable.from(customizeBoardResponse.groups) }
                            .observeOnMain()
                            .doOnNext { group ->
                                topicPicker.setTopics(group.subsections)
                                // Preselected suggestions are applied only while section.isSaved
                                // is true. That flag is cleared once every group has been emitted.
                                if (section.isSaved) {
                                    val selectedCandidates = group.subsections.filter { it.preselect }.onEach {
                                        it.isSelected = true
                                    }
                                    // Merged straight into selectedTopics, so done sends these as
                                    // additions unless the user deselects them.
                                    selectedTopics = selectedTopics.plus(selectedCandidates)
                                    topicPicker.adapter.notifyDataSetChanged()

                                }
                            }
                            .doOnCompleted {
                                // Clearing the flag here means only the first round of groups
                                // after saving gets preselected topics.
                                section.isSaved = false
                            }
                            .subscribe(ObserverAdapter())
                }
                .subscribe(ObserverAdapter())

        topicPicker.onSelectedTopicsChangedListener = object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(selectedTopics: Map<String, TopicInfo>, lastChangedTopic: TopicInfo) {
                // A quasi topic does not change the selection; choosing it opens search mode and
                // hides the picker.
                if (lastChangedTopic.isQuasiTopic) {
                    setSearchMode(true)
                    topicPicker.hideAll()
                } else {
                    // Replaced with the picker's map values, so topics with the same key count
                    // once.
                    this@BoardTopicCustomizeSheet.selectedTopics = selectedTopics.values.toSet()
                }
            }
        }

        // Only gaining focus is handled; losing focus leaves search mode as it is.
        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setSearchMode(true)
                parentBottomSheet.a()
                topicPicker.hideAll()
            }
        }

        // Each text that has settled for 250 ms starts a picker search. Clearing the text on exit
        // also starts a search for the empty string.
        RxTextView.textChanges(searchEditText).debounce(250L, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .flatMap { text -> topicPicker.searchTopics(text.toString()) }
                .subscribe(ObserverAdapter())

        // Does the same as backPressListener, and also moves focus off the search bar and hides
        // the keyboard.
        navBackButton.setOnClickListener {
            searchEditText.setText("")
            setSearchMode(false)
            topicPicker.showOriginalList()
            contentView.requestFocus()
            DisplayUtil.hideSoftKeyboard(flipboardActivity)
        }

        doneButton.setOnClickListener {
            // Removing every topic is rejected with a toast, and no request is sent.
            if (selectedTopics.isEmpty()) {
                ProgressToast.showFailureToast(flipboardActivity, flipboardActivity.getString(AppResources.StringRes.personalize_deselect_all_error_message))
                return@setOnClickListener
            }

            // Diffs use TopicInfo equality. For original {A, B} and selected {B, C},
            // sectionsMinusOriginal is {C} and originalMinusSections is {A}.
            val sectionsMinusOriginal = selectedTopics.subtract(originalTopics)
            val originalMinusSections = originalTopics.subtract(selectedTopics)

            // When neither side differs, no update request is made.
            if (sectionsMinusOriginal.isEmpty() && originalMinusSections.isEmpty()) {
                parentBottomSheet.c()
                return@setOnClickListener
            }
            // An empty side is sent as null rather than as an empty list.
            val addSections = if (sectionsMinusOriginal.isNotEmpty()) sectionsMinusOriginal.map { it.remoteid } else null
            val removeSections = if (originalMinusSections.isNotEmpty()) originalMinusSections.map { it.remoteid } else null
            // The button shows loading and is disabled to block repeated taps until the request
            // unsubscribes.
            doneButton.showLoading(flipboardActivity.getString(AppResources.StringRes.editing_magazine_progress_text))
            doneButton.setEnabled(false)
            FlipboardManager.instance.flapClient.api
                    .updateBoardAddAndRemoveSections(section.boardId, addSections, removeSections, version).nullObservable()
                    .observeOnMain()
                    .doOnUnsubscribe {
                        // Runs after completion or error, so the button is usable again whatever
                        // the outcome.
                        doneButton.hideLoading()
                        doneButton.setEnabled(true)
                    }
                    .doOnNext { response ->
                        val addedSection = response.results.firstOrNull()
                        // edited and topicList change only when the response has at least one
                        // result; usage is then submitted with success 1.
                        if (addedSection != null) {
                            edited = true
                            topicList = addedSection.subsections
                            submitEditUsage()
                        }
                    }
                    .doOnCompleted {
                        ProgressToast.showSuccessToast(flipboardActivity, flipboardActivity.getString(AppResources.StringRes.magazine_editing_updated_item_toast))
                        parentBottomSheet.c()
                        // Refreshes the section so the board reflects the new topics.
                        SectionUpdater.refreshSection(section, false)
                    }
                    .doOnError {
                        // On failure only the toast is shown; the sheet stays open and
                        // selectedTopics is kept for a retry.
                        ProgressToast.showFailureToast(flipboardActivity, flipboardActivity.getString(AppResources.StringRes.please_try_again_later))
                    }
                    .subscribe(ObserverAdapter())
        }

        // On callback it notifies the owner, hides the keyboard, and submits usage only if no edit
        // was already reported.
        parentBottomSheet.a(object : b {
            override fun a(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed()
                DisplayUtil.hideSoftKeyboard(flipboardActivity)
                if (!edited) {
                    submitEditUsage()
                }
                bottomSheetLayout.b(this)
            }
        })
    }
}
