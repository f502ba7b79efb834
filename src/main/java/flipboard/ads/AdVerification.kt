/*
 * Turns an ad view and its vendor verification entries into an Open Measurement session and drives
 * it through one lifecycle. The companion's createSession activates the SDK, keeps the vendor
 * entries whose url parses, and builds a native session over the view; create and
 * AdVerification2.create both go through it, differing only in the video events owner. An instance
 * then goes prepare, startSession, trackImpression and endSession, with the three flags stopping
 * repeated starts, finishes and impressions.
 */
package flipboard.ads

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource
import flipboard.model.VendorVerification
import flipboard.service.FlipboardManager
import flipboard.util.Log
import java.net.MalformedURLException
import java.net.URL

/**
 * Viewability verification of a display ad through the Open Measurement SDK: the ad's vendor
 * scripts watch the ad view during a session, which records one impression.
 */
class AdVerification private constructor(private val adSession: AdSession) {

    /**
     * Null until prepare or startSession runs, and trackImpression does nothing while it is null.
     */
    private var adEvents: AdEvents? = null
    /**
     * True between adSession.start() and adSession.finish(), so repeated start or end calls reach
     * the SDK only once.
     */
    private var started = false
    /**
     * Nothing resets this, so an instance reports at most one impression, even across an end and a
     * new start.
     */
    private var impressionTracked = false

    /** Gets the session ready to start; the impression events have to exist before it starts. */
    fun prepare() {
        if (adEvents == null) {
            adEvents = AdEvents.createAdEvents(adSession)
        }
    }

    /**
     * Calls prepare before start, so the impression events exist by the time the session runs.
     */
    fun startSession() {
        if (!started) {
            prepare()
            adSession.start()
            started = true
        }
    }

    /** Records the impression, once per session. */
    fun trackImpression() {
        val events = adEvents
        if (started && events != null && !impressionTracked) {
            events.impressionOccurred()
            impressionTracked = true
        }
    }

    fun endSession() {
        if (started) {
            adSession.finish()
            started = false
        }
    }

    companion object {
        private val log = Log.getLog("ad verification")

        /** A session over the view for the vendor scripts; null when none of them can be used. */
        @JvmStatic
        fun create(view: View, context: Context, scripts: List<VendorVerification>?): AdVerification? {
            // A null session, from a failed activation or no usable scripts, becomes a null result
            // instead of an object that tracks nothing.
            val adSession = createSession(view, context, scripts, Owner.NONE) ?: return null
            return AdVerification(adSession)
        }

        internal fun createSession(view: View, context: Context, scripts: List<VendorVerification>?, videoEventsOwner: Owner): AdSession? {
            // Activation uses the application context, so the SDK does not hold on to the activity
            // passed in.
            if (!Omid.activate(context.applicationContext)) {
                return null
            }
            // A malformed url drops only that script and logs it. An entry with both vendor and
            // params gets the parameterized resource; an entry missing either one gets a resource
            // from the url alone.
            val resources = scripts.orEmpty().mapNotNull { script ->
                try {
                    val url = URL(script.url)
                    if (script.vendor != null && script.params != null) {
                        VerificationScriptResource.createVerificationScriptResourceWithParameters(script.vendor, url, script.params)
                    } else {
                        VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url)
                    }
                } catch (e: MalformedURLException) {
                    log.warning("Bad verification script url: %s", script.url)
                    null
                }
            }
            // With no scripts left, nothing would measure the view, so no session is made.
            if (resources.isEmpty()) {
                return null
            }
            val partner = Partner.createPartner("Flipboard", FlipboardManager.instance.appVersion)
            val sessionContext = AdSessionContext.createNativeAdSessionContext(partner, AdScriptStore.getScriptContent(context), resources, null)
            // Impressions are always owned natively; the video events owner is Owner.NONE from
            // create and Owner.NATIVE from AdVerification2.
            val configuration = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, videoEventsOwner, false)
            val adSession = AdSession.createAdSession(configuration, sessionContext)
            // The registered view is the one the vendor scripts measure for viewability.
            adSession.registerAdView(view)
            return adSession
        }
    }
}
