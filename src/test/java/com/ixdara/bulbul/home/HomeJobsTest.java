package com.ixdara.bulbul.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.activity.DialerFragmentActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.MessageDetailsActivity;
import com.ixdara.bulbul.activity.NewDealActivity;
import com.ixdara.bulbul.activity.NewTaskActivity;
import com.ixdara.bulbul.activity.NotificationsActivity;
import com.ixdara.bulbul.activity.UnsubscribeActivity;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.fragment.home.DealsFragment;
import com.ixdara.bulbul.fragment.tasks.TaskFragment;
import com.ixdara.bulbul.models.contacts.ContactModel;
import com.ixdara.bulbul.service.PlivoFCMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.CrmStubServer;

/**
 * Home's own jobs, each from the app's start against the stub server: the dashboard, the guided
 * onboarding of a new signup, the notification badge and list, app links, pushes, and leaving
 * with a double back.
 */
@RunWith(AppTestRunner.class)
public class HomeJobsTest {

    private static int drawable(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dashboardShowsTheFirstDealsAndActivitiesAndOpensThem() {
        CrmStubServer server = App.server();
        RuntimeEnvironment.setQualifiers("+h1200dp");
        HomeActivity home = App.login("owner@acme.example", "owner123");
        // The owner's open activities lie ahead, whenever the test runs.
        for (String id : new String[]{"1", "2"}) {
            server.store.set("activities", "activity_id", id, "activity_date", "" + (System.currentTimeMillis() + 86400000L * Integer.parseInt(id)));
        }
        App.click(home, R.id.llDashboard);
        App.waitFor(() -> App.texts(home).contains("Deals(3)"));
        View first = App.row(home.findViewById(R.id.rvDeals), 0);
        List<String> texts = App.texts(home);
        assertTrue(texts.toString(), texts.contains("Activities(2)"));
        assertTrue(texts.containsAll(List.of("Northwind desks", "Initech service plan", "Northwind office chairs")));

        first.findViewById(R.id.parent).performClick();
        DealDetailsActivity deal = App.next(home, DealDetailsActivity.class);
        App.waitFor(() -> deal.dealDetail != null);
        assertEquals("Northwind desks", deal.dealDetail.getDealData().getName());

        App.row(home.findViewById(R.id.rvActivities), 0).findViewById(R.id.tvName).performClick();
        NewTaskActivity task = App.next(home, NewTaskActivity.class);
        assertTrue(App.texts(task).contains("Call Ava about chair samples"));

        App.click(home, R.id.tvMoreDeals);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof DealsFragment);
        App.click(home, R.id.llDashboard);
        App.waitFor(() -> home.findViewById(R.id.tvMoreActivities).isShown());
        App.click(home, R.id.tvMoreActivities);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof TaskFragment);
    }

    @Test
    public void aNewSignupIsGuidedThroughASampleDealAndActivity() {
        CrmStubServer server = App.server();
        Activity login = App.start();
        App.type(login, R.id.email, "pat@newco.example");
        App.type(login, R.id.password, "pat12345");
        App.type(login, R.id.metCompanyName, "New Co");
        App.click(login, R.id.btnLogin);
        HomeActivity home = App.next(login, HomeActivity.class);
        assertEquals("1", server.store.last("/onboarding_step").get("onboarding_step"));
        assertTrue(home.findViewById(R.id.rlOnboarding).isShown());
        App.click(home, R.id.tvNext);
        assertFalse(home.findViewById(R.id.rlOnboarding).isShown());
        assertTrue(home.findViewById(R.id.tvOnboardingAddDeal).isShown());

        App.click(home, R.id.ivNewOnbDeal);
        NewDealActivity newDeal = App.next(home, NewDealActivity.class);
        App.waitFor(() -> App.texts(newDeal).contains("Sample deal"));
        assertTrue(App.texts(newDeal).contains("Sam Sample"));
        App.click(newDeal, R.id.tvSave);
        DealDetailsActivity details = App.next(newDeal, DealDetailsActivity.class);
        NewTaskActivity task = App.next(details, NewTaskActivity.class);
        assertTrue(App.texts(task).contains("Call Sam about the sample deal"));
        App.click(task, R.id.tvSave);
        App.waitFor(task::isFinishing);
        App.returnResult(details, task);
        App.returnResult(newDeal, details);
        App.returnResult(home, newDeal);
        assertTrue(App.texts(home).contains(home.getString(R.string.good_to_go)));

        String deal = server.store.field("activities", "activity_title", "Call Sam about the sample deal", "deal_id");
        String contact = server.store.field("deals", "deal_id", deal, "contact_id");
        assertEquals("Sam Sample", server.store.field("contacts", "contact_id", contact, "name"));
        assertEquals("3", server.store.field("users", "email", "pat@newco.example", "onboarding_step"));
        App.click(home, R.id.tvSkip);
        assertFalse(CommonData.getUserData().isNewSignup());
    }

    @Test
    public void theBellIsHighlightedWhileNotificationsAreUnseen() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        App.waitFor(() -> drawable(home, R.id.ivNotification) == R.drawable.ic_notification_highlighted);
        // Read elsewhere: back on Home the bell is plain.
        CrmStubServer server = CrmStubServer.start();
        server.store.set("notifications", "notification_id", "1", "seen", "1");
        server.store.set("notifications", "notification_id", "2", "seen", "1");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        App.waitFor(() -> drawable(home, R.id.ivNotification) == R.drawable.ic_notification);
    }

    @Test
    public void notificationsAreListedMarkedReadAndOpenWhatTheyReferTo() {
        CrmStubServer server = App.server();
        HomeActivity home = App.login("owner@acme.example", "owner123");
        App.click(home, R.id.ivNotification);
        NotificationsActivity list = App.next(home, NotificationsActivity.class);
        App.waitFor(() -> App.texts(list).contains("Missed call"));
        assertEquals("50", server.store.last("/fetch_sent_notification").get("limit"));

        // Newest first: missed call, deal, contact with a deal, SMS, mention on a contact, email.
        Object[][] targets = {{DialerFragmentActivity.class, 1}, {DealDetailsActivity.class, 4},
                {DealDetailsActivity.class, 3}, {MessageDetailsActivity.class, null},
                {ContactDetailsActivity.class, "2"}, {DealDetailsActivity.class, 1}};
        for (int i = targets.length - 1; i >= 0; i--) {
            App.row(list.findViewById(R.id.rvData), i).findViewById(R.id.parent).performClick();
            Intent intent = App.started();
            assertEquals(((Class<?>) targets[i][0]).getName(), intent.getComponent().getClassName());
            if (i == 0) assertEquals(1, intent.getIntExtra(Intent.EXTRA_TEXT, 0));
            else if (targets[i][1] instanceof Integer) assertEquals(targets[i][1], intent.getIntExtra("deal_id", 0));
            if (targets[i][1] instanceof String) {
                ContactDetailsActivity contact = (ContactDetailsActivity) App.launch(intent);
                App.waitFor(() -> contact.data != null);
                assertEquals("Ben Carter", contact.data.getName());
            }
            // Once the deal's notification is read, the missed call is the last unseen one.
            if (i == 1) {
                App.waitFor(() -> "1".equals(server.store.field("notifications", "notification_id", "2", "seen")));
                assertTrue(list.findViewById(R.id.ivMarkRead).isShown());
                App.click(list, R.id.ivMarkRead);
                App.waitFor(() -> list.findViewById(R.id.ivMarkRead).getVisibility() == View.GONE);
                // Only the mark-all request reads the missed call, whose row is tapped last.
                App.waitFor(() -> "1".equals(server.store.field("notifications", "notification_id", "1", "seen")));
            }
        }
    }

    @Test
    public void notificationsComeInPagesOfFifty() {
        CrmStubServer server = App.server();
        HomeActivity home = App.login("owner@acme.example", "owner123");
        for (int i = 0; i < 50; i++) {
            server.store.add("notifications", "{\"notification_id\": " + (100 + i) + ", \"user_id\": 1, \"type\": 3, \"title\": \"Deal moved\","
                    + " \"message\": \"\", \"seen\": 1, \"deal_id\": 1, \"created_at\": \"2026-12-16T15:" + (10 + i) + ":00.000Z\"}");
        }
        App.click(home, R.id.ivNotification);
        NotificationsActivity list = App.next(home, NotificationsActivity.class);
        RecyclerView rows = list.findViewById(R.id.rvData);
        App.waitFor(() -> rows.getAdapter().getItemCount() == 50);
        // Scrolling to the end of the first page fetches the next one.
        rows.scrollBy(0, 100000);
        App.waitFor(() -> rows.getAdapter().getItemCount() == 56);
        assertEquals("50", server.store.last("/fetch_sent_notification").get("skip"));
    }

    @Test
    public void appLinksOpenTheirScreens() {
        App.login("owner@acme.example", "owner123");
        String host = "https://prod-api.crm-api.example";
        assertEquals(3, link(host + "/app/activity/3", DealDetailsActivity.class).getIntExtra("deal_id", 0));
        assertEquals("2", link(host + "/app/contact/2", ContactDetailsActivity.class).getStringExtra("contact_id"));
        assertEquals("https://acme.example/#/unsubscribe/42",
                link(host + "/unsubscribe?link=https://acme.example/#/unsubscribe/42", UnsubscribeActivity.class).getStringExtra("url"));
    }

    /** Opens a link as a phone does: the activity that the manifest offers for it, then what that starts. */
    private static Intent link(String url, Class<?> target) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(HomeActivity.class.getName(), handler.activityInfo.name);
        App.launch(view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name));
        Intent intent = App.started();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aPushPostsANotificationThatOpensItsTarget() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        App.server();
        // Signed out, pushes are dropped.
        push("3", "{\"deal_id\":\"4\",\"notification_id\":\"2\"}");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        App.login("owner@acme.example", "owner123");
        CrmStubServer server = CrmStubServer.start();
        push("3", "{\"deal_id\":\"4\",\"notification_id\":\"2\"}");
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Deal assigned", shadowOf(notification).getContentTitle().toString());
        notification.contentIntent.send();
        DealDetailsActivity deal = (DealDetailsActivity) App.launch(App.started());
        assertEquals(4, deal.dealId);
        App.waitFor(() -> "1".equals(server.store.field("notifications", "notification_id", "2", "seen")));

        manager.cancelAll();
        push("6", "{\"contact_id\":\"2\",\"notification_id\":\"3\"}");
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        Intent intent = App.started();
        assertEquals(ContactDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", ((ContactModel) intent.getSerializableExtra("contact_details")).getId());
    }

    private static void push(String flag, String pushData) {
        Map<String, String> data = new HashMap<>();
        data.put("flag", flag);
        data.put("title", "Deal assigned");
        data.put("message", "Northwind desks was assigned to you");
        data.put("pushData", pushData);
        Robolectric.setupService(PlivoFCMService.class).onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void doubleBackLeavesHome() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        home.onBackPressed();
        assertEquals(home.getString(R.string.info_press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // A second back within two seconds leaves; later it only asks again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ShadowToast.reset();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(home.getString(R.string.info_press_back_again), ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
