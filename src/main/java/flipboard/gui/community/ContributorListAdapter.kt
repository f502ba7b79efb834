/*
 * Shows a growing list of Commentary authors in a RecyclerView, one row each, and asks the caller
 * for more when the last row is shown. Callers append pages through addContributors, which swaps
 * in a new combined list and redraws every row. onBindViewHolder fills a ContributorViewHolder
 * with name, description and avatar, and adds follow and open-section actions when the author has
 * a section link. When the final position is bound, onLastItemBound runs, so the caller can load
 * the next page and append it.
 */
package flipboard.gui.community

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.findView
import flipboard.gui.getDimension
import flipboard.gui.section.SectionCoverHelper
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.service.Section
import flipboard.toolbox.ViewUtils

internal class ContributorListAdapter(private val activity: FlipboardActivity, private val tabString: String) : RecyclerView.Adapter<ContributorListAdapter.ContributorViewHolder>() {

    var onLastItemBound: (() -> Unit)? = null

    private var contributors = listOf<Commentary>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        return ContributorViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        // Rows in the "experts" tab get brand red and every other tab gets white; the resolved
        // color is passed as loadAvatar's last argument.
        val contributorTextColor = if (tabString == "experts") R.color.brand_red else R.color.white
        val contributor = contributors[position]

        val textColor = ViewUtils.getColor(activity, contributorTextColor)
        holder.titleTextView.text = contributor.authorDisplayName
        holder.subtitleTextView.text = contributor.authorDescription
        // With no authorImage the URL stays null and loadAvatar gets null for it.
        val avatarUrl = contributor.authorImage?.getBestFitUrl(holder.avatarSize, holder.avatarSize)
        SectionCoverHelper.loadAvatar(holder.itemView.context, null, avatarUrl, holder.avatarImageView, holder.avatarSize, holder.borderThicknessPx, textColor)

        val link = contributor.findAuthorSectionLink()
        // Without an author section link, the follow button is hidden and the row click is cleared.
        if (link != null) {
            holder.followButton.visibility = View.VISIBLE
            holder.followButton.from = "group_member_list"
            // One Section built from the link is shared by the follow button and the row click.
            val section = Section(link)
            holder.followButton.setSection(section)
            holder.itemView.setOnClickListener {
                SectionNavigator.fromSection(section).launch(holder.itemView.context, "group_member_list")
            }
        } else {
            holder.followButton.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
        }

        // With 20 contributors, binding position 19 fires the callback, and it fires again each
        // time that row is rebound, for example when scrolling back to it.
        if (position == contributors.size - 1) {
            onLastItemBound?.invoke()
        }
    }

    fun addContributors(contributorList: List<Commentary>) {
        // Builds a new list instead of changing the old one, so rows already loaded keep their
        // positions.
        contributors = contributors + contributorList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return contributors.size
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
     */
    internal class ContributorViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_group_contributor_item, parent, false)) {
        val titleTextView: TextView by findView(R.id.community_group_contributor_item_title)
        val subtitleTextView: TextView by findView(R.id.community_group_contributor_item_subtitle)
        val avatarImageView: FLMediaView by findView(R.id.community_group_contributor_item_avatar)
        val followButton: FollowButton by findView(R.id.community_group_contributor_item_follow_button)
        val avatarSize: Int by getDimension(R.dimen.recommended_user_avatar_size)
        val borderThicknessPx: Int by getDimension(R.dimen.facepile_border_thickness)
    }
}
