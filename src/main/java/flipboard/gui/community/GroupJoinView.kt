/*
 * Builds the form a user completes to join a group: an avatar, a full name and a bio, with the
 * text fields prefilled from the "flipboard" account. Every edit to either field, and every avatar
 * change, re-runs updateJoinButton. That method enables the join button only when both fields are
 * non-blank and an avatar URL exists. Tapping join first updates the profile and then chains the
 * group join request. On completion it copies the values into the local account, saves the user,
 * logs a usage event and calls joinSuccess; on error it only clears the button's loading state.
 */
package flipboard.gui.community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.AvatarChooser
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindTo
import rx.functions.Action1

class GroupJoinView(private val activity: FlipboardActivity, private val section: Section, navFrom: String, private val joinSuccess: () -> Unit) {
    /**
     * Inflated with a null parent, so the caller, here the bottom sheet, attaches it.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)

    private val titleView: TextView = contentView.findViewById(R.id.community_group_join_title)
    private val descriptionView: TextView = contentView.findViewById(R.id.community_group_join_description)
    private val avatarView: ImageView = contentView.findViewById(R.id.community_group_join_avatar)
    private val nameEditText: FLEditText = contentView.findViewById(R.id.community_group_join_full_name)
    private val bioEditText: FLEditText = contentView.findViewById(R.id.community_group_join_bio)
    private val joinButton: IconButton = contentView.findViewById(R.id.community_group_join_button)

    /**
     * Assigned in init; its avatarUrl is read both by updateJoinButton, where null counts as
     * incomplete, and by the join click handler.
     */
    private val avatarHelper: AvatarChooser

    /**
     * These limits are enforced only by the validators below; updateJoinButton checks for
     * blankness, not length.
     */
    private val nameMaxLength = activity.resources.getInteger(R.integer.user_full_name_max_length)
    private val bioMaxLength = activity.resources.getInteger(R.integer.user_bio_max_length)

    init {
        titleView.text = Format.format(activity.resources.getString(R.string.community_group_join_welcome_title), section.displayTitle)
        descriptionView.text = Format.format(activity.resources.getString(R.string.community_group_join_welcome_description), section.displayTitle)

        // A single watcher is shared by both fields, so any keystroke in either one re-checks the
        // button.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                updateJoinButton()
            }
        }

        /* Set up profile picture picker */
        avatarHelper = AvatarChooser(activity, avatarView) {
            // Picking an avatar can be the last missing piece, so the button state is re-checked
            // here too.
            updateJoinButton()
        }

        /* Set up name field */
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        // The prefill happens before the watcher is attached, so it does not trigger
        // updateJoinButton; the explicit call further down covers the initial state.
        nameEditText.setText(account?.name)
        nameEditText.addTextChangedListener(textWatcher)
        // Length is measured after trimming, so "  Ann  " counts as 3. An all-space entry gets the
        // required message, and anything past nameMaxLength gets the too-long message.
        nameEditText.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                val length = text.trim().length
                if (length == 0) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                    return false
                } else if (length > nameMaxLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                    return false
                }
                return true
            }
        })

        /* Set up bio text field */
        bioEditText.setText(account?.userService?.description)
        bioEditText.addTextChangedListener(textWatcher)
        // The bio follows the same rules as the name, checked against bioMaxLength.
        bioEditText.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                val length = text.trim().length
                if (length == 0) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                    return false
                } else if (length > bioMaxLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                    return false
                }
                return true
            }
        })


        // Sets the starting enabled state and colour from the prefilled values.
        updateJoinButton()


        /* When the join button is tapped, update the user's profile and join the group */
        joinButton.setOnClickListener {
            FlipboardManager.instance.let { r ->
                val user = r.user
                // Without a "flipboard" account the tap does nothing: no loading state and no
                // request.
                val account = user.getAccount("flipboard")
                if (account == null) {
                    return@setOnClickListener
                }

                // The trimmed values are both sent to the server and later stored locally.
                val fullName = nameEditText.text.trim().toString()
                val bio = bioEditText.text.trim().toString()
                val avatarUrl = avatarHelper.avatarUrl

                // Loading is hidden again only on error; on success, joinSuccess dismisses the
                // whole sheet instead.
                joinButton.showLoading(activity.resources.getString(R.string.join_group_progress_text))
                // flatMap starts the join request only after the profile update emits, so a failed
                // profile update never joins the group.
                r.updateUserProfile2(fullName, avatarUrl, bio, account.screenName)
                        .flatMap { r.flapClient.client.joinCommunityGroup(section.meta.joinTarget) }.applySchedulers().bindTo(activity)
                        .doOnCompleted {
                            // The local account changes only after both requests complete, so a
                            // failure leaves the stored profile as it was.
                            account.name = fullName
                            account.avatar = avatarUrl
                            account.userService?.description = bio
                            user.save()

                            // Record usage event
                            val usageEvent = UsageEvent.create(UsageEvent.EventAction.complete, UsageEvent.EventCategory.general)
                            usageEvent.set(UsageEvent.CommonEventData.method, "join_group")
                            usageEvent.set(UsageEvent.CommonEventData.type, "automated")
                            usageEvent.set(UsageEvent.CommonEventData.target_type, "magazine")
                            usageEvent.set(UsageEvent.CommonEventData.target_id, section.tocSection.getRemoteid())
                            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                            usageEvent.submit()

                            joinSuccess()
                        }
                        .doOnError(Action1<Throwable> {
                            // Errors only restore the button; the sheet stays open with the
                            // entered values.
                            joinButton.hideLoading()
                        })
                        .subscribe(ObserverAdapter())
            }


        }
    }

    private fun updateJoinButton() {
        // Example: name "Ann", bio "  ", avatar set gives false, so the button is disabled and
        // drawn in white_30. Filling in the bio flips it to enabled and white.
        val hasUpdatedText = !nameEditText.text.trim().isBlank() && !bioEditText.text.trim().isBlank() && avatarHelper.avatarUrl != null
        joinButton.setTextColor(activity.getColorCompat(if (hasUpdatedText) R.color.white else R.color.white_30))
        joinButton.setEnabled(hasUpdatedText)
    }
}
