package flipboard.gui.comments.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.bind

/**
 * Stands for the threads that are folded away; tapping it lists them all.
 */
class ThreadOverflowViewHolder(private val listener: ThreadOverflowListener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val countTextView: TextView by bind(this, R.id.global_commentary_comment_overflow_count)

    interface ThreadOverflowListener {
        fun onThreadOverflowTapped()
    }

    init {
        itemView.setOnClickListener { listener.onThreadOverflowTapped() }
    }

    /**
     * Shows how many threads are folded away, e.g. "+3".
     */
    fun onCount(count: Int) {
        countTextView.text = "+$count"
    }
}
