/*
 * Shows an analytics dashboard in a WebView. onCreate reads an optional text extra, builds a login
 * URL from the stored user data and loads it. When a page finishes loading and the extra was
 * "reports", the client loads a fixed dashboard URL once, using showReports as a one-shot flag.
 */
package com.ixdara.bulbul.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.ixdara.bulbul.R
import com.ixdara.bulbul.appData.CommonData
import com.ixdara.bulbul.models.UserData

class AnalyticsActivity : BaseActivity() {

    private lateinit var webView: WebView
    private var pageLoaded = false
    private var analyticsType: String? = ""
    /**
     * True only when the launching intent carried a text extra; cleared once the reports URL has
     * been requested.
     */
    private var showReports = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kato_dashboard)

        if(intent.hasExtra(Intent.EXTRA_TEXT)) {
            analyticsType = intent.getStringExtra(Intent.EXTRA_TEXT)
            showReports = true
        }

        // Set up web view
        webView = findViewById(R.id.webView)

        webViewSetup(generateKatoDashboardLink())
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun webViewSetup(path: String) {
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true

        // Extending web client object
        webView.webViewClient = object : WebViewClient() {

            // Returning the default lets the WebView follow every link itself instead of handing
            // it to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Once a page has loaded, open the reports dashboard if it was requested
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                pageLoaded = true

                // The match is case-sensitive, so "Reports" does not open the dashboard; a null
                // extra also fails the check.
                if (analyticsType.equals("reports", ignoreCase = false) && showReports) {
                    webView.loadUrl("https://analytics.service.example/dashboard/710")
                    // Loading the dashboard fires onPageFinished again, and clearing the flag here
                    // stops that second call from loading it a second time.
                    showReports = false
                }

            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }
        }
        // Load the initial URL
        webView.loadUrl(path)
    }

    /**
     * Uri.Builder encodes each query value, so a user id such as "a b" is sent as "a%20b"; the
     * role is sent as its toString() text.
     */
    private fun generateKatoDashboardLink(): String {
        val userData: UserData = CommonData.getUserData()

        val builder = Uri.Builder()
        builder.scheme("https")
            .authority("analytics.service.example")
            .appendPath("login")
            .appendQueryParameter("access_token", userData.accessToken)
            .appendQueryParameter("external_parameters", "1")
            .appendQueryParameter("business_owner_id", userData.userDetails.businessOwnerId)
            .appendQueryParameter("user_id", userData.userId)
            .appendQueryParameter("role", userData.role.toString())

        return builder.build().toString()

    }

}
