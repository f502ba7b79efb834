package flipboard.gui

import android.support.v4.app.DialogFragment
import android.view.View
import flipboard.gui.dialog.AlertDialogListener
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The Follow half of a [FollowButton]: tells the button's own click listener, then follows.
 */
internal class FollowButtonClickListener(private val button: FollowButton) : View.OnClickListener {
    override fun onClick(v: View) {
        button.clickListener?.onClick(v)
        button.setFollowing(true)
    }
}

/**
 * The Following half of a [FollowButton]: tells the button's own click listener, then asks to
 * unfollow.
 */
internal class FollowingButtonClickListener(private val button: FollowButton) : View.OnClickListener {
    override fun onClick(v: View) {
        button.clickListener?.onClick(v)
        button.setFollowing(false)
    }
}

/**
 * Unfollows section once the user confirmed.
 */
internal class UnfollowListener(private val section: Section) : AlertDialogListener() {
    override fun onPositiveClick(dialog: DialogFragment) {
        FlipboardManager.instance.user.unfollowSection(section)
    }
}
