/*
 * Wraps an inflated TextView that shows whether the user belongs to a section's group, and opens
 * the join sheet when a non-member taps it. Each time the view is attached to a window, it
 * subscribes to the section event bus. It redraws from section.meta.isMember whenever a
 * SectionSaved event arrives for the same section, which GroupJoinDialogs posts after a successful
 * join.
 */
package flipboard.gui.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.bindTo
import rx.functions.Action1
import rx.functions.Func1

class JoinButton(private val activity: FlipboardActivity, section: Section, private val navFrom: String) {
    val joinButton = LayoutInflater.from(activity).inflate(R.layout.community_group_join_button, null) as TextView


    init {
        // Draws the current membership state straight away, before any event arrives.
        updateAppearance(section.meta.isMember)
        joinButton.setOnClickListener {
            // Taps on an already-joined button are ignored; this button offers no way to leave.
            if (!section.meta.isMember) {
                GroupJoinDialogs.showJoinSheet(activity, section, navFrom)
            }
        }

        joinButton.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // Listen for changes to the section (ie. user joining the group)
                Section.sectionEventsBus.events().bindTo(joinButton).applySchedulers()
                        .filter(Func1 { event: Section.SectionEvent -> event is Section.SectionEvent.SectionSaved && event.section.isSameSection(section) })
                        .doOnNext(Action1 { _: Section.SectionEvent ->
                            updateAppearance(section.meta.isMember)
                        })
                        .subscribe(ObserverAdapter())
            }

            override fun onViewDetachedFromWindow(view: View) {
            }
        })
    }

    /**
     * One flag picks both the background drawable and the label, so the two always match.
     */
    private fun updateAppearance(isJoined: Boolean) {
        joinButton.setBackgroundResource(if (isJoined) R.drawable.community_join_button_background_joined else R.drawable.community_join_button_background_join)
        val stringRes = if (isJoined) R.string.community_group_joined_button_text else R.string.community_group_join_button_text
        joinButton.text = activity.resources.getString(stringRes)
    }
}
