/*
 * Shows an about screen with the app name and version, build number and device udid, plus links to
 * the terms of use, privacy policy and licenses. onCreate fills the views and wires the click
 * handlers; tapping the logo opens support. dispatchTouchEvent tracks a hidden gesture sequence
 * across separate touches: swipe down, then swipe right, then swipe right again opens a share
 * detail view. clickCount and the down coordinates carry state between touches.
 */
package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import flipboard.fcm.FcmRegistrar
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.toolbox.Format
import flipboard.util.HelpshiftHelper
import flipboard.util.IntentLauncher
import flipboard.util.ShareHelper

class AboutActivity:FlipboardActivity() {
    /**
     * Counts gesture starts in the hidden sequence. It keeps its value across gestures until
     * dispatchTouchEvent resets it.
     */
    private var clickCount: Int = 0
    /**
     * Records where the first finger of the current gesture went down; the release is compared
     * with it.
     */
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()

    override fun getScreenName(): String {
        return "about"
    }

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        // If the base class is already finishing, the method returns before inflating the layout.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.about_screen)
        val version = findViewById<TextView>(R.id.about_flipboard_version)
        val copyright = findViewById<TextView>(R.id.about_flipboard_copyright)
        val buildDate = findViewById<TextView>(R.id.about_build_date)
        val udidText = findViewById<TextView>(R.id.about_udid)
        val fcmText = findViewById<TextView>(R.id.about_fcm_token)
        val userId = findViewById<TextView>(R.id.about_userid)

        val headerLogo = findViewById<View>(R.id.about_flipboard_logo)
        headerLogo.setOnClickListener({ HelpshiftHelper.showSupport(this@AboutActivity) })

        val uiTitle = getString(R.string.flipboard_app_title)
        FlipboardManager.requireInstance()
        version.text = Format.format("%s %s", uiTitle, FlipboardManager.versionName)
        copyright.text = Format.format("%s", getString(R.string.about_screen_copyright))

        FlipboardManager.requireInstance()
        // Shows the build number with a ", store" suffix.
        buildDate.text = FlipboardManager.buildNumber.toString() + ", store"
        val udid = userSession.udid
        udidText.text = udid
        val fcmToken = FcmRegistrar.getFcmToken()
        fcmText.visibility = View.GONE
        val uid = userSession.getUser().uid
        userId.visibility = View.GONE

        findViewById<View>(R.id.about_terms_of_use).setOnClickListener {
            val url = ServiceConfig.get().TermsOfUseURLString
            // A null URL makes the tap do nothing.
            if (url != null) {
                IntentLauncher.openWebView(this@AboutActivity, getString(R.string.about_screen_terms_of_use), url, "about")
            }
        }

        findViewById<View>(R.id.about_privacy_policy).setOnClickListener {
            val url = ServiceConfig.get().PrivacyPolicyURLString
            if (url != null) {
                IntentLauncher.openWebView(this@AboutActivity, getString(R.string.about_screen_privacy_policy), url, "about")
            }
        }

        findViewById<View>(R.id.about_licenses).setOnClickListener {
            IntentLauncher.openLicenses(this@AboutActivity, "about")
        }
    }

    override fun dispatchTouchEvent(me:MotionEvent):Boolean {
        // Masking removes the pointer index, so ACTION_DOWN matches only the first finger of a
        // gesture.
        when (me.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                clickCount++
                downX = me.x
                downY = me.y
            }
            MotionEvent.ACTION_UP -> {
                // First step: horizontal drift under 50 px and a downward move of more than 400
                // px, e.g. down at (100,200) and up at (120,700). It returns without a reset, so
                // the count stays 1 for the next gesture.
                if (clickCount == 1 && Math.abs(me.x - downX) < 50 && me.y > downY + 400) {
                    // swipe down - pass this through
                    return super.dispatchTouchEvent(me)
                }
                // Second step: a rightward swipe of more than 100 px with vertical drift under 50
                // px. The count stays 2 and the event is consumed.
                if (clickCount == 2 && Math.abs(me.y - downY) < 50 && me.x > downX + 100) {
                    // swipe right - consume the event
                    return true
                }
                // Third step: the same rightward swipe opens the detail view, then falls through
                // to the reset below.
                if (clickCount == 3 && Math.abs(me.y - downY) < 50 && me.x > downX + 100) {
                    ShareHelper.openDetailView(this, "http://shortlinks.example/about-android", null)
                }
                // Any later gesture that does not match a step ends the sequence, and the event is
                // consumed.
                if (clickCount > 1) {
                    clickCount = 0
                    return true
                }
                // A first gesture that is not a downward swipe resets the count.
                clickCount = 0
            }
        }
        // While the count is above 1, every event of the gesture is consumed, including down and
        // move events. Child views therefore never receive the second and third gestures.
        return clickCount > 1 || super.dispatchTouchEvent(me)
    }
}
