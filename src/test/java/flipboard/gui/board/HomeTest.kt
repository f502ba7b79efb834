package flipboard.gui.board

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import flipboard.activities.CommentsActivity
import flipboard.activities.FirstLaunchCategoryPickerActivity
import flipboard.activities.LaunchActivity
import flipboard.cn.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.section.item.PostItemCoverPhone
import flipboard.gui.section.item.PostItemTablet
import flipboard.testing.AppTest
import flipboard.testing.all
import flipboard.testing.find
import flipboard.testing.idle
import flipboard.testing.launch
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.touch
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The job: home on a phone shows its title strip over the pages; a tap on a page is the page's, Edit opens Edit Home, a story's overflow button its menu, a touch on a tab its page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
class HomeTest : AppTest() {
    @Test
    fun homeShowsItsTitlesAndPagesAndEditHomeListsTheFavoritesWithTheirControls() {
        val root = signedInHome().window.decorView
        val strip = find(root, SlidingTitleLayout::class.java)!!
        waitFor("the favorites") { "SCIENCE" in texts(strip) }
        val pager = find(root, HomeCarouselViewPager::class.java)!!
        assertTrue(strip.height > 0 && pager.height > root.height / 2)

        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            root.dispatchTouchEvent(MotionEvent.obtain(time, time, action, root.width / 2f, root.height / 2f, 0))
        }
        idle()
        assertNull(ShadowDialog.getLatestDialog())

        tap(root, "Edit")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        waitFor("the favorites to reorder") { "SCIENCE" in texts(sheet).map { it.toUpperCase() } }
        val row = find(sheet, FavoritesReorderItemView::class.java)!!
        assertTrue(row.removeButton.left >= 0 && row.removeButton.right <= row.reorderHandleView.left && row.height > 0)

        // On a cover story whose picture fills the card, the overflow button shows its image over the picture: a finger
        // on it opens the story's menu, not the story, and a finger on the attribution row opens the comments.
        fun onScreenCover() = all(pager, PostItemCoverPhone::class.java).firstOrNull { card ->
            IntArray(2).also { card.getLocationInWindow(it) }[0] == 0 && card.findViewById<View>(R.id.item_post_cover_image).height == card.height
        }
        waitFor("a cover story") { onScreenCover() != null }
        val attribution = onScreenCover()!!.findViewById<View>(R.id.item_post_cover_attribution_small)
        val overflow = attribution.findViewById<ImageView>(R.id.item_action_bar_overflow)
        assertTrue(overflow.width > 0 && overflow.height > 0 && overflow.drawable != null)
        // The row's resting background lets the picture show through its white text and icon.
        assertEquals(0, Color.alpha((attribution.background.current as ColorDrawable).color))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.clearNextStartedActivities()
        touch(overflow)
        assertNull(app.nextStartedActivity)
        assertTrue("Read later" in texts(app.latestPopupWindow.contentView))
        app.latestPopupWindow.dismiss()
        touch(attribution)
        assertEquals(CommentsActivity::class.java.name, app.nextStartedActivity.component!!.className)

        // The pages' refreshes leave the tab bar uncovered: the first touch on a tab opens it.
        val profileTab = ArrayList<View>().also { root.findViewsWithText(it, "Profile", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        touch(profileTab.parent as View)
        waitFor("the profile tab") { find(root, ProfileHeaderView::class.java)?.isShown == true }
    }
}

/** The job: on a tablet the first launch's cover signs a user in, and home shows their pages, whose story cards show their titles and buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw720dp-land")
class TabletFirstLaunchTest : AppTest() {
    @Test
    fun signInOnTheCoverEndsOnHome() {
        val app = RuntimeEnvironment.getApplication()
        val picker = launch(Intent(app, LaunchActivity::class.java))
        assertEquals(FirstLaunchCategoryPickerActivity::class.java, picker.javaClass)
        tap(picker.window.decorView, "Sign in")
        val login = startNext()
        tap(login.window.decorView, "Email")
        login.findViewById<EditText>(R.id.account_login_username_or_email).setText("nora")
        tap(login.window.decorView, "Next")
        waitFor("the password field") { login.findViewById<View>(R.id.account_login_password).isShown }
        login.findViewById<EditText>(R.id.account_login_password).setText("nora-pass")
        login.findViewById<View>(R.id.account_login_email_next_button).performClick()
        waitFor("the sign-in") { shadowOf(login).resultCode == Activity.RESULT_OK }
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        waitFor("the picker to close") { picker.isFinishing }

        val home = launch(shadowOf(app).nextStartedActivity)
        assertEquals(HomeCarouselActivity::class.java, home.javaClass)
        waitFor("the pages") { texts(home).containsAll(listOf("TECHNOLOGY", "SCIENCE")) }
        assertTrue(find(home.window.decorView, HomeCarouselViewPager::class.java)!!.height > 0)
        // Each story card shows its title, and its flip and overflow buttons with their images.
        waitFor("the stories") { find(home.window.decorView, PostItemTablet::class.java) != null }
        for (card in all(home.window.decorView, PostItemTablet::class.java)) {
            assertTrue(card.findViewById<View>(R.id.item_post_tablet_title).width > 0)
            for (id in listOf(R.id.item_post_tablet_flip_button, R.id.item_post_tablet_overflow_button)) {
                card.findViewById<ImageView>(id).run { assertTrue(width > 0 && height > 0 && drawable != null) }
            }
        }
    }
}
