package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.MeteringHelper
import flipboard.util.MeteringView

/**
 * Stands in for an article once the reader has used up the free articles of a metered service: it
 * shows the service's roadblock picture and offers to subscribe or to sign in. How it was left is
 * reported to usage.
 */
class RoadBlock(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), MeteringView {
    private var serviceId: String? = null

    override val viewType: MeteringHelper.ViewType
        get() = MeteringHelper.ViewType.roadblock

    /**
     * Shows the roadblock picture and name of the service with this id.
     */
    fun setService(serviceId: String?) {
        this.serviceId = serviceId
        val service = serviceId?.let { FlipboardManager.instance.getConfigService(it) } ?: return
        findViewById<TextView>(R.id.roadblock_title)?.text = service.name
        val background = findViewById<ImageView>(R.id.roadblock_background)
        if (background != null && !service.meteringRoadblockBackgroundUrl.isNullOrEmpty()) {
            Picasso.with(context).load(service.meteringRoadblockBackgroundUrl).into(background)
        }
    }

    fun setLogoClickListener(listener: View.OnClickListener) {
        findViewById<View>(R.id.roadblock_logo)?.setOnClickListener(listener)
    }

    fun setSubscribeClickListener(listener: View.OnClickListener) {
        findViewById<View>(R.id.roadblock_subscribe_button)?.setOnClickListener(listener)
    }

    fun setSignInClickListener(listener: View.OnClickListener) {
        findViewById<View>(R.id.roadblock_sign_in_button)?.setOnClickListener(listener)
    }

    override fun setExitPath(exitPath: MeteringHelper.ExitPath) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, viewType.name)
                .set(UsageEvent.CommonEventData.method, exitPath.name)
                .set(UsageEvent.CommonEventData.partner_id, serviceId)
                .submit()
    }
}
