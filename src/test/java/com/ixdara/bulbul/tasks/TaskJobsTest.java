package com.ixdara.bulbul.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ActivityFilterNewActivity;
import com.ixdara.bulbul.activity.CallerActivity;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.NewEmailActivity;
import com.ixdara.bulbul.activity.NewTaskActivity;
import com.ixdara.bulbul.activity.SearchDealsActivity;
import com.ixdara.bulbul.activity.SearchUserActivity;
import com.ixdara.bulbul.models.ContactDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import stubserver.CrmStubServer;

/**
 * The activity and task jobs, from the app's start against the stub server: the day calendar, the
 * task lists, completing and cancelling, creating, viewing and editing, and filtering activities.
 */
@RunWith(AppTestRunner.class)
public class TaskJobsTest {
    private TimeZone zone;

    /** A zone where it is about noon now, so that today has hours before and after now. */
    @Before
    public void midday() {
        zone = TimeZone.getDefault();
        int hours = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", hours)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void calendarShowsEachDaysScheduledAndOverdueActivities() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        add(11, "Meet Chloe at Initech", at(0, 9), "\"assign_to\": 1, \"contact_id\": 3, \"activity_label\": 3");
        add(12, "Call Ava about chair samples", at(1, 15), "\"assign_to\": 1, \"contact_id\": 1, \"activity_label\": 1");
        App.click(home, R.id.llActivities);
        App.waitFor(() -> shows(day(home, 0), "Meet Chloe at Initech"));
        assertFalse(shows(day(home, 0), "Call Ava about chair samples"));

        assertTrue(home.findViewById(R.id.tvPipeline).isShown());
        App.click(home, R.id.tvPipeline);
        pickDate(at(1, 0));
        App.waitFor(() -> shows(day(home, 1), "Call Ava about chair samples"));

        // Ticking an overdue activity completes it.
        App.click(home, R.id.tvPipeline);
        pickDate(at(0, 0));
        App.waitFor(() -> shows(day(home, 0), "Meet Chloe at Initech"));
        View overdue = day(home, 0).findViewById(R.id.rvDataOverdue);
        ((CheckBox) row(overdue, "Meet Chloe at Initech").findViewById(R.id.cbStatus)).setChecked(true);
        App.waitFor(() -> !shows(day(home, 0), "Meet Chloe at Initech"));
        assertEquals("11", server().store.last("/update_activity").get("activity_id"));
        assertEquals("1", server().store.last("/update_activity").get("activity_status"));
    }

    @Test
    public void tasksTabListsScheduledCompletedAndOverdueActivities() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        add(11, "Call Ava about chair samples", at(0, 15), "\"assign_to\": 1, \"contact_id\": 1, \"activity_label\": 1");
        add(12, "Email Ben the price list", at(0, 16), "\"assign_to\": 1, \"contact_id\": 2, \"activity_label\": 2");
        add(13, "Meet Chloe at Initech", at(0, 9), "\"assign_to\": 1, \"contact_id\": 3, \"activity_label\": 3");
        add(14, "Print the desk proposal", at(0, 8), "\"assign_to\": 1, \"activity_label\": 4, \"activity_status\": 1");
        ViewPager pages = tasks(home);
        App.waitFor(() -> shows(App.page(home, 0), "Call Ava about chair samples"));
        pages.setCurrentItem(1);
        App.waitFor(() -> shows(App.page(home, 1), "Print the desk proposal"));
        pages.setCurrentItem(2);
        App.waitFor(() -> shows(App.page(home, 2), "Meet Chloe at Initech"));
        assertFalse(shows(App.page(home, 2), "Call Ava about chair samples"));
        pages.setCurrentItem(0);
        App.waitFor(() -> shows(App.page(home, 0), "Email Ben the price list"));

        // The email icon writes to the activity's contact.
        taskRow(home, "Email Ben the price list").findViewById(R.id.ivTaskType).performClick();
        Intent email = App.started();
        assertEquals(NewEmailActivity.class.getName(), email.getComponent().getClassName());
        assertEquals("ben@globex.example", ((ContactDetails) email.getSerializableExtra("contact_details")).getEmails().get(0).getEmail());

        // Its definition names what the colours show.
        taskRow(home, "Call Ava about chair samples").findViewById(R.id.rlDefinition).performClick();
        App.waitFor(() -> ((TextView) taskRow(home, "Call Ava about chair samples").findViewById(R.id.tvStatus)).getText().toString().equals("Scheduled"));

        // A long press offers to complete it.
        taskRow(home, "Call Ava about chair samples").findViewById(R.id.rlParent).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llOption2).performClick();
        App.waitFor(() -> !shows(App.page(home, 0), "Call Ava about chair samples"));
        assertEquals("11", server().store.last("/update_activity").get("activity_id"));
    }

    @Test
    public void callIconCallsTheActivitysContact() {
        HomeActivity home = App.login("sam@acme.example", "sam123");
        add(11, "Call Ben about printers", at(0, 15), "\"assign_to\": 2, \"contact_id\": 2, \"activity_label\": 1");
        tasks(home);
        App.waitFor(() -> shows(App.page(home, 0), "Call Ben about printers"));
        taskRow(home, "Call Ben about printers").findViewById(R.id.ivTaskType).performClick();
        Intent call = App.started();
        assertEquals(CallerActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+13125550142", call.getStringExtra("phone"));
    }

    @Test
    public void anActivityIsMarkedCompleteOnItsScreen() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        add(11, "Call Ava about chair samples", at(0, 15), "\"assign_to\": 1, \"contact_id\": 1, \"activity_label\": 1");
        NewTaskActivity screen = openTask(home, "Call Ava about chair samples");
        App.click(screen, R.id.tvMarkComplete);
        App.waitFor(screen::isFinishing);
        App.returnResult(home, screen);
        App.waitFor(() -> !shows(App.page(home, 0), "Call Ava about chair samples"));
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        App.waitFor(() -> shows(App.page(home, 1), "Call Ava about chair samples"));
    }

    @Test
    public void anActivityIsCancelledFromItsContact() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        add(11, "Ring Ava about the stools", at(0, 15), "\"assign_to\": 1, \"contact_id\": 1, \"activity_label\": 1");
        RuntimeEnvironment.setQualifiers("+h1200dp");
        ContactDetailsActivity profile = App.openContact(home, "Ava Johnson");
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(3).select();
        App.waitFor(() -> shows(App.page(profile, 3), "Ring Ava about the stools"));
        row(App.page(profile, 3).findViewById(R.id.rvData), "Ring Ava about the stools").findViewById(R.id.ivOverflow).performClick();
        App.clickInPopup("Cancel");
        App.waitFor(() -> !shows(App.page(profile, 3), "Ring Ava about the stools"));
        assertEquals("2", server().store.field("activities", "activity_id", "11", "activity_status"));
    }

    @Test
    public void anActivityIsViewedAndEdited() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        add(11, "Call Ava about chair samples", at(0, 15), "\"assign_to\": 1, \"contact_id\": 1, \"deal_id\": 1, \"activity_label\": 1");
        NewTaskActivity screen = openTask(home, "Call Ava about chair samples");
        assertTrue(App.texts(screen).containsAll(Arrays.asList("Call Ava about chair samples", "Northwind office chairs", "Me", "03:00 PM")));
        App.type(screen, R.id.metTitle, "Call Ava about the chair order");
        App.click(screen, R.id.tvSave);
        App.waitFor(screen::isFinishing);
        assertEquals("Call Ava about the chair order", server().store.last("/update_activity").get("activity_title"));
        App.returnResult(home, screen);
        App.waitFor(() -> shows(App.page(home, 0), "Call Ava about the chair order"));
    }

    @Test
    public void anActivityIsCreatedWithItsTypeTimeAssigneeDealAddressAndReminder() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        App.click(home, R.id.addTask);
        NewTaskActivity screen = App.next(home, NewTaskActivity.class);
        App.click(screen, R.id.tvTaskType);
        App.clickInPopup("Meeting");
        App.type(screen, R.id.metTitle, "Walk Ava through the desk samples");

        App.click(screen, R.id.metDate);
        pickDate(at(0, 0));
        setTime(screen, 16, 30);

        App.click(screen, R.id.metAssignTo);
        Activity users = App.next(screen, SearchUserActivity.class);
        App.waitFor(() -> App.texts(users).contains("Sam Rivera"));
        row(users.findViewById(R.id.rvSearchResults), "Sam Rivera").performClick();
        App.returnResult(screen, users);

        App.click(screen, R.id.metDeal);
        Activity deals = App.next(screen, SearchDealsActivity.class);
        App.type(deals, R.id.etSearch, "Northwind desks");
        App.waitFor(() -> App.texts(deals).contains("Northwind desks - Deal"));
        row(deals.findViewById(R.id.rvSearchResults), "Northwind desks - Deal").performClick();
        App.returnResult(screen, deals);

        App.click(screen, R.id.metAddress);
        Activity places = App.next(screen);
        App.find(places.getWindow().getDecorView(), EditText.class).setText("350 Fifth Avenue");
        App.find(places.getWindow().getDecorView(), Button.class).performClick();
        App.returnResult(screen, places);

        ((CheckBox) screen.findViewById(R.id.cbNotification)).setChecked(true);
        App.type(screen, R.id.etNotificationTime, "30");
        App.click(screen, R.id.etTimeFormat);
        App.clickInPopup("Minutes");
        assertTrue(App.texts(screen).containsAll(Arrays.asList("Meeting", "Sam Rivera", "Northwind desks", "350 Fifth Avenue", "04:30 PM")));

        App.click(screen, R.id.tvSave);
        App.returnResult(home, screen);
        assertTrue(App.texts(home).contains("Added successfully"));
        CrmStubServer.Request sent = server().store.last("/create_activity");
        assertEquals(Arrays.asList("3", "2", "4", "1", "30", "1"), Arrays.asList(sent.get("activity_label"), sent.get("assign_to"),
                sent.get("deal_id"), sent.get("contact_id"), sent.get("notification_time"), sent.get("notification_type")));
        assertEquals((at(0, 16) + 30 * 60 * 1000) / 60000, Long.parseLong(sent.get("date")) / 60000);

        App.click(home, R.id.llActivities);
        App.waitFor(() -> shows(day(home, 0), "Walk Ava through the desk samples"));
    }

    @Test
    public void anActivityWithoutATimeIsRefused() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        App.click(home, R.id.llActivities);
        App.click(home, R.id.tvPipeline);
        pickDate(at(400, 0));
        App.waitFor(() -> shows(day(home, 400), "Nothing planned"));
        day(home, 400).findViewById(R.id.ivAdd).performClick();
        NewTaskActivity screen = App.next(home, NewTaskActivity.class);
        App.click(screen, R.id.tvSave);
        assertTrue(App.texts(screen).contains("This field is required"));
        assertTrue(screen.findViewById(R.id.tvTimeError).isShown());
        assertFalse(screen.isFinishing());
        assertNull(server().store.last("/create_activity"));
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void activitiesAreFilteredByTimeUsersAndTeams() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        add(11, "Maya signs the desk order", at(1, 10), "\"assign_to\": 1, \"activity_label\": 4");
        add(12, "Sam demos the printers", at(1, 11), "\"assign_to\": 2, \"activity_label\": 3");
        add(13, "Lee fixes the scanner", at(1, 12), "\"assign_to\": 3, \"activity_label\": 4");
        tasks(home);
        App.waitFor(() -> shows(App.page(home, 0), "Today"));
        assertFalse(shows(App.page(home, 0), "Maya signs the desk order"));
        App.addUsers(server(), 10);

        Activity filters = filter(home);
        App.waitFor(() -> shows(header(filters, "Users"), "1"));
        header(filters, "Time").performClick();
        App.waitFor(() -> filters.findViewById(R.id.filter3) != null && filters.findViewById(R.id.filter3).isShown());
        App.click(filters, R.id.filter3);
        header(filters, "Users").performClick();
        App.waitFor(() -> App.texts(filters).contains("Sam Rivera"));
        assertTrue(App.texts(filters).contains("Nia Ward 9"));
        row(filters.findViewById(R.id.fragment2).findViewById(R.id.rvFilters), "Sam Rivera").performClick();
        App.waitFor(() -> shows(header(filters, "Users"), "2"));
        App.click(filters, R.id.btnApply);
        App.returnResult(home, filters);
        App.waitFor(() -> shows(App.page(home, 0), "Sam demos the printers") && shows(App.page(home, 0), "Maya signs the desk order"));
        assertTrue(shows(App.page(home, 0), "Tomorrow"));
        assertFalse(shows(App.page(home, 0), "Lee fixes the scanner"));

        // A team in place of the users.
        Activity teams = filter(home);
        App.waitFor(() -> shows(header(teams, "Users"), "2"));
        header(teams, "Teams").performClick();
        App.waitFor(() -> App.texts(teams).contains("Support"));
        row(teams.findViewById(R.id.fragment2).findViewById(R.id.rvFilters), "Support").performClick();
        App.waitFor(() -> shows(header(teams, "Teams"), "1"));
        App.click(teams, R.id.btnApply);
        App.returnResult(home, teams);
        App.waitFor(() -> shows(App.page(home, 0), "Lee fixes the scanner"));
        assertFalse(shows(App.page(home, 0), "Sam demos the printers"));
    }

    @Test
    public void theFormRefusesAPastTimeAndAReminderThatDoesNotFit() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        App.click(home, R.id.addTask);
        NewTaskActivity screen = App.next(home, NewTaskActivity.class);
        setTime(screen, 11, 0);
        App.click(screen, R.id.tvSave);
        assertTrue(App.texts(screen).contains("The time must be later than the current time"));

        // Two hours ahead of an activity due in about one.
        setTime(screen, 13, 55);
        ((CheckBox) screen.findViewById(R.id.cbNotification)).setChecked(true);
        App.type(screen, R.id.etNotificationTime, "2");
        App.click(screen, R.id.etTimeFormat);
        App.clickInPopup("Hours");
        App.click(screen, R.id.tvSave);
        assertTrue(App.texts(screen).contains("The reminder must be before the start time"));
        assertFalse(App.texts(screen).contains("The time must be later than the current time"));
        assertTrue(screen.findViewById(R.id.tvSave).isEnabled());
        assertNull(server().store.last("/create_activity"));
    }

    @Test
    public void anEditOfAnActivityClosedMeanwhileShowsTheServersMessage() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        add(11, "Call Ava about chair samples", at(0, 15), "\"assign_to\": 1, \"contact_id\": 1, \"activity_label\": 1");
        NewTaskActivity screen = openTask(home, "Call Ava about chair samples");
        server().store.set("activities", "activity_id", "11", "activity_status", "1");
        App.type(screen, R.id.metTitle, "Call Ava about the chair order");
        App.click(screen, R.id.tvSave);
        App.waitFor(() -> App.texts(screen).contains("This activity is already closed."));
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.tvSave).isEnabled());
        assertEquals("Call Ava about chair samples", server().store.field("activities", "activity_id", "11", "activity_title"));
    }

    /** The running stub server, as the app left it. */
    static CrmStubServer server() {
        try {
            return CrmStubServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Local time: days from today, at that hour. */
    private static long at(int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Stores an activity of account 1 with its title and time, and the other fields as JSON
     * (assign_to, contact_id, deal_id, activity_label, activity_status; open when left out).
     */
    private static void add(int id, String title, long time, String fields) {
        // A seeded activity of that title is cancelled, so that its fixed date can't list it beside this one.
        if (server().store.field("activities", "activity_title", title, "activity_id") != null) {
            server().store.set("activities", "activity_title", title, "activity_status", "2");
        }
        server().store.add("activities", String.format(Locale.ROOT, "{\"activity_id\": %d, \"business_owner_id\": 1, "
                + "\"activity_title\": \"%s\", \"activity_date\": %d, \"activity_time\": %d, %s}", id, title, time, time, fields));
    }

    /** The calendar's page of that day (days from today), or null while it is not built. */
    private static View day(HomeActivity home, int days) {
        Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.fragment);
        for (Fragment page : tab.getChildFragmentManager().getFragments()) {
            Calendar calendar = (Calendar) page.getArguments().getSerializable("calendar");
            if (page.isAdded() && !page.isRemoving() && page.getView() != null && calendar.getTimeInMillis() == at(days, 0)) {
                return page.getView();
            }
        }
        return null;
    }

    /** Picks the day of that time in the date picker on screen, and confirms it. */
    private static void pickDate(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        App.pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /** Sets the activity form's time, today, through its time picker. */
    private static void setTime(NewTaskActivity screen, int hour, int minute) {
        App.click(screen, R.id.metTime);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        App.confirm();
    }

    /** Opens the Tasks tab: its Scheduled, Completed and Overdue pages. */
    private static ViewPager tasks(HomeActivity home) {
        App.click(home, R.id.llTasks);
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.viewpager);
    }

    /** Opens the Tasks tab and the activity of that title from its Scheduled page. */
    private static NewTaskActivity openTask(HomeActivity home, String title) {
        tasks(home);
        App.waitFor(() -> shows(App.page(home, 0), title));
        taskRow(home, title).findViewById(R.id.rlParent).performClick();
        return App.next(home, NewTaskActivity.class);
    }

    /** The Scheduled page's row of that activity. */
    private static View taskRow(HomeActivity home, String title) {
        return row(App.page(home, 0).findViewById(R.id.rvTasks), title);
    }

    /** Opens the activity filters from the Tasks tab. */
    private static Activity filter(HomeActivity home) {
        assertTrue(home.findViewById(R.id.ivFilter).isShown());
        App.click(home, R.id.ivFilter);
        return App.next(home, ActivityFilterNewActivity.class);
    }

    /** The filter screen's header row of that name, or null while the headers load. */
    private static View header(Activity filters, String name) {
        ViewGroup headers = filters.findViewById(R.id.fragment1).findViewById(R.id.rvFilters);
        for (int i = 0; headers != null && i < headers.getChildCount(); i++) {
            if (App.texts(headers.getChildAt(i)).contains(name)) return headers.getChildAt(i);
        }
        return null;
    }

    /** The row of a list that shows the text. */
    static View row(View list, String text) {
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (App.texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    static boolean shows(View view, String text) {
        return view != null && App.texts(view).contains(text);
    }
}
