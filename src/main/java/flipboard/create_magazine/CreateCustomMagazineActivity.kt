/*
 * Runs a bottom-sheet flow that creates a magazine, a group magazine or a board built from picked
 * sources, and hands the new id back to the caller. The launcher's extras pick the starting Mode
 * in onCreate, and the create button then acts by mode. A magazine is created at once. A board
 * first swaps the ViewFlipper to a sources picker, which can push a search view, and only the
 * picker's done press calls the API. Every mode change goes through the mode setter, which flips
 * the visible child, relabels the form and moves the back-press handler.
 */
package flipboard.create_magazine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.OnBackPressedListener
import flipboard.bag_board.SourceItem
import flipboard.bag_board.SourcesPicker
import flipboard.cn.R
import flipboard.gui.FLEditText
import flipboard.gui.FLToast
import flipboard.gui.IconButton
import flipboard.gui.createLazyView
import flipboard.util.BoardCreationUsage
import flipboard.gui.search.SearchViewPresenter
import flipboard.io.FavoriteSections
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo

class CreateCustomMagazineActivity : FlipboardActivity() {

    // modeKey is the index of the ViewFlipper child shown in this mode
    sealed class Mode(
        val modeKey: Int,
        val lastMode: Mode?,
        val onBackPressedListener: OnBackPressedListener?
    ) {
        /**
         * These three creation modes share the form at child 0 and register no back handler of
         * their own.
         */
        class BoardMode : Mode(0, null, null)
        class MagazineMode : Mode(0, null, null)
        class GroupMagazineMode : Mode(0, null, null)
        /**
         * Entered only from BoardMode; lastMode keeps that mode so restorePreviousMode can return
         * to it, and the listener forwards back presses to the picker.
         */
        class BagSourcesMode(lastMode: Mode, onBackPressedListener: OnBackPressedListener) : Mode(
            1,
            lastMode,
            onBackPressedListener
        )

        /**
         * Pushed over BagSourcesMode from the picker's search callback, so its lastMode is that
         * picker mode.
         */
        class SearchMode(lastMode: Mode, onBackPressedListener: OnBackPressedListener) : Mode(
            2,
            lastMode,
            onBackPressedListener
        )
    }


    private val contentSheetView by createLazyView<View>(flipboard.cn.R.id.create_magazine_content)
    private val spaceView by createLazyView<View>(flipboard.cn.R.id.create_magazine_space)
    val titleView by createLazyView<FLEditText>(flipboard.cn.R.id.create_magazine_title)
    private val descriptionView by createLazyView<FLEditText>(flipboard.cn.R.id.create_magazine_description)
    private val createButton by createLazyView<IconButton>(flipboard.cn.R.id.create_magazine_button)
    private val privacyTextView by createLazyView<TextView>(flipboard.cn.R.id.create_magazine_privacy_text)
    private val privacyToggle by createLazyView<SwitchCompat>(flipboard.cn.R.id.create_magazine_privacy_toggle)
    private val modeTextView by createLazyView<TextView>(flipboard.cn.R.id.create_magazine_mode_text)

    /**
     * The initializer does not run the setter, so the views are first configured by the assignment
     * in onCreate.
     */
    var mode: Mode = Mode.BoardMode()
        set(value) {
            val mode = field
            // Moving to a mode with an equal or lower key drops the old mode's back handler, while
            // moving deeper keeps it. For example, BagSources (1) to Search (2) leaves the
            // picker's handler registered, but Search (2) back to BagSources (1) removes the
            // search handler.
            if (mode.modeKey >= value.modeKey) {
                if (mode.onBackPressedListener != null) {
                    unregisterOnBackPressedListener(mode.onBackPressedListener!!)
                }
            }
            // Only BoardMode takes the first branches here; BagSourcesMode and SearchMode fall
            // into the else branches together with the magazine modes.
            val showBag = value is Mode.BoardMode
            if (showBag) {
                privacyTextView.setText(R.string.magazine_private)
            } else {
                privacyTextView.setText(R.string.make_magazine_private_label)
            }
            // The field is assigned before the flipper, listener and label steps so that they read
            // the new mode.
            field = value
            // The form sits at child 0, so the picker and search views appended later must land at
            // indices 1 and 2 to match their modeKey.
            viewFlipper.displayedChild = value.modeKey
            if (field.onBackPressedListener != null) {
                registerOnBackPressedListener(field.onBackPressedListener!!)
            }
            // INVISIBLE rather than GONE keeps the toggle's space in the layout.
            privacyToggle.visibility = if (showBag) View.INVISIBLE else View.VISIBLE
            modeTextView.setText(
                if (showBag) R.string.make_a_magazine_for_specific_sources_title
                else {
                    when (field) {
                        is Mode.GroupMagazineMode -> R.string.make_a_magazine_for_sharing_in_group_title
                        else -> R.string.make_a_magazine_for_collecting_title
                    }
                }
            )
        }
    private val viewFlipper by createLazyView<ViewFlipper>(flipboard.cn.R.id.create_magazine_view_flipper)

    private var searchView: View? = null
        private set

    // remote ids of the sources selected for the new board
    private var sources: List<String> = listOf()
    private var addToHome = false
    private var rootTopicId: String? = null
    private var title: String? = null
    private var section_id: String? = null
    private var from: String? = null

    /**
     * True once the title has any non-whitespace character: "  " gives false and " a" gives true.
     * A new Func1 is built on every read.
     */
    private val titleChangeFilter: rx.functions.Func1<CharSequence, Boolean>
        get() = rx.functions.Func1 { creatingTitle ->
            creatingTitle.isNotBlank()
        }

    /**
     * When false, this dims the label to the 50% white color and disables clicks. It is called
     * from the title stream, the picker callback and the search steps, so whichever call runs last
     * sets the state.
     */
    private fun applyCreateButtonState(enabled: Boolean) {
        createButton.setTextColor(
            getColorCompat(
                if (enabled) R.color.white else R.color.white_50
            )
        )
        createButton.isEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_magazine_flow)

        // These keys must match those written by Launcher.start. Missing extras leave addToHome
        // false, the strings null and the type 0.
        addToHome = intent.getBooleanExtra("add_to_home", false)
        from = intent.getStringExtra("extra_nav_from")
        rootTopicId=intent.getStringExtra("rootTopicId")
        title=intent.getStringExtra("title")
        section_id=intent.getStringExtra("extra_section_id")
        val intExtra = intent.getIntExtra("magazine_type", 0)

        // Type keys map to modes: 1 gives MagazineMode, 2 gives GroupMagazineMode, and 0 or any
        // unknown value gives BoardMode.
        mode = when (intExtra) {
            Type.Magazine.key -> Mode.MagazineMode()
            Type.GroupMagazine.key -> Mode.GroupMagazineMode()
            else -> Mode.BoardMode()
        }

        // Taps on the area outside the sheet go through the animated finish().
        spaceView.setOnClickListener { finish() }
        // textChanges emits the current text first, so an empty title starts the button disabled.
        // distinctUntilChanged passes only blank/non-blank flips, so typing more letters does not
        // re-apply the state.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(titleView).map(titleChangeFilter).distinctUntilChanged()
            .doOnNext(rx.functions.Action1<Boolean> { applyCreateButtonState(it) }).subscribe()

        createButton.setOnClickListener {
            // In BoardMode the first press only opens the picker, and the board is created on the
            // later press in BagSourcesMode. In SearchMode the button closes the search.
            when (val mode = mode) {
                is Mode.BoardMode -> {
                    showBagSources()
                }
                is Mode.MagazineMode, is Mode.GroupMagazineMode -> {
                    createMagazine2()
                }
                is Mode.BagSourcesMode -> {
                    createBagBoard2(titleView.text.toString(), descriptionView.text.toString(), sources)
                }
                is Mode.SearchMode -> {
                    restorePreviousMode()
                }
            }
        }

        // Posting waits for layout so the heights are known. The sheet starts below by its own
        // height plus the button's, and both views slide up over 300 ms.
        contentSheetView.post {
            contentSheetView.translationY = contentSheetView.height + createButton.height.toFloat()
            contentSheetView.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
            createButton.translationY = createButton.height.toFloat()
            createButton.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
        }

        BoardCreationUsage.trackStart(section_id, rootTopicId, from)
    }

    override fun finish() {
        // Slides out whichever view is showing: the sheet on the form page, otherwise the whole
        // flipper holding the picker or search.
        val view: View = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
        view.animate()
                .translationY(view.height + createButton.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    // The activity really closes only after the slide ends, with no system
                    // transition, so the slide is the only exit effect.
                    override fun onAnimationEnd(animation: Animator?) {
                        finishActivity()
                        overridePendingTransition(0, 0)
                    }
                })
        createButton.animate()
                .translationY(createButton.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
    }

    /*
       真的结束Activity
     */
    private fun finishActivity() {
        // Used at the end of the exit animation and by both create paths on success, where it
        // closes at once without the slide-out.
        super.finish()
    }

    private fun showBagSources() {
        // The first callback stores the picked source ids and enables Done only when at least one
        // is picked. The second callback opens search over the picker.
        val sourcesPicker = SourcesPicker(this, { selected: List<SourceItem> ->
            sources = selected.map { it.sourceID }
            applyCreateButtonState(selected.isNotEmpty())
        }, { picker: SourcesPicker ->
            showSearch(picker)
        })
        // Appending puts the picker after the form, matching BagSourcesMode's key 1, and the fades
        // apply to the mode switch below.
        viewFlipper.apply {
            addView(sourcesPicker.view)
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_in)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_out)
        }
        // lastMode captures the current BoardMode.
        mode = Mode.BagSourcesMode(mode, object : OnBackPressedListener {
            override fun handleBackPressed() = sourcesPicker.onBackPressed()
        })
        createButton.setText(R.string.done_button)
        // Done stays disabled until the picker reports a selection, even when the title is
        // non-blank.
        applyCreateButtonState(false)
        DisplayUtil.hideSoftKeyboard(this)
    }

    private fun createBagBoard2(title: String, description: String, remoteIds: List<String>) {
        createButton.showLoading(getString(R.string.create_magazine_progress_text))
        // A blank description is sent as null rather than as an empty string.
        FlipboardManager.instance.apiClient.api.createBagBoard(title, if (description.isBlank()) null else description, remoteIds)
                .subscribeOnIo()
                .flatMap { response ->
                    FavoriteSections.changes.post(FavoriteSections.FavoriteChange.SectionRemoved(response.results.first().remoteid))
                    if (addToHome) {
                        // With addToHome the favorite add must finish first. Its value is replaced
                        // by the original response, so onNext sees a BoardsResponse either way.
                        FavoriteSections.addFavorite(Section(response.results.first()), "board_creation").map { _ -> response }
                    } else {
                        rx.Observable.just(response)
                    }
                }
                .observeOnMain()
                .doOnUnsubscribe(rx.functions.Action0 { applyCreateButtonState(true) })
                .doOnNext(rx.functions.Action1<BoardsResponse> {
                    // The caller reads magazine_id and add_to_home from this result.
                    setResult(Activity.RESULT_OK, Intent().putExtra("magazine_id", it.results.first().remoteid).putExtra("add_to_home", addToHome))
                    finishActivity()
                })
                .doOnError(rx.functions.Action1<Throwable> {
                    val errorMessage = flipboard.cn.R.string.create_board_failed_status_text
                    // On failure the loading state is cleared and the sheet stays open for another
                    // try.
                    createButton.hideLoading()
                    FLToast.showError(this, getString(errorMessage))
                })
                .subscribe(ObserverAdapter())
    }

    private fun createMagazine2() {
        val text = descriptionView.text
        // isNullOrBlank treats a null or whitespace description as absent, so null is sent.
        val description = if (!text.isNullOrBlank()) descriptionView.text.toString() else null
        // The toggle is read at press time; it is visible in both magazine modes.
        val visibility = if (privacyToggle.isChecked) {
            MagazineVisibility.privateMagazine
        } else {
            MagazineVisibility.publicMagazine
        }
        createButton.showLoading(getString(R.string.create_magazine_progress_text))
        FlipboardManager.instance.apiClient.api.createMagazine(titleView.text.toString(), description, visibility.key)
                .subscribeOnIo()
                .map { response -> response.magazine }
                .flatMap { magazine ->
                    FlipboardManager.instance.user.addMagazine(magazine)
                    if (addToHome) {
                        // The section's private flag comes from the visibility the server
                        // returned, not from the toggle.
                        val isPrivate = magazine.magazineVisibility == MagazineVisibility.privateMagazine
                        FavoriteSections.addFavorite(
                            Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, isPrivate),
                            "magazine_creation"
                        ).map { _ -> magazine }

                    } else {
                        rx.Observable.just(magazine)
                    }
                }
                .observeOnMain()
                .doOnTerminate(rx.functions.Action0 { applyCreateButtonState(true) })
                .doOnNext(rx.functions.Action1<Magazine> {
                    // magazine_was_group tells the caller whether the flow ran in
                    // GroupMagazineMode; mode is read when the result arrives.
                    setResult(Activity.RESULT_OK, Intent().putExtra("magazine_id", it.remoteid).putExtra("add_to_home", addToHome).putExtra("magazine_was_group", mode is Mode.GroupMagazineMode))
                    finishActivity()
                })
                .doOnError(rx.functions.Action1<Throwable> {
                    val errorMessage = flipboard.cn.R.string.create_magazine_failed_status_title
                    createButton.hideLoading()
                    FLToast.showError(this, getString(errorMessage))
                })
                .subscribe(ObserverAdapter())
    }

    private fun showSearch(sourcesPicker: SourcesPicker) {
        // The callback turns a picked section into a SourceItem for the picker.
        val view = SearchViewPresenter(this, null, true) { section ->
            val sourceId = section.tocSection.remoteid
            val sourceTitle = section.displayTitle ?: "Unknown"
            val sourceDesc = section.authorName
            // The image falls back in this order: the TOC item's available image, then the meta
            // topic image, then the TOC section's image URL wrapped in an Image. If all are
            // absent, it stays null.
            var sourceImage = section.tocItem?.availableImage?:section.meta.topicImage
            if (sourceImage == null) {
                sourceImage = section.tocSection.imageUrl?.run { Image(this) }
            }
            val sourceStripIt = !section.isMagazine
            val newSource = SourceItem(sourceId, sourceTitle, sourceDesc, sourceImage, sourceStripIt, true)
            // The new item goes first without any duplicate check, so a source picked twice
            // appears twice. The adapter is told the whole list changed.
            sourcesPicker.sources = listOf(newSource).plus(sourcesPicker.sources)
            sourcesPicker.adapter.notifyDataSetChanged()
            // Reports the currently selected items through the picker's sourcesUpdated callback
            // before closing the search.
            sourcesPicker.sourcesUpdated.invoke(sourcesPicker.sources.filter { it.isSelected })
            restorePreviousMode()
        }.contentView.also { searchView = it }
        viewFlipper.apply {
            addView(view)
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_in)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_out)
        }
        // In SearchMode the button only closes the search, so it is enabled regardless of title or
        // sources.
        applyCreateButtonState(true)
        // lastMode is the BagSourcesMode in effect. Because the key rises from 1 to 2, the setter
        // keeps the picker's back handler and adds this one, which closes the search and consumes
        // the press.
        mode = Mode.SearchMode(mode, object : OnBackPressedListener {
            override fun handleBackPressed(): Boolean {
                restorePreviousMode()
                return true
            }
        })
    }

    private fun restorePreviousMode() {
        viewFlipper.apply {
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_in)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_out)
            // Removing the search view lets a later search be appended again at index 2.
            searchView?.run { removeView(this) }
        }
        searchView = null
        // With no lastMode the mode stays as it is. From SearchMode this returns to
        // BagSourcesMode, and the setter's key drop from 2 to 1 unregisters the search back
        // handler.
        mode.lastMode?.run { mode = this }
        // Done's state follows the stored selection; for example, it stays disabled after a search
        // if no source id has been stored.
        applyCreateButtonState(sources.isNotEmpty())
    }

    override fun getScreenName() = "create_custom_magazine"

    /**
     * key is what travels in the magazine_type extra, and onCreate maps it back to a Mode.
     */
    enum class Type(val key:Int){
        Board(0),
        Magazine(1),
        GroupMagazine(2)
    }

    companion object Launcher  {

        @JvmStatic
        @JvmOverloads
        fun start(activity: Activity,type: Type, addToHome: Boolean, navFrom: String, requestCode: Int, rootTopicId: String?, title:String?=null, section_id:String?=null) = activity.run {
            startActivityForResult(Intent(this,CreateCustomMagazineActivity::class.java).apply{
                putExtra("magazine_type", type.key)
                putExtra("add_to_home", addToHome)
                putExtra("extra_nav_from", navFrom)
                putExtra("rootTopicId", rootTopicId)
                putExtra("title", title)
                putExtra("extra_section_id", section_id)
            }, requestCode)
            // Suppresses the system transition, leaving the sheet's slide-up as the only entry
            // effect.
            overridePendingTransition(0,0)
        }

    }
}
