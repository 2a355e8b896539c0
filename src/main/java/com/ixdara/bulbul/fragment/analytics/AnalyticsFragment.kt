/*
 * Shows an analytics web dashboard in a WebView with two selectable tabs, real-time data and
 * reports. Both tabs load the same login URL, which is built from the stored user's token, ids and
 * role. The reports tab also sets two flags that the WebViewClient reads in onPageFinished, so
 * that it navigates once to a fixed reports dashboard after the login page finishes. The click
 * listeners and the client share analyticsType and showReports, and initview must bind the views
 * before any load.
 */
package com.ixdara.bulbul.fragment.analytics

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.ixdara.bulbul.R
import com.ixdara.bulbul.activity.HomeActivity
import com.ixdara.bulbul.appData.CommonData
import com.ixdara.bulbul.fragment.BaseFragment
import com.ixdara.bulbul.models.UserData

class AnalyticsFragment : BaseFragment() {
    private var analyticsType: String = ""
    /**
     * Set by the reports tab and cleared either after one redirect or by the real-time tab; a
     * redirect needs this to be true and analyticsType to equal reports.
     */
    private var showReports: Boolean = false
    lateinit var mContext: Context
    private var pageLoaded = false
    private lateinit var webView: WebView;
    private lateinit var realTimeData: TextView
    private lateinit var reports: TextView
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_analytics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binds the lateinit views; it must run before webViewSetup and the selection calls, which
        // would otherwise throw.
        initview()
        (activity as HomeActivity?)?.updateStatusBarColor("#1D1E21")
        // Starts on the real-time tab: showReports is false, so no redirect follows the login
        // page.
        webViewSetup(generateKatoDashboardLink())

        realTimeData.isSelected = true
        reports.isSelected = false
        realTimeData.setOnClickListener {
            realTimeData.isSelected = true
            reports.isSelected = false
            showReports = false
            webViewSetup(generateKatoDashboardLink())
        }
        reports.setOnClickListener {
            realTimeData.isSelected = false
            reports.isSelected = true
            showReports = true
            analyticsType = "reports"
            webViewSetup(generateKatoDashboardLink())
        }
    }

    private fun initview() {
        webView = requireView().findViewById(R.id.analytics_webView)
        realTimeData = requireView().findViewById(R.id.tvRealtime)
        reports = requireView().findViewById(R.id.tvReports)
    }
    @SuppressLint("SetJavaScriptEnabled")
    fun webViewSetup(path: String) {
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        // Each call installs a fresh client, replacing the one set by any earlier tab click.
        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                pageLoaded = true
                // After the login page has loaded, switch to the reports dashboard once
                if (analyticsType.equals("reports") && showReports) {
                    webView.loadUrl("https://analytics.dashboard.example/dashboard/710")
                    // Cleared so that the dashboard's own onPageFinished does not trigger another
                    // load of the same page.
                    showReports = false
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
            }
        })
        webView.loadUrl(path)
    }


    private fun generateKatoDashboardLink(): String {
        val userData = CommonData.getUserData()
        // Builds an https login path with five query parameters in a fixed order; Uri.Builder
        // percent-encodes each value, and role is sent as its toString text.
        return Uri.Builder().scheme("https").authority("analytics.dashboard.example")
            .appendPath("login")
            .appendQueryParameter("access_token", userData.accessToken)
            .appendQueryParameter("external_parameters", "1")
            .appendQueryParameter("business_owner_id", userData.userDetails.businessOwnerId)
            .appendQueryParameter("user_id", userData.userId)
            .appendQueryParameter("role", userData.role.toString())
            .build().toString()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for later use; it is only set once the fragment is attached, so reading it earlier
        // throws.
        mContext = context
    }
}
