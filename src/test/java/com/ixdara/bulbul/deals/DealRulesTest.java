package com.ixdara.bulbul.deals;

import static com.ixdara.bulbul.deals.DealScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CrmStubServer;

/**
 * The branches the deal jobs rest on: what the About page refuses (the screen's own check, the
 * server's message), and the e-mail offer of a user whose mail is not synced.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DealRulesTest {

    @Test
    public void theAboutPageRefusesAnEmptyTitleAndShowsTheServersRefusal() {
        CrmStubServer server = App.server();
        DealDetailsActivity deal = openDeal("Northwind office chairs");

        App.type(deal, R.id.metTitle, " ");
        App.click(deal, R.id.tvSave);
        assertTrue(App.texts(deal).contains("Deal Title is required"));
        assertNull(server.store.last("/update_deal_info"));

        // Another pipeline, its stage left unpicked: the server says why and the deal stays.
        App.type(deal, R.id.metTitle, "Northwind office chairs");
        choose(deal.findViewById(R.id.metPipeline), "Partnerships");
        App.click(deal, R.id.tvSave);
        App.waitFor(() -> App.texts(deal).contains("Please choose a stage of this pipeline."));
        assertEquals("1", server.store.field("deals", "deal_id", "1", "workflow_id"));
    }

    @Test
    public void emailingADealAsksAUserWithoutSyncedMailToSyncFirst() {
        HomeActivity home = App.login("sam@acme.example", "sam123");
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        App.waitFor(() -> App.texts(home).contains("Globex printers"));
        longPressText(home.getWindow().getDecorView(), "Globex printers");
        ShadowDialog.getLatestDialog().findViewById(R.id.llEmail).performClick();
        App.waitFor(() -> App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Please sync your email account in Preferences first"));
        App.confirm();
        assertEquals(PreferencesActivity.class.getName(), App.started().getComponent().getClassName());
    }
}
