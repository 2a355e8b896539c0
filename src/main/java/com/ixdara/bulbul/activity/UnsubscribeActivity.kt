/*
 * Shows the page from the "url" extra in a WebView with the toolbar hidden. Script on the page can
 * call keepSubscribed through the bridge to close the activity.
 */
package com.ixdara.bulbul.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import com.ixdara.bulbul.R

class UnsubscribeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        toolbar.visibility = View.GONE

        // A missing extra becomes an empty string, which is still passed to loadUrl.
        val url = intent.getStringExtra("url") ?: ""
        webviewSetup(url)
    }

    fun webviewSetup(url: String) {
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        // Deferring to super lets navigation from links stay inside this WebView.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        // Only methods annotated with @JavascriptInterface are callable from page script through
        // this bridge.
        webView.addJavascriptInterface(WebAppInterface(this), "no")
        webView.loadUrl(url)
    }

    /**
     * Keeps the activity so page script can finish it.
     */
    class WebAppInterface(var activity: Activity) {
        @JavascriptInterface
        fun keepSubscribed() {
            activity.finish()
        }
    }
}
