package com.ixdara.bulbul.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.ContactFilterActivity;
import com.ixdara.bulbul.activity.ContactsActivity;
import com.ixdara.bulbul.activity.DialerFragmentActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.MessageDetailsActivity;
import com.ixdara.bulbul.activity.NewContactActivity;
import com.ixdara.bulbul.activity.SearchActivity;
import com.ixdara.bulbul.service.ListSearchService;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.CrmStubServer;

/**
 * The contact jobs, each driven from the app's start against the stub server.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactJobsTest {

    @Test
    public void browseContactsAtoZInPagesOf50() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        CrmStubServer server = CrmStubServer.start();
        for (int i = 1; i <= 52; i++) {
            server.store.add("contacts", "{\"contact_id\": " + (100 + i) + ", \"business_owner_id\": 1, \"user_id\": 1,"
                    + " \"name\": \"Mia " + (100 + i) + "\", \"email\": [], \"phone\": []}");
        }
        App.click(home, R.id.llContacts);
        RecyclerView list = fragmentView(home, R.id.recycler);
        App.waitFor(() -> list.getAdapter().getItemCount() == 50);
        FastScrollRecyclerView.SectionedAdapter sections = (FastScrollRecyclerView.SectionedAdapter) list.getAdapter();
        assertEquals("A", sections.getSectionName(0));
        assertEquals("M", sections.getSectionName(49));

        list.scrollBy(0, 100000);
        App.waitFor(() -> list.getAdapter().getItemCount() > 50);
        assertEquals("50", server.store.last("/get_alphabetical_contacts").get("sf"));
        App.screenshot(home, "contacts-browse");
    }

    @Test
    public void filterContactsByUsersWithTheLocalSearch() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        CrmStubServer server = CrmStubServer.start();
        App.addUsers(server, 10);
        App.click(home, R.id.llContacts);
        App.click(home, R.id.ivFilter);
        ContactFilterActivity filter = App.next(home, ContactFilterActivity.class);
        RecyclerView[] options = new RecyclerView[1];
        App.waitFor(() -> (options[0] = fragmentView(filter, R.id.fragment2, R.id.rvFilters)).getAdapter() != null
                && options[0].getAdapter().getItemCount() == 14);
        assertEquals(List.of("Users", "Teams"), texts(fragmentView(filter, R.id.fragment1, R.id.rvFilters), R.id.tvFilterName));

        // Typing asks ListSearchService to filter the list; its broadcast brings the matches back.
        ((TextView) fragmentView(filter, R.id.fragment2, R.id.etSearch)).setText("sam");
        runStartedService(ListSearchService.class);
        App.waitFor(() -> options[0].getAdapter().getItemCount() == 1);
        assertEquals(List.of("Sam Rivera"), texts(options[0], R.id.tvName));
        clickRow(options[0], 0);
        App.waitFor(() -> texts(fragmentView(filter, R.id.fragment1, R.id.rvFilters), R.id.tvCount).contains("1"));

        App.click(filter, R.id.btnApply);
        App.returnResult(home, filter);
        App.waitFor(() -> server.store.last("/get_alphabetical_contacts").get("filter").equals("{\"user_ids\":[\"2\"]}"));
        RecyclerView list = fragmentView(home, R.id.fragment, R.id.recycler);
        App.waitFor(() -> texts(list, R.id.tvName).contains("Ben Carter") && !texts(list, R.id.tvName).contains("Ava Johnson"));
    }

    @Test
    public void createContactWithCountryCodePlaceBirthdayTagAndCustomField() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        CrmStubServer server = CrmStubServer.start();
        App.click(home, R.id.llContacts);
        App.click(home, R.id.addContact);
        NewContactActivity form = App.next(home, NewContactActivity.class);
        LinearLayout customFields = form.findViewById(R.id.llCustomFields);
        App.waitFor(() -> customFields.getChildCount() == 2);

        App.type(form, R.id.metContactName, "Priya Shah");
        App.type(form, R.id.metEmail, "priya@shah.example");
        App.type(form, R.id.metPhone, "9876543210");
        App.click(form, R.id.llCode);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((TextView) picker.findViewById(R.id.etCountrySearch)).setText("+91");
        clickRow(picker.findViewById(R.id.rvCountries), 0);
        assertTrue(((TextView) form.findViewById(R.id.tvCountryCode)).getText().toString().endsWith(" +91"));

        App.click(form, R.id.metAddress);
        Activity places = App.next(form);
        App.find(places.getWindow().getDecorView(), EditText.class).setText("MG Road, Bengaluru");
        App.find(places.getWindow().getDecorView(), Button.class).performClick();
        App.returnResult(form, places);

        App.click(form, R.id.metDOB);
        App.pickDate(1990, 4, 17);
        App.type(form, R.id.metTag, "VIP");
        App.click(form, R.id.tvAddTag);
        ((TextView) customFields.getChildAt(0).findViewById(R.id.metCustomField)).setText("Head buyer");

        App.click(form, R.id.tvSave);
        App.waitFor(form::isFinishing);
        CrmStubServer.Request sent = server.store.last("/add_contact");
        assertEquals("[{\"phone\":\"+919876543210\",\"primary\":1,\"phone_type\":1}]", sent.get("phone"));
        assertEquals("MG Road, Bengaluru", sent.get("contact_address"));
        assertEquals("[{\"tag_name\":\"VIP\"}]", sent.get("tags"));
        assertTrue(sent.get("field_arr").contains("\"value\":\"Head buyer\""));
        assertEquals("17 May 1990", new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Long.parseLong(sent.get("date_of_birth"))));

        App.returnResult(home, form);
        RecyclerView list = fragmentView(home, R.id.recycler);
        App.waitFor(() -> texts(list, R.id.tvName).contains("Priya Shah"));
    }

    @Test
    public void newContactFormRefusesAnInvalidEmailOrPhone() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        CrmStubServer server = CrmStubServer.start();
        App.click(home, R.id.llContacts);
        App.click(home, R.id.addContact);
        NewContactActivity form = App.next(home, NewContactActivity.class);
        App.type(form, R.id.metContactName, "Priya Shah");
        App.type(form, R.id.metPhone, "98");
        App.click(form, R.id.tvSave);
        assertTrue(App.texts(form).contains("Enter a valid Phone"));

        App.type(form, R.id.metPhone, "9876543210");
        App.type(form, R.id.metEmail, "priya@shah");
        App.click(form, R.id.tvSave);
        assertTrue(App.texts(form).contains("Enter a valid Email"));
        assertNull(server.store.last("/add_contact"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void contactProfileTabsAndARecordingPlayedThroughAudioWife() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        CrmStubServer server = CrmStubServer.start();
        ContactDetailsActivity profile = App.openContact(home, "Ava Johnson");
        assertEquals("Ava Johnson", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        App.waitFor(() -> ((TextView) page(profile, 0).findViewById(R.id.metContactPhone)).getText().toString().equals("+12125550141"));
        LinearLayout customFields = page(profile, 0).findViewById(R.id.llCustomFields);
        App.waitFor(() -> customFields.getChildCount() > 0
                && ((TextView) customFields.getChildAt(0).findViewById(R.id.metCustomField)).getText().toString().equals("Head of purchasing"));

        assertEquals(List.of("Northwind desks", "Northwind office chairs"), texts(tab(profile, 1), R.id.tvDealName));
        List<String> timeline = texts(tab(profile, 2), R.id.tvName);
        assertTrue(timeline.containsAll(List.of("Call Ava about chair samples", "Office chairs", "Missed (+12025550199)")));
        assertEquals("1", server.store.last("/get_contact_page_all_data").get("contact_id"));
        assertTrue(texts(tab(profile, 3), R.id.tvName).contains("Email the desk proposal"));
        assertTrue(texts(tab(profile, 4), R.id.tvName).contains("Prefers calls after 2 pm."));
        assertTrue(texts(tab(profile, 5), R.id.tvName).containsAll(List.of("Office chairs", "Re: Office chairs")));
        assertTrue(texts(tab(profile, 6), R.id.tvDescription).contains("Great, thanks Sam!"));

        RecyclerView calls = tab(profile, 7);
        int recorded = texts(calls, R.id.tvName).indexOf("Outbound (+12125550141)");
        String recording = "https://prod-api.crm-api.example/recordings/call-3.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(95000, 0));
        clickRow(calls, recorded, R.id.ivOverflow);
        App.clickInPopup("Play");
        Dialog player = ShadowDialog.getLatestDialog();
        player.findViewById(R.id.play).performClick();
        App.waitFor(() -> player.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
        assertEquals(95000, ((SeekBar) player.findViewById(R.id.media_seekbar)).getMax());
    }

    @Test
    public void editContactAndTheProfileReloads() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        CrmStubServer server = CrmStubServer.start();
        ContactDetailsActivity profile = App.openContact(home, "Ava Johnson");
        App.click(profile, R.id.ivEdit);
        NewContactActivity form = App.next(profile, NewContactActivity.class);
        assertEquals("2125550141", ((TextView) form.findViewById(R.id.metPhone)).getText().toString());
        App.type(form, R.id.metContactName, "Ava Reed");
        App.click(form, R.id.addEmail);
        LinearLayout emails = form.findViewById(R.id.llEmail);
        ((TextView) emails.getChildAt(1).findViewById(R.id.metEmail)).setText("ava.reed@northwind.example");
        LinearLayout fields = form.findViewById(R.id.llCustomFields);
        App.waitFor(() -> fields.getChildCount() > 0);
        ((TextView) fields.getChildAt(0).findViewById(R.id.metCustomField)).setText("Head buyer");
        App.type(form, R.id.metTag, "VIP");
        App.click(form, R.id.tvAddTag);

        App.click(form, R.id.tvSave);
        App.waitFor(form::isFinishing);
        assertTrue(server.store.last("/update_contact").get("data_to_update")
                .contains("\"name\":{\"old_name\":\"Ava Johnson\",\"new_name\":\"Ava Reed\"}"));
        assertEquals("[\"VIP\"]", server.store.field("contacts", "contact_id", "1", "tags"));
        App.returnResult(profile, form);
        App.waitFor(() -> ((TextView) profile.findViewById(R.id.tvName)).getText().toString().equals("Ava Reed"));
        App.waitFor(() -> ((TextView) page(profile, 0).findViewById(R.id.metContactEmail)).getText().toString()
                .equals("ava@northwind.example, ava.reed@northwind.example"));
        LinearLayout shown = page(profile, 0).findViewById(R.id.llCustomFields);
        App.waitFor(() -> shown.getChildCount() > 0
                && ((TextView) shown.getChildAt(0).findViewById(R.id.metCustomField)).getText().toString().equals("Head buyer"));
    }

    @Test
    public void whatsAppMessageWithATemplateIsKeptAsAnActivity() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        CrmStubServer server = CrmStubServer.start();
        ContactDetailsActivity profile = App.openContact(home, "Ava Johnson");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.addWhatsapp).getVisibility());
        App.click(profile, R.id.addWhatsapp);
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent whatsApp = App.started();
        assertEquals("https://api.whatsapp.com/send?phone=12125550141&text=Hi%2C%20thanks%20for%20your%20time%20today!",
                whatsApp.getData().toString());
        App.waitFor(() -> server.store.last("/add_whatsapp_activity") != null);
        assertEquals("Hi, thanks for your time today!", server.store.last("/add_whatsapp_activity").get("message"));
        assertTrue(texts(tab(profile, 3), R.id.tvName).contains("WhatsApp message to +12125550141"));
    }

    @Test
    public void globalSearchOfDealsAndContactsFromTwoCharacters() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        CrmStubServer server = CrmStubServer.start();
        App.click(home, R.id.ivSearch);
        SearchActivity search = App.next(home, SearchActivity.class);
        search(search, "n");
        assertNull(server.store.last("/search_global"));

        search(search, "north");
        RecyclerView deals = results(search, 0);
        App.waitFor(() -> texts(deals, R.id.tvName).equals(List.of("Northwind office chairs", "Northwind desks")));
        ((TabLayout) search.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView contacts = results(search, 1);
        App.waitFor(() -> texts(contacts, R.id.tvName).equals(List.of("Ava Johnson(+12125550141)")));
        assertEquals("1", server.store.last("/search_global").get("search_type"));
        clickRow(contacts, 0, R.id.tvName);
        ContactDetailsActivity profile = App.next(search, ContactDetailsActivity.class);
        App.waitFor(() -> ((TextView) profile.findViewById(R.id.tvDealCount)).getText().toString().endsWith(": 2"));
    }

    @Test
    public void pickAPhoneNumberFromSearchForANewSms() {
        HomeActivity home = App.login("sam@acme.example", "sam123");
        App.click(home, R.id.addMessage);
        DialerFragmentActivity dialer = App.next(home, DialerFragmentActivity.class);
        App.click(dialer, R.id.rlNewMsg);
        MessageDetailsActivity message = App.next(dialer, MessageDetailsActivity.class);
        App.click(message, R.id.ivChooseContact);
        ContactsActivity contacts = App.next(message, ContactsActivity.class);
        App.click(contacts, R.id.ivSearch);
        SearchActivity search = App.next(contacts, SearchActivity.class);
        search(search, "ava");
        RecyclerView results = results(search, 0);
        App.waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);
        clickRow(results, 0, R.id.tvName);
        App.clickInPopup("+12125550141");

        App.returnResult(contacts, search);
        App.returnResult(message, contacts);
        assertEquals("+12125550141", ((TextView) message.findViewById(R.id.etPhone)).getText().toString());
    }

    /** Types the text into the search field and presses the keyboard's search key. */
    private static void search(SearchActivity search, String text) {
        TextView field = search.findViewById(R.id.etSearch);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.waitFor(() -> true);
    }

    /** The results list of the search page at that position. */
    private static RecyclerView results(SearchActivity search, int page) {
        Fragment[] fragment = new Fragment[1];
        App.waitFor(() -> (fragment[0] = search.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page)) != null && fragment[0].getView() != null);
        return fragment[0].requireView().findViewById(R.id.rvSearchResults);
    }

    /** The view of the profile's page at that position. */
    private static View page(ContactDetailsActivity profile, int position) {
        return App.page(profile, position);
    }

    /** Selects the profile's tab and gives its list once it has rows. */
    private static RecyclerView tab(ContactDetailsActivity profile, int position) {
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(position).select();
        RecyclerView[] list = new RecyclerView[1];
        App.waitFor(() -> (list[0] = page(profile, position).findViewById(R.id.rvData)).getAdapter() != null
                && list[0].getAdapter().getItemCount() > 0);
        return list[0];
    }

    /** Clicks the view of the row at that position once the list has laid the row out. */
    private static void clickRow(RecyclerView list, int position, int id) {
        View row = App.row(list, position);
        (id == View.NO_ID ? row : row.findViewById(id)).performClick();
        App.waitFor(() -> true);
    }

    private static void clickRow(RecyclerView list, int position) {
        clickRow(list, position, View.NO_ID);
    }

    /** Runs the IntentService the app started last, as the system would. */
    private static void runStartedService(Class<? extends IntentService> type) {
        Intent[] started = new Intent[1];
        App.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        Robolectric.buildIntentService(type, started[0]).create().handleIntent();
    }

    /** The texts of the given view in the rows of a list that have it, each bound as the list binds it. */
    @SuppressWarnings("unchecked")
    private static List<String> texts(RecyclerView list, int id) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(row, i);
            TextView text = row.itemView.findViewById(id);
            if (text != null) texts.add(text.getText().toString().trim());
        }
        return texts;
    }

    private static <T extends View> T fragmentView(FragmentActivity activity, int id) {
        return fragmentView(activity, R.id.fragment, id);
    }

    private static <T extends View> T fragmentView(FragmentActivity activity, int container, int id) {
        return activity.getSupportFragmentManager().findFragmentById(container).requireView().findViewById(id);
    }
}
