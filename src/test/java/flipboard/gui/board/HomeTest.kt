package flipboard.gui.board

import android.view.View
import flipboard.app.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.signedInHome
import flipboard.testing.texts
import flipboard.testing.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
class HomeTest : AppTest() {
    @Test
    fun home() {
        val home = signedInHome()
        val root = home.window.decorView
        val strip = find(root, SlidingTitleLayout::class.java)!!
        waitFor("the favorites") { texts(strip).size > 2 }
        val pager = find(root, HomeCarouselViewPager::class.java)!!
        val edit = home.findViewById<View>(R.id.home_carousel_header_edit_home)
        println("SIZES strip ${strip.width}x${strip.height} pager ${pager.width}x${pager.height} edit ${edit.width}x${edit.height}")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw720dp-land")
class TabletHomeTest : AppTest() {
    @Test
    fun home() {
        val home = signedInHome()
        val root = home.window.decorView
        val strip = find(root, SlidingTitleLayout::class.java)!!
        waitFor("the favorites") { texts(strip).size > 2 }
        val pager = find(root, HomeCarouselViewPager::class.java)!!
        println("SIZES strip ${strip.width}x${strip.height} pager ${pager.width}x${pager.height}" + texts(root))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw720dp-land")
class TabletFirstLaunchTest : AppTest() {
    @Test
    fun fl() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val picker = flipboard.testing.launch(android.content.Intent(app, flipboard.activities.LaunchActivity::class.java))
        println("SCREEN ${picker.javaClass} ${texts(picker)}")
        flipboard.testing.tap(picker.window.decorView, "Sign in")
        val login = flipboard.testing.startNext()
        val root = login.window.decorView
        flipboard.testing.tap(root, "Email")
        login.findViewById<android.widget.EditText>(flipboard.cn.R.id.account_login_username_or_email).setText("nora")
        flipboard.testing.tap(root, "Next")
        waitFor("the password field") { login.findViewById<View>(flipboard.cn.R.id.account_login_password).isShown }
        login.findViewById<android.widget.EditText>(flipboard.cn.R.id.account_login_password).setText("nora-pass")
        login.findViewById<View>(flipboard.cn.R.id.account_login_email_next_button).performClick()
        waitFor("the sign-in") { org.robolectric.Shadows.shadowOf(login).resultCode == android.app.Activity.RESULT_OK }
        org.robolectric.Shadows.shadowOf(picker).receiveResult(org.robolectric.Shadows.shadowOf(picker).nextStartedActivityForResult.intent,
                org.robolectric.Shadows.shadowOf(login).resultCode, org.robolectric.Shadows.shadowOf(login).resultIntent)
        waitFor("the picker to close") { picker.isFinishing }
        val home = flipboard.testing.launch(org.robolectric.Shadows.shadowOf(app).nextStartedActivity)
        println("SCREEN ${home.javaClass} ${texts(home)}")
    }
}
