package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.gui.board.HomeCarouselActivity

/**
 * The launcher. It hands over to home with the extras it was started with; home itself sends a
 * first launch on to the first-launch flow.
 */
class LaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "launcher"
        startActivity(createHomeIntent(this, navFrom).putExtras(intent))
        finish()
    }

    object LaunchIntents {
        /** Starts the app over from its launcher, for the given reason. */
        fun createLaunchIntent(context: Context, navReason: String): Intent = createIntent(context, navReason)
    }

    companion object {
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"

        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent =
                Intent(context, LaunchActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom)

        @JvmStatic
        fun createHomeIntent(context: Context, navFrom: String): Intent =
                HomeCarouselActivity.createIntent(context, navFrom, null)
    }
}
