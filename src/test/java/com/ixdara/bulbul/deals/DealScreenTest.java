package com.ixdara.bulbul.deals;

import static com.ixdara.bulbul.deals.DealScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.activity.EditAboutDealActivity;
import com.ixdara.bulbul.activity.NewTaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import stubserver.CrmStubServer;

/**
 * The deal screen, opened from the deals board: its About page with the inline edit, the full
 * edit form, status and hot flag, and its timeline.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class DealScreenTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editInlineMoveStageAndMarkHot() {
        CrmStubServer server = App.server();
        DealDetailsActivity deal = openDeal("Northwind office chairs",
                () -> server.store.set("tags", "tag_id", "1", "tag_name", "\"Hot lead from the spring trade show\""));
        // Country and City begin their values below the tops of their fields, where the labels are.
        for (int[] field : new int[][]{{R.id.tilCountry, R.id.actCountry}, {R.id.tilCity, R.id.actCity}}) {
            View value = deal.findViewById(field[1]);
            assertTrue(App.onScreen(value).top + value.getPaddingTop() > App.onScreen(deal.findViewById(field[0])).top);
        }
        App.type(deal, R.id.metTitle, "Northwind chairs and stools");
        choose(deal.findViewById(R.id.metSelectedStage), "Proposal made");
        App.click(deal, R.id.tvSave);
        App.waitFor(() -> "Sales pipeline - Proposal made".equals(App.text(deal, R.id.tvStage)));
        assertEquals("Northwind chairs and stools", App.text(deal, R.id.tvName));
        assertEquals("3", server.store.field("deals", "deal_id", "1", "deal_stage"));
        // The tag shows cut short, but the deal keeps the tag itself.
        assertEquals("[1]", server.store.field("deals", "deal_id", "1", "tags"));

        // The deal was hot; unticking makes it not hot, and the timeline tells so at once.
        ((CheckBox) deal.findViewById(R.id.cbHot)).performClick();
        App.waitFor(() -> "1".equals(server.store.field("deals", "deal_id", "1", "deal_score")));
        ((ViewPager) deal.findViewById(R.id.viewpager)).setCurrentItem(1);
        App.waitFor(() -> App.texts(deal).contains("Marked as not hot"));
    }

    @Test
    public void editInTheFullFormWithAStageReason() {
        CrmStubServer server = App.server();
        DealDetailsActivity deal = openDeal("Northwind office chairs");
        App.click(deal, R.id.ivEdit);
        EditAboutDealActivity form = App.next(deal, EditAboutDealActivity.class);
        choose(form.findViewById(R.id.metSelectedStage), "Negotiation");
        choose(form.findViewById(R.id.metStageReason), "Went with a competitor");
        App.type(form, R.id.metEstimatedWorth, "15000");
        App.click(form, R.id.tvSave);
        App.waitFor(form::isFinishing);
        App.returnResult(deal, form);
        App.waitFor(() -> "Sales pipeline - Negotiation".equals(App.text(deal, R.id.tvStage)));
        assertEquals("Went with a competitor", server.store.field("deals", "deal_id", "1", "deal_stage_reason"));
        assertEquals("15000.0", server.store.field("deals", "deal_id", "1", "estimated_worth"));
    }

    @Test
    public void aDealWithoutAContactShowsItsPipelineOpensItsFormAndTakesAnActivity() {
        CrmStubServer server = App.server();
        DealDetailsActivity deal = openDeal("Northwind office chairs", () -> server.store.set("deals", "deal_id", "1", "contact_id", "null"));
        App.waitFor(() -> "Sales pipeline".equals(App.text(deal, R.id.metPipeline)));
        App.click(deal, R.id.ivEdit);
        assertEquals("Northwind office chairs", App.text(App.next(deal, EditAboutDealActivity.class), R.id.metTitle));
        App.click(deal, R.id.addActivity);
        NewTaskActivity screen = App.next(deal, NewTaskActivity.class);
        App.type(screen, R.id.metTitle, "Send the chair quote");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        App.click(screen, R.id.metDate);
        App.pickDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        App.click(screen, R.id.metTime);
        App.confirm();
        App.click(screen, R.id.tvSave);
        App.waitFor(screen::isFinishing);
        assertEquals("1", server.store.last("/create_activity").get("deal_id"));
    }

    @Test
    public void markWonReopenLostAndDelete() {
        CrmStubServer server = App.server();
        DealDetailsActivity deal = openDeal("Northwind office chairs");
        setStatus(deal, "Won", 3);
        setStatus(deal, "Reopen", 0);
        assertEquals("Open", App.text(deal, R.id.metStatus));

        choose(deal.findViewById(R.id.metStatus), "Lost");
        Dialog lost = ShadowDialog.getLatestDialog();
        ((TextView) lost.findViewById(R.id.metEmail)).setText("No budget this year");
        lost.findViewById(R.id.btnSubmit).performClick();
        App.waitFor(() -> deal.dealDetail.getDealData().getDealStatus() == 2);
        assertEquals("No budget this year", server.store.field("deals", "deal_id", "1", "description"));
        assertEquals("No budget this year", App.text(deal, R.id.metLostReason));

        setStatus(deal, "Reopen", 0);
        choose(deal.findViewById(R.id.metStatus), "Delete");
        App.waitFor(deal::isFinishing);
        assertEquals("1", server.store.field("deals", "deal_id", "1", "deal_status"));
    }

    @Test
    public void readTheTimeline() {
        CrmStubServer server = App.server();
        DealDetailsActivity deal = openDeal("Northwind office chairs", () -> {
            server.store.add("notes", "{\"business_owner_id\": 1, \"deal_id\": 1, \"notes\": \"Wants grey fabric\","
                    + " \"created_by_id\": 1, \"created_at\": 1797400000000}");
            server.store.add("deal_history", "{\"deal_id\": 1, \"type_info\": \"Title changed\", \"changed_by\": \"Maya Owens\","
                    + " \"created_at\": 1797390000000}");
        });
        ((ViewPager) deal.findViewById(R.id.viewpager)).setCurrentItem(1);
        App.waitFor(() -> App.texts(deal).contains("Great, thanks Sam!"));
        // The timeline hides the add button, without opening its menu over the screen.
        assertEquals(View.GONE, deal.findViewById(R.id.fabAdd).getVisibility());
        assertEquals(View.GONE, deal.findViewById(R.id.overlay).getVisibility());
        // Each kind: the activity, the call, the file, the SMS, the e-mails, the note and the history.
        for (String entry : new String[]{"Call Ava about chair samples", "Missed (+12025550199)", "chair-order.txt",
                "Hi Ava, the chair samples ship tomorrow.", "Re: Office chairs", "Office chairs", "Wants grey fabric", "Title changed"}) {
            assertTrue(entry + " in " + App.texts(deal), App.texts(deal).contains(entry));
        }

        App.clickText(deal, "chair-specs.txt");
        Intent viewed = App.started();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertTrue(viewed.getDataString().startsWith("data:text/plain;base64,"));

        App.clickText(deal, "Great, thanks Sam!");
        View conversation = ShadowDialog.getLatestDialog().findViewById(R.id.rvData);
        App.waitFor(() -> App.texts(conversation).contains("Hi Ava, the chair samples ship tomorrow."));
        assertTrue(App.texts(conversation).contains("Great, thanks Sam!"));
    }

    /** Picks the status from the menu and waits for the deal to come back from the server with it. */
    private static void setStatus(DealDetailsActivity deal, String status, int code) {
        choose(deal.findViewById(R.id.metStatus), status);
        App.waitFor(() -> deal.dealDetail.getDealData().getDealStatus() == code);
    }
}
