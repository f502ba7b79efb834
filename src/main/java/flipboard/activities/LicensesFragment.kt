/*
 * Reads the raw licenses HTML in full and shows it in a WebView made in code, with no layout file.
 * The reader is closed by use even if reading fails, and the page loads with no base URL.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import flipboard.app.R

/**
 * Shows the licenses of the open source libraries the app is built with.
 */
class LicensesFragment : FlipboardFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val webView = WebView(inflater.context)
        val html = resources.openRawResource(R.raw.licenses).bufferedReader().use { it.readText() }
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        return webView
    }

    companion object {
        @JvmStatic
        fun newInstance() = LicensesFragment()
    }
}
