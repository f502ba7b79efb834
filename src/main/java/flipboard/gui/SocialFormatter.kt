package flipboard.gui

import android.content.Context
import flipboard.app.R
import flipboard.model.ConfigService
import flipboard.toolbox.Format

/**
 * Texts for liking and sharing through a service: the sign-in prompts, the failure messages and
 * the name of the like action, using the service's own wording where its config has it.
 */
object SocialFormatter {

    @JvmStatic
    fun likeLoginMessage(context: Context, service: ConfigService): String =
            Format.format(context.getString(R.string.login_alert_generic_action_msg), service.name)

    @JvmStatic
    fun shareLoginMessage(context: Context, service: ConfigService): String =
            Format.format(context.getString(R.string.login_alert_generic_action_msg), service.name)

    /**
     * A failed unlike on a service that cannot unlike says so; anything else asks to try again.
     */
    @JvmStatic
    fun likeErrorMessage(context: Context, service: ConfigService, shouldLike: Boolean): String =
            if (!shouldLike && !service.supportsUnlike) {
                Format.format(context.getString(R.string.unlike_error_unsupported_format), service.name)
            } else {
                context.getString(R.string.generic_social_error_message_generic)
            }

    /**
     * Shares fail the same way whatever the service, so service does not change the text.
     */
    @JvmStatic
    fun shareErrorMessage(context: Context, service: ConfigService): String =
            context.getString(R.string.share_error_generic)

    /**
     * The service's name for liking, e.g. "liked this story".
     */
    @JvmStatic
    fun getLikeTitle(context: Context, service: ConfigService): String =
            service.pastTenseLikeAlertTitle() ?: context.getString(R.string.liked_this_story)
}
