/*
 * Runs the onboarding screen where a new user picks at least three topics from editorially
 * recommended boards, then either continues or logs in. The shared `rows` list backs the
 * RecyclerView adapter. It starts as a header plus a loading placeholder, and
 * `loadEditorialBoards` swaps the placeholder for topic rows or shows a retry button. Tapping a
 * topic row toggles it in `selectedTopics` and re-evaluates the continue button. Both exit buttons
 * end in `finishOnboarding`, which subscribes a new account to the chosen topics and then
 * relaunches the app's launch flow in a cleared task.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.terms.TermsOfUse
import flipboard.gui.IconButton
import flipboard.gui.ProgressToast
import flipboard.gui.TopicTagView
import flipboard.gui.findView
import flipboard.gui.lazyColor
import flipboard.gui.section.SectionCoverHelper
import flipboard.io.FavoriteSections
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.updateSection
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.ErrorReporter
import flipboard.util.OnboardingPrefs
import flipboard.util.UsageTracker
import rx.functions.Action1

class TopicPickerActivity : FlipboardActivity() {

    private val loginButton by findView<View>(R.id.topic_picker_login_button)
    private val continueButton by findView<IconButton>(R.id.topic_picker_continue_button)
    private val retryButton by findView<View>(R.id.topic_picker_retry_button)
    private val legalInfoTextView by findView<TextView>(R.id.topic_picker_tos_and_privacy_policy)

    private val colorGray by lazyColor(R.color.gray_medium)
    private val colorRed by lazyColor(R.color.brand_red)

    /**
     * Kept as a field so the exact placeholder instance can be removed from `rows`; `LoadingRow`
     * has no custom equality, so removal matches this object only.
     */
    private val loadingRow = TopicPickerRow.LoadingRow()
    /**
     * Positions in this list are adapter positions: the header is always at 0, followed by the
     * loading placeholder or, after loading, one row per topic.
     */
    private val rows = mutableListOf(TopicPickerRow.HeaderRow(), loadingRow)

    /**
     * A set, so tapping the same topic twice cannot count it twice. `mutableSetOf` keeps insertion
     * order, which decides which topics `finishOnboarding` treats as the first five.
     */
    private val selectedTopics: MutableSet<TopicInfo> = mutableSetOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasNoChromeTabsActionBar = false
        setContentView(R.layout.topic_picker)

        // set up recycler view
        val adapter = TopicAdapter()
        val recyclerView: RecyclerView = findViewById(R.id.topic_picker_list)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Runs before any selection, so the button starts disabled and asks for 3 more topics.
        updateContinueButton()
        continueButton.setOnClickListener {
            sendExitEvent(false)
            // On tablets, continuing goes through the login screen first, and onboarding finishes
            // only on RESULT_OK. A missing result intent counts as a new account. On phones,
            // onboarding finishes immediately as a new account.
            if (DisplayUtil.isTablet(this@TopicPickerActivity)) {
                AccountLoginActivity.startLogin(this@TopicPickerActivity, false, true, "firstlaunch", 24242, false) { resultCode: Int, data: Intent? ->
                    if (resultCode == Activity.RESULT_OK) {
                        // When this flag is true, `finishOnboarding` skips adding the selected
                        // topics.
                        val existingAccount = data != null && data.getBooleanExtra("logged_into_existing_account", false)
                        finishOnboarding(existingAccount)
                    }
                }
            } else {
                finishOnboarding(false)
            }
        }

        loginButton.setOnClickListener {
            sendExitEvent(true)
            // Logging in always counts as an existing account, so the selected topics are never
            // added on this path.
            AccountLoginActivity.startLogin(this@TopicPickerActivity, true, true, "firstlaunch", 24242, false) { resultCode: Int, _: Intent? ->
                if (resultCode == Activity.RESULT_OK) finishOnboarding(true)
            }
        }

        SectionCoverHelper.setTermsText(legalInfoTextView, "firstlaunch")

        // load editorial boards
        loadEditorialBoards(adapter, false)

        val eventFirstEnter = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        eventFirstEnter.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        eventFirstEnter.set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
        eventFirstEnter.submit()
    }

    /**
     * Can run again from the retry button. Hiding the button first keeps it out of view while the
     * new request is pending.
     */
    private fun loadEditorialBoards(adapter: TopicAdapter, isRetry: Boolean) {
        retryButton.visibility = View.GONE

        FlipboardManager.instance.user.recommendedBoards.applySchedulers().doOnNext { recommendedBoards ->
            val results = recommendedBoards.editorialResults
            if (results != null && results.isNotEmpty()) {
                rows.remove(loadingRow)
                rows.addAll(results.map { TopicPickerRow.TopicRow(it) })
                adapter.notifyDataSetChanged()
            } else {
                // Throwing inside `doOnNext` sends a null or empty result into the same
                // `doOnError` handler as a network failure.
                throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
            }
        }.doOnError(object : Action1<Throwable> {
            // After the first failure the placeholder is gone, so a retry shows only the header
            // until topics arrive.
            override fun call(e: Throwable?) {
                // Remove the loading row and replace it with a retry button, and notify us that something went wrong
                rows.remove(loadingRow)
                adapter.notifyDataSetChanged()
                ProgressToast.showError(this@TopicPickerActivity, getString(R.string.please_try_again_later))
                // `isRetry` changes only the text of the reported error, not the recovery
                // behaviour.
                val message = if (isRetry) {
                    "No topics to display in multi-topic picker after retry"
                } else {
                    "No topics to display in multi-topic picker"
                }
                ErrorReporter.report(IllegalStateException(message, e), null)
                retryButton.visibility = View.VISIBLE
                // The retry listener passes `isRetry = true`, so repeated failures keep
                // reinstalling this listener and reporting the retry message.
                retryButton.setOnClickListener { loadEditorialBoards(adapter, true) }
            }
        }).subscribe(ErrorSubscriber<RecommendedBoards>())
    }

    private fun updateContinueButton() {
        // Three selected topics are needed to continue. The disabled label shows the number
        // still missing.
        if (selectedTopics.size >= 3) {
            continueButton.setText(R.string.continue_button)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(colorRed)
        } else {
            // Example: with one topic selected the label is filled with 3 - 1 = 2.
            continueButton.setText(getString(R.string.first_launch_follow_n_more_topics, 3 - selectedTopics.size))
            continueButton.isEnabled = false
            continueButton.setBackgroundTintColor(colorGray)
        }
    }

    override fun getScreenName(): String {
        return "topic_picker"
    }

    private fun sendExitEvent(logIn: Boolean) {
        val eventFirstExit = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        eventFirstExit.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        // The method is `existing_user` only when the login button was used; `success` is always
        // 1, even though login may still be cancelled afterwards.
        eventFirstExit.set(UsageEvent.CommonEventData.method, if (logIn) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown)
        eventFirstExit.set(UsageEvent.CommonEventData.number_items, selectedTopics.size)
        eventFirstExit.set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
        eventFirstExit.set(UsageEvent.CommonEventData.success, 1)
        eventFirstExit.submit()
    }

    /**
     * For an existing account, all topic handling is skipped and only the first-launch finish and
     * relaunch run.
     */
    private fun finishOnboarding(existingAccount: Boolean) {
        if (!existingAccount) {
            UsageTracker.trackFirstLaunchComplete()

            // only the first five sections go to the favorites
            val sectionsToLoad = mutableListOf<Section>()
            // Only the final `addSection` call gets true as its third argument: with three topics,
            // index 2 does. With an empty set `lastIndex` is -1 and the loop does not run.
            val lastIndex = selectedTopics.size - 1
            val pinnedSections = selectedTopics.map(::Section)
            pinnedSections.forEachIndexed { index, section ->
                if (index < 5) {
                    sectionsToLoad.add(section)
                }
                FlipboardManager.instance.user.addSection(section, true, index == lastIndex, "firstlaunch", null)
            }

            TermsOfUse.setAccepted(true)

            // A user who is already signed in only has the onboarding-state preference reset to 0.
            // Otherwise an anonymous account is created and the queued favorites are added.
            if (FlipboardManager.instance.user.isLoggedIn()) {
                OnboardingPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 0)
            } else {
                AccountHelper.createAnonymousAccount("firstlaunch")
                if (sectionsToLoad.isNotEmpty()) {
                    FavoriteSections.add(sectionsToLoad, "firstlaunch").subscribe(ErrorSubscriber())
                }
            }

            val profileSection = FlipboardManager.instance.user.coverStories
            // The same `Section` objects that were just added are passed as pins when the
            // cover-stories section is refreshed.
            updateSection(profileSection, true, pins = pinnedSections)
        }

        FlipboardManager.instance.onFirstLaunchFinished()
        val intent = LaunchActivity.createIntent(this@TopicPickerActivity, "firstlaunch").apply {
            // Clearing the task removes this picker from the back stack, so Back cannot return to
            // onboarding.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, TopicPickerActivity::class.java))
        }
    }

    /**
     * Reads `rows` and `selectedTopics` from the enclosing activity, so it must be notified
     * whenever `rows` changes.
     */
    private inner class TopicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return rows.size
        }

        override fun getItemViewType(pos: Int): Int {
            return rows[pos].viewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Type 1 (topic) falls to the `else` branch. These codes must match the values passed
            // in `TopicPickerRow`.
            val viewHolder = when (viewType) {
                0 -> HeaderViewHolder(parent)
                2 -> LoadingViewHolder(parent)
                else -> TopicViewHolder(parent)
            }

            return viewHolder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is TopicViewHolder -> {
                    // The cast holds because only `TopicRow`, with view type 1, is given a
                    // `TopicViewHolder`.
                    val topic = (rows[position] as TopicPickerRow.TopicRow).topicInfo
                    holder.topic = topic
                    holder.tagView.setTopicText(topic.title)
                    // Holders are recycled, so the selected state is restored from the set on
                    // every bind rather than kept in the view.
                    holder.tagView.isSelected = selectedTopics.contains(topic)
                }
            }
        }
    }

    private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_header_row, parent, false))

    private inner class TopicViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_topic_row, parent, false)) {

        val tagView: TopicTagView
        /**
         * Stays null until the first bind, and clicks are ignored while it is null.
         */
        var topic: TopicInfo? = null

        init {
            tagView = itemView.findViewById(R.id.topic_picker_topic_row_topic_tag)

            // The view's current selected state decides whether this tap adds or removes the
            // topic, so the view and the set must stay in step. The binding code ensures this.
            val onClick = View.OnClickListener {
                topic?.let {
                    if (tagView.isSelected) {
                        tagView.isSelected = false
                        selectedTopics.remove(it)
                    } else {
                        tagView.isSelected = true
                        selectedTopics.add(it)
                    }
                    updateContinueButton()
                }
            }
            tagView.setOnClickListener(onClick)
            // The tag and the whole row share one listener, so a tap anywhere on the row toggles
            // the topic once.
            itemView.setOnClickListener(onClick)
        }
    }

    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false))

    /**
     * Each subclass fixes its adapter view type: header 0, topic 1, loading 2.
     */
    private sealed class TopicPickerRow(val viewType: Int) {
        class HeaderRow : TopicPickerRow(0)
        class TopicRow(val topicInfo: TopicInfo) : TopicPickerRow(1)
        class LoadingRow : TopicPickerRow(2)
    }
}
