/*
 * Fills a container with one text view per magazine title, and a tap on a title opens that
 * magazine's section.
 */
package flipboard.gui.comments.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.bind
import flipboard.gui.section.SectionNavigator
import flipboard.model.Magazine

/**
 * Lists the magazines the article was flipped into; tapping one opens it.
 */
class RelatedMagazinesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val magazinesContainer: LinearLayout by bind(this, R.id.commentary_related_magazines_container)

    fun bind(magazines: List<Magazine>) {
        // The holder is reused across binds, so old title views are removed before the new ones
        // are added.
        magazinesContainer.removeAllViews()
        for (magazine in magazines) {
            val titleView = FLTextView(itemView.context)
            titleView.text = magazine.title
            val remoteId = magazine.remoteid
            // A magazine without a remote id is still listed but does nothing when tapped.
            if (remoteId != null) {
                titleView.setOnClickListener { SectionNavigator.fromSectionId(remoteId).launch(itemView.context, "social_card") }
            }
            magazinesContainer.addView(titleView)
        }
    }
}
