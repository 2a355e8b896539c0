package com.ixdara.bulbul.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ChangePasswordActivity;
import com.ixdara.bulbul.activity.EditProfileActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.PreferencesActivity;
import com.ixdara.bulbul.appData.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CrmStubServer;

/**
 * The Settings tab's jobs, each from the app's start against the stub server: the profile, the
 * password, and the e-mail and calendar sync preferences.
 */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {

    private static HomeActivity settings(String email, String password) {
        HomeActivity home = App.login(email, password);
        App.click(home, R.id.llSettings);
        return home;
    }

    private static boolean checked(Activity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileIsEditedWithAnotherCountryCode() {
        CrmStubServer server = App.server();
        HomeActivity home = settings("owner@acme.example", "owner123");
        App.click(home, R.id.ivEdit);
        EditProfileActivity edit = App.next(home, EditProfileActivity.class);
        App.click(edit, R.id.llCode);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((TextView) picker.findViewById(R.id.etCountrySearch)).setText("+91");
        RecyclerView countries = picker.findViewById(R.id.rvCountries);
        countries.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        countries.layout(0, 0, 1080, 2000);
        countries.findViewHolderForAdapterPosition(0).itemView.performClick();
        App.type(edit, R.id.metName, "Maya Owens-Rao");
        App.type(edit, R.id.metPhone, "9876543210");
        App.type(edit, R.id.metCompanyName, "Acme Global");
        App.click(edit, R.id.tvSave);
        App.waitFor(edit::isFinishing);
        App.returnResult(home, edit);

        assertTrue(App.texts(home).containsAll(java.util.List.of("Profile updated", "Maya Owens-Rao")));
        assertEquals("+91", server.store.field("users", "user_id", "1", "phone_country_code"));
        assertEquals("9876543210", server.store.field("users", "user_id", "1", "phone"));
        assertEquals("Acme Global", server.store.field("accounts", "business_owner_id", "1", "company"));
        assertEquals("+91", CommonData.getUserData().getUserDetails().getPhoneCountryCode());
    }

    @Test
    public void thePasswordIsChangedAndTheNewSessionKept() {
        CrmStubServer server = App.server();
        HomeActivity home = settings("sam@acme.example", "sam123");
        String oldToken = CommonData.getUserData().getAccessToken();
        App.click(home, R.id.tvChangePassword);
        ChangePasswordActivity change = App.next(home, ChangePasswordActivity.class);
        App.type(change, R.id.metCurrentPassword, "wrong1");
        App.type(change, R.id.metPassword, "Secret#2024");
        App.type(change, R.id.metConfirmPassword, "Secret#2024");
        App.click(change, R.id.tvSave);
        App.waitFor(() -> App.texts(change).contains("Your current password is incorrect."));
        assertFalse(change.isFinishing());

        App.type(change, R.id.metCurrentPassword, "sam123");
        App.click(change, R.id.tvSave);
        App.waitFor(change::isFinishing);
        App.returnResult(home, change);
        assertTrue(App.texts(home).contains("Password changed"));
        String token = server.store.field("users", "user_id", "2", "access_token");
        assertNotEquals(oldToken, token);
        assertEquals(token, CommonData.getUserData().getAccessToken());
        assertEquals("Secret#2024", server.store.field("users", "user_id", "2", "password"));
    }

    @Test
    public void mailAndCalendarSyncAreTurnedOnAndOffAndGoogleIsAsked() throws Exception {
        CrmStubServer server = App.server();
        HomeActivity home = settings("owner@acme.example", "owner123");
        App.click(home, R.id.tvPreferences);
        PreferencesActivity preferences = App.next(home, PreferencesActivity.class);
        App.waitFor(() -> text(preferences, R.id.tvEmailDescription).equals("owner@acme.example"));
        assertTrue(checked(preferences, R.id.switchEmail));
        assertFalse(checked(preferences, R.id.switchCalendar));

        App.click(preferences, R.id.switchCalendar);
        App.waitFor(() -> "1".equals(server.store.field("users", "user_id", "1", "is_calendar_sync")));
        App.click(preferences, R.id.switchEmail);
        App.waitFor(() -> "0".equals(server.store.field("users", "user_id", "1", "is_gmail_synced")));
        App.click(preferences, R.id.switchCalendar);
        App.waitFor(() -> text(preferences, R.id.tvEmailDescription).equals(preferences.getString(R.string.disabled)));
        assertEquals(null, server.store.field("users", "user_id", "1", "synced_email"));

        // Calendar alone needs Google's consent: the prompt, then the page the server names.
        App.click(preferences, R.id.switchCalendar);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] page = new Intent[1];
        App.waitFor(() -> (page[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, page[0].getAction());
        new java.net.URL(page[0].getDataString()).openStream().close();
        shadowOf(preferences).receiveResult(page[0], Activity.RESULT_OK, null);
        App.waitFor(() -> text(preferences, R.id.tvCalendarDescription).equals("owner@acme.example"));
        assertTrue(checked(preferences, R.id.switchCalendar));
        assertFalse(checked(preferences, R.id.switchEmail));
    }
}
