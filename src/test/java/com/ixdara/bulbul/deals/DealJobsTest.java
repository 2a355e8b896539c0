package com.ixdara.bulbul.deals;

import static com.ixdara.bulbul.deals.DealScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DealFiltersActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.NewDealActivity;
import com.ixdara.bulbul.activity.NewEmailActivity;
import com.ixdara.bulbul.activity.PipelinesActivity;
import com.ixdara.bulbul.activity.SearchContactsActivity;
import com.ixdara.bulbul.activity.SearchUserActivity;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.ContactDetails;
import com.ixdara.bulbul.models.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CrmStubServer;

/**
 * The deal jobs, each from the app's start, signed in on the stub server.
 */
@RunWith(AppTestRunner.class)
public class DealJobsTest {

    @Test
    public void browseDealsByStage() {
        CrmStubServer server = App.server();
        HomeActivity home = App.login(OWNER, OWNER_PASSWORD);
        // 21 more of the owner's deals in "Contacted", so that stage's list comes in two pages.
        for (int i = 0; i < 21; i++) {
            server.store.add("deals", "{\"deal_id\": " + (100 + i) + ", \"business_owner_id\": 1, \"estimated_worth\": 10, \"workflow_id\": 1, \"deal_stage\": 2,"
                    + " \"deal_status\": 0, \"name\": \"Bulk deal " + i + "\", \"assign_to\": 1, \"contact_id\": 3, \"created_at\": " + i + "}");
        }
        App.waitFor(() -> App.texts(home).contains("Northwind office chairs"));
        assertTrue(App.texts(home).contains("1 deals"));
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Negotiation", tabs.getTabAt(3).getText().toString());

        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        App.waitFor(() -> App.texts(home).contains("22 deals"));
        RecyclerView list = stageList(home, 1);
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        App.waitFor(() -> list.getAdapter().getItemCount() == 22);

        server.store.set("deals", "deal_id", "100", "deal_status", "1");
        pullToRefresh(home, 1);
        App.waitFor(() -> App.texts(home).contains("21 deals"));
        assertEquals("0", server.store.last("/view_deals").get("sf"));
    }

    @Test
    public void switchPipeline() {
        CrmStubServer server = App.server();
        HomeActivity home = App.login(OWNER, OWNER_PASSWORD);
        App.waitFor(() -> App.texts(home).contains("Northwind office chairs"));
        App.click(home, R.id.tvPipeline);
        PipelinesActivity pipelines = App.next(home, PipelinesActivity.class);
        App.clickText(pipelines, "Partnerships");
        App.returnResult(home, pipelines);

        TabLayout tabs = home.findViewById(R.id.tabs);
        App.waitFor(() -> "2".equals(server.store.last("/view_deals").get("workflow_id")));
        assertEquals(3, tabs.getTabCount());
        assertEquals("Intro", tabs.getTabAt(0).getText().toString());
        assertEquals("Partnerships", ((TextView) home.findViewById(R.id.tvPipeline)).getText().toString());

        // The app remembers the pipeline on its next start.
        HomeActivity again = (HomeActivity) App.start();
        App.waitFor(() -> "2".equals(server.store.last("/view_deals").get("workflow_id")) && App.texts(again).contains("Intro"));
        assertEquals("Partnerships", ((TextView) again.findViewById(R.id.tvPipeline)).getText().toString());
    }

    @Test
    public void filterDealsThenClearAll() {
        CrmStubServer server = App.server();
        HomeActivity home = App.login(OWNER, OWNER_PASSWORD);
        App.waitFor(() -> App.texts(home).contains("Northwind office chairs"));
        DealFiltersActivity filters = openFilters(home);
        App.clickText(filters, "Users");
        App.clickText(filters, "Everyone");
        App.clickText(filters, "Country");
        App.clickText(filters, "United States");
        App.clickText(filters, "City");
        App.waitFor(() -> App.find(filters.getWindow().getDecorView(), "Chicago") != null);
        App.clickText(filters, "Chicago");
        App.clickText(filters, "Period");
        App.pickDate(2026, 11, 5);
        App.pickDate(2026, 11, 12);
        App.click(filters, R.id.btnApply);
        App.returnResult(home, filters);

        // Sam's deal in Chicago, made on 10 December, and none of the owner's own.
        App.waitFor(() -> App.texts(home).contains("Globex printers"));
        assertFalse(App.texts(home).contains("Northwind office chairs"));
        CrmStubServer.Request sent = server.store.last("/view_deals");
        assertEquals("1", sent.get("filter_everyone"));
        assertTrue(sent.get("filters"), sent.get("filters").contains("\"city\":\"[\\\"Chicago\\\"]\""));

        DealFiltersActivity again = openFilters(home);
        App.click(again, R.id.tvSave);
        App.confirm();
        App.click(again, R.id.btnApply);
        App.returnResult(home, again);
        App.waitFor(() -> App.texts(home).contains("Northwind office chairs"));
        assertFalse(App.texts(home).contains("Globex printers"));
        assertNull(server.store.last("/view_deals").get("range_filter"));
    }

    private static DealFiltersActivity openFilters(HomeActivity home) {
        App.click(home, R.id.ivFilter);
        DealFiltersActivity filters = App.next(home, DealFiltersActivity.class);
        App.waitFor(() -> App.texts(filters).contains("Followers"));
        return filters;
    }

    @Test
    public void createDeal() {
        CrmStubServer server = App.server();
        HomeActivity home = App.login(OWNER, OWNER_PASSWORD);
        App.waitFor(() -> App.texts(home).contains("Northwind office chairs"));
        App.click(home, R.id.addDeal);
        NewDealActivity form = App.next(home, NewDealActivity.class);
        LinearLayout customFields = form.findViewById(R.id.llCustomFields);
        App.waitFor(() -> customFields.getChildCount() == 2 && App.find(form.getWindow().getDecorView(), "Me") != null);

        // Neither a contact name nor an e-mail: the form says so and nothing is added.
        App.click(form, R.id.tvSave);
        assertTrue(App.texts(form).contains("Contact Name or Email is mandatory"));
        assertNull(server.store.last("/add_deal"));

        App.click(form, R.id.metContactName);
        SearchContactsActivity contacts = App.next(form, SearchContactsActivity.class);
        App.type(contacts, R.id.etSearch, "Ava");
        String ava = "Ava Johnson (ava@northwind.example)";
        App.waitFor(() -> App.find(contacts.getWindow().getDecorView(), ava) != null);
        App.clickText(contacts, ava);
        App.returnResult(form, contacts);
        App.click(form, R.id.metAssignTo);
        SearchUserActivity users = App.next(form, SearchUserActivity.class);
        App.waitFor(() -> App.find(users.getWindow().getDecorView(), "Sam Rivera") != null);
        App.type(users, R.id.etSearch, "maya");
        App.clickText(users, "Maya Owens");
        App.returnResult(form, users);
        App.type(form, R.id.metTitle, "Spare chairs");
        App.type(form, R.id.metTag, "Chairs");
        App.click(form, R.id.tvAddTag);
        App.type(form, R.id.actCity, "Chicago");
        App.waitFor(() -> server.store.last("/get_city") != null);
        choose(customFields.getChildAt(0).findViewById(R.id.metCustomField), "Referral");
        App.click(form, R.id.tvSave);
        App.returnResult(home, form);

        // The new deal heads its stage, also after the list reloads from the server.
        RecyclerView list = stageList(home, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        App.waitFor(() -> "Spare chairs".equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDealName)).getText().toString()));
        assertEquals(2, list.getAdapter().getItemCount());
        String id = server.store.field("deals", "name", "Spare chairs", "deal_id");
        assertEquals("1", server.store.field("deals", "deal_id", id, "assign_to"));
        assertEquals("1", server.store.field("deals", "deal_id", id, "contact_id"));
        assertTrue(server.store.field("deals", "deal_id", id, "organization").contains("\"city\":\"Chicago\",\"country\":\"United States\""));
        assertEquals("{\"1\":\"Referral\",\"3\":\"\"}", server.store.field("deals", "deal_id", id, "custom_fields"));
        assertEquals("Chairs", server.store.field("tags", "tag_id", server.store.field("deals", "deal_id", id, "tags").replaceAll("[\\[\\]]", ""), "tag_name"));
    }

    @Test
    public void longPressADealToEmailOrCall() {
        HomeActivity home = App.login(OWNER, OWNER_PASSWORD);
        // With Exotel on, a SIM call still goes to the phone's dialer.
        UserData user = CommonData.getUserData();
        user.getBoSettings().get(0).setExotelEnabled(1);
        CommonData.setUserData(user);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        App.waitFor(() -> App.texts(home).contains("Northwind office chairs"));
        longPressText(home.getWindow().getDecorView(), "Northwind office chairs");
        ShadowDialog.getLatestDialog().findViewById(R.id.llEmail).performClick();
        Intent email = App.started();
        assertEquals(NewEmailActivity.class.getName(), email.getComponent().getClassName());
        assertEquals("ava@northwind.example", ((ContactDetails) email.getSerializableExtra("contact_details")).getEmails().get(0).getEmail());

        longPressText(home.getWindow().getDecorView(), "Northwind office chairs");
        ShadowDialog.getLatestDialog().findViewById(R.id.llCall).performClick();
        App.clickInPopup("SIM calling");
        Intent call = App.started();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:%2B12125550141", call.getDataString());
    }
}
