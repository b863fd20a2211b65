/*
 * Builds a WebView in code, with JavaScript on, as the screen's whole content, then loads the
 * given payment address.
 */
package mh.matka.screen

import android.os.Bundle
import android.webkit.WebView

/** Shows the "payment_url" extra in a WebView. */
class PaymentWebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        // When the "payment_url" extra is absent, an empty string is loaded rather than failing on
        // null.
        webView.loadUrl(intent.getStringExtra("payment_url") ?: "")
    }
}
