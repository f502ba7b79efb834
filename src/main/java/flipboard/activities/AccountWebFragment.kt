/*
 * Shows a web page whose URL arrives in the arguments bundle, with an animated loading bar, and
 * sends some link schemes out of the web view instead of loading them. newInstance stores the URL
 * under "extra_url". onCreate reads it and sorts it into usageType, which later steps reuse:
 * onActivityCreated adds a contact button for the help page, and onCreate and onDestroy report
 * matching enter and exit usage events. onCreateView loads the same URL. Each navigation is
 * checked by handleLink first.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLWebView
import flipboard.gui.FlipboardWebChromeClient
import flipboard.service.configSetting
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.HelpshiftHelper

/**
 * Fragment used to display Flipboard web content.
 */
class AccountWebFragment : BaseActivity() {

    /**
     * The type of web page being viewed, reported with the usage events.
     */
    private var usageType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The elvis keeps url non-null so the comparisons below can run even when the argument is
        // missing.
        val url = arguments!!.getString("extra_url") ?: ""
        // Terms and privacy pages must match exactly, but the help page is matched by substring. A
        // URL that only contains the help address, such as one with extra query parameters, is
        // still classified as "forget_username_pwd".
        usageType = when {
            url == configSetting.TermsOfUseURLString -> "tos"
            url == configSetting.PrivacyPolicyURLString -> "privacy_policy"
            url.contains(configSetting.AccountHelpURLString) -> "forget_username_pwd"
            else -> null
        }

        // Only classified pages report events, so unrecognized URLs produce neither this enter
        // event nor the exit event in onDestroy.
        if (usageType != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, usageType)
                .submit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.generic_webview, container, false)

        val progress = v.findViewById<ProgressBar>(R.id.generic_webview_loading_progress)
        val webView = v.findViewById<FLWebView>(R.id.generic_webview_webview)
        webView.setWebChromeClient(ProgressWebChromeClient(progress))

        // Both overrides return true when handleLink has already sent the link elsewhere, which
        // stops the web view from loading it.
        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                val context = view.context
                return handleLink(context, uri) || super.shouldOverrideUrlLoading(view, url)
            }

            // On API 24 and later the platform calls this request-based overload instead of the
            // string one, so both must route through handleLink.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val context = view.context
                val uri = request.url
                return handleLink(context, uri) || super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Zeroes the bar so a failed load does not leave it partly filled.
                progress.progress = 0
            }
        })
        webView.loadUrl(arguments!!.getString("extra_url"))
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onCreate, so usageType is already set here.
        if ("forget_username_pwd" == usageType) {
            // If the host has no toolbar activity or no toolbar, the button is skipped silently.
            val toolbarActivity = flipboardActivity ?: return
            val toolbar = toolbarActivity.getToolbar() ?: return
            val contactUsButton = LayoutInflater.from(context)
                .inflate(R.layout.toolbar_text_button, toolbar, false) as TextView
            contactUsButton.setText(R.string.contact_us)
            contactUsButton.setOnClickListener { HelpshiftHelper.openChat(getActivity() as Activity?, "detail") }
            toolbar.addView(contactUsButton)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (usageType != null) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, usageType)
                .submit()
        }
    }

    /**
     * Animates the loading progress bar.
     */
    class ProgressWebChromeClient(private val progressBar: ProgressBar) : FlipboardWebChromeClient() {
        /**
         * One listener is shared by every progress animation. It hides the bar by resetting to 0
         * only when an animation ends with the bar at 100.
         */
        private val progressResetListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Reset the progress back to 0 once loading has completed.
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }

        override fun onProgressChanged(view: WebView, progress: Int) {
            super.onProgressChanged(view, progress)

            // Each progress report animates from the bar's current value to the new one over 100
            // ms. For example, a report of 70 while the bar shows 40 slides it to 70. A report of
            // 100 then triggers the reset listener when the animation ends.
            val progressAnimation = ObjectAnimator.ofInt(progressBar, "progress", progress)
            progressAnimation.duration = 100
            progressAnimation.interpolator = DecelerateInterpolator()
            progressAnimation.addListener(progressResetListener)
            progressAnimation.start()
        }
    }

    companion object {
        /**
         * JvmStatic lets Java callers write AccountWebFragment.newInstance without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(url: String, navFrom: String): AccountWebFragment {
            val fragment = AccountWebFragment()
            val bundle = Bundle()
            bundle.putString("extra_url", url)
            bundle.putString("extra_nav_from", navFrom)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * @return true if the link was handled by Flipboard.
         */
        fun handleLink(context: Context, uri: Uri): Boolean {
            val scheme = uri.scheme
            // Schemes listed in FLWebView.EXTERNAL_SCHEMES are opened through DisplayUtil.openUri
            // and reported as handled.
            return if (FLWebView.EXTERNAL_SCHEMES.contains(scheme)) {
                DisplayUtil.openUri(context, uri)
                true
            } else if (scheme == "mailto") {
                val mailIntent = Intent(Intent.ACTION_SENDTO)
                mailIntent.type = "text/html"
                mailIntent.data = uri
                context.startActivity(mailIntent)
                true
            } else {
                // keep going to the web view
                false
            }
        }
    }
}
