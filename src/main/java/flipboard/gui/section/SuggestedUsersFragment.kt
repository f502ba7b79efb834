package flipboard.gui.section

import android.os.Bundle
import android.support.v4.app.Fragment
import flipboard.service.Flap

/**
 * The list of people suggested to a user to follow.
 */
object SuggestedUsersFragment {
    @JvmStatic
    fun newInstance(uid: String?, navFrom: String?): Fragment = UserListFragment().apply {
        arguments = Bundle().apply {
            putString("uid", uid)
            putString("listType", Flap.FollowListType.SUGGESTED_FOLLOWERS.name)
            putString("extra_nav_from", navFrom)
        }
    }
}
