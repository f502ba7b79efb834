/*
 * Wraps a loading-failure view: it finds the title, subtitle and action button once at
 * construction, wires the caller's click handler to the button, and holds offline and generic
 * error strings that callers place into the text views themselves.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.lazyString

internal class LoadingFailedViewHolder(val itemView: View, onActionClick: (View) -> Unit) {
    val offlineTitle by lazyString(itemView, R.string.fl_account_login_failed_offline_message)
    val offlineSubtitle by lazyString(itemView, R.string.audio_error_message_check_internet_connection)
    val errorTitle by lazyString(itemView, R.string.compose_upload_failed_title)
    val errorSubtitle by lazyString(itemView, R.string.please_try_again_later)

    val titleView: TextView = itemView.findViewById(R.id.loading_failed_title)

    val subtitleView: TextView = itemView.findViewById(R.id.loading_failed_subtitle)

    /**
     * onActionClick receives the button view on each tap.
     */
    val actionButton: View = itemView.findViewById<View>(R.id.loading_failed_action_button)
            .apply {
                setOnClickListener(onActionClick)
            }

    /**
     * GONE means the view takes no layout space.
     */
    fun hide() {
        itemView.visibility = View.GONE
    }
}
