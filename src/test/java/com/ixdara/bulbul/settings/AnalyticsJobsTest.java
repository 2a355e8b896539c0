package com.ixdara.bulbul.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.AnalyticsActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.KatoDashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.CrmStubServer;

/**
 * The analytics web pages, from the app's start: the Analytics tab, the real-time data and
 * reports of Settings, and the Kato dashboard; each page signs in with the user's parameters.
 */
@RunWith(AppTestRunner.class)
public class AnalyticsJobsTest {

    /** The sign-in page of the dashboard host for the stub's owner (user 1, account 1, role 1). */
    private static String login(CrmStubServer server, String host) {
        return "https://" + host + "/login?access_token=" + server.store.field("users", "user_id", "1", "access_token")
                + "&external_parameters=1&business_owner_id=1&user_id=1&role=1";
    }

    private static String loaded(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The page loads, as the web engine would tell the screen's client. */
    private static void finishLoading(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, loaded(web));
    }

    @Test
    public void theAnalyticsTabShowsRealTimeDataAndReports() {
        CrmStubServer server = App.server();
        HomeActivity home = App.login("owner@acme.example", "owner123");
        App.click(home, R.id.llAnalytics);
        WebView web = home.findViewById(R.id.analytics_webView);
        assertEquals(login(server, "analytics.dashboard.example"), loaded(web));

        // Reports sign in first, then go to the reports dashboard once, when that page has loaded.
        App.click(home, R.id.tvReports);
        assertEquals(login(server, "analytics.dashboard.example"), loaded(web));
        finishLoading(web);
        assertEquals("https://analytics.dashboard.example/dashboard/710", loaded(web));
        App.click(home, R.id.tvRealtime);
        finishLoading(web);
        assertEquals(login(server, "analytics.dashboard.example"), loaded(web));
    }

    @Test
    public void settingsOpenRealTimeDataAndReports() {
        CrmStubServer server = App.server();
        HomeActivity home = App.login("owner@acme.example", "owner123");
        App.click(home, R.id.llSettings);
        App.click(home, R.id.tvDashboard);
        App.click(home, R.id.tvRealTimeData);
        WebView realTime = App.next(home, AnalyticsActivity.class).findViewById(R.id.webView);
        finishLoading(realTime);
        assertEquals(login(server, "analytics.service.example"), loaded(realTime));

        App.click(home, R.id.tvReports);
        WebView reports = App.next(home, AnalyticsActivity.class).findViewById(R.id.webView);
        assertEquals(login(server, "analytics.service.example"), loaded(reports));
        finishLoading(reports);
        assertEquals("https://analytics.service.example/dashboard/710", loaded(reports));
    }

    /** Nothing in the app opens this screen; it is opened here as a link to it would. */
    @Test
    public void theKatoDashboardSignsInAndKeepsLinksInside() {
        CrmStubServer server = App.server();
        HomeActivity home = App.login("owner@acme.example", "owner123");
        Activity kato = App.launch(new Intent(home, KatoDashboardActivity.class));
        WebView web = kato.findViewById(R.id.webView);
        assertEquals(login(server, "analytics.dashboard.example"), loaded(web));
        String link = "https://analytics.dashboard.example/dashboard/12";
        assertEquals(true, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, loaded(web));
    }
}
