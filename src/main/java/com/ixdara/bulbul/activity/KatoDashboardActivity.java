/*
 * Opens a web dashboard in a WebView and logs in through a URL that carries the stored user's
 * session values as query parameters. onCreate builds the link from CommonData's user data and
 * then configures and loads the WebView.
 */
package com.ixdara.bulbul.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.UserData;

public class KatoDashboardActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kato_dashboard);

        webView = (WebView) findViewById(R.id.webView);
        webviewSetup(generateKatoDashboardLink());
    }

    private void webviewSetup(String url) {
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the page; overview mode together with a
        // wide viewport fits the page width to the screen.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading each navigated URL into this same view and returning true keeps link
                // taps inside this WebView instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {


            }
        });

        webView.loadUrl(url);
    }



    private String generateKatoDashboardLink() {
        // Reads the token, ids and role from the stored user data, so that data must be set before
        // this screen opens or the calls below throw.
        UserData userData = CommonData.getUserData();

        Uri.Builder builder = new Uri.Builder();
        // Uri.Builder percent-encodes each query value. role goes through String.valueOf, so a
        // non-string role is sent as its text form.
        builder.scheme("https")
                .authority("analytics.dashboard.example")
                .appendPath("login")
                .appendQueryParameter("access_token", userData.getAccessToken())
                .appendQueryParameter("external_parameters", "1")
                .appendQueryParameter("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .appendQueryParameter("user_id", userData.getUserId())
                .appendQueryParameter("role", String.valueOf(userData.getRole()));

        return builder.build().toString();
    }
}
