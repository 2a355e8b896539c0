package com.ixdara.bulbul.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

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
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Collection;
import java.util.List;

import stubserver.CrmStubServer;

/**
 * The Settings tab's jobs, each from the app's start against the stub server: the profile, the
 * password, the e-mail and calendar sync preferences, the theme, rating the app and its about page.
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

    private static boolean night(Activity activity) {
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The view in the newest window that holds it, or null. */
    private static View inPopup(int id) {
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) return view;
        }
        return null;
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
        App.row(picker.findViewById(R.id.rvCountries), 0).performClick();
        App.type(edit, R.id.metName, "Maya Owens-Rao");
        App.type(edit, R.id.metPhone, "9876543210");
        App.type(edit, R.id.metCompanyName, "Acme Global");
        App.click(edit, R.id.tvSave);
        App.waitFor(edit::isFinishing);
        App.returnResult(home, edit);

        assertTrue(App.texts(home).containsAll(List.of("Profile updated", "Maya Owens-Rao")));
        assertEquals("+91", server.store.field("users", "user_id", "1", "phone_country_code"));
        assertEquals("9876543210", server.store.field("users", "user_id", "1", "phone"));
        assertEquals("Acme Global", server.store.field("accounts", "business_owner_id", "1", "company"));
        assertEquals("+91", CommonData.getUserData().getUserDetails().getPhoneCountryCode());
    }

    /** A member's profile: the company stays the owner's, and a phone of zeros is refused. */
    @Test
    public void aMemberCannotRenameTheCompanyNorSaveAnInvalidPhone() {
        CrmStubServer server = App.server();
        HomeActivity home = settings("sam@acme.example", "sam123");
        App.click(home, R.id.ivEdit);
        EditProfileActivity edit = App.next(home, EditProfileActivity.class);
        assertFalse(edit.findViewById(R.id.metCompanyName).isFocusable());
        App.type(edit, R.id.metPhone, "000000");
        App.click(edit, R.id.tvSave);
        assertTrue(App.texts(edit).contains(edit.getString(R.string.phone_field_invalid)));
        assertNull(server.store.last("/update_profile"));
        App.type(edit, R.id.metPhone, "2025550177");
        App.click(edit, R.id.tvSave);
        App.waitFor(edit::isFinishing);
        assertEquals("2025550177", server.store.field("users", "user_id", "2", "phone"));
        assertEquals("Acme Traders", server.store.field("accounts", "business_owner_id", "1", "company"));
    }

    @Test
    public void thePasswordIsChangedAndTheNewSessionKept() {
        CrmStubServer server = App.server();
        HomeActivity home = settings("sam@acme.example", "sam123");
        String oldToken = CommonData.getUserData().getAccessToken();
        App.click(home, R.id.tvChangePassword);
        ChangePasswordActivity change = App.next(home, ChangePasswordActivity.class);
        // A weak new password is refused on the phone; a wrong current one by the server.
        App.type(change, R.id.metCurrentPassword, "wrong1");
        App.type(change, R.id.metPassword, "secret12");
        App.type(change, R.id.metConfirmPassword, "secret12");
        App.click(change, R.id.tvSave);
        assertTrue(App.texts(change).contains(change.getString(R.string.password_field_invalid)));
        assertNull(server.store.last("/update_password"));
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
        assertEquals(token, CommonData.getAccessToken());
        assertEquals("Secret#2024", server.store.field("users", "user_id", "2", "password"));
    }

    @Test
    public void mailAndCalendarSyncAreTurnedOnAndOffAndGoogleIsAsked() throws Exception {
        CrmStubServer server = App.server();
        HomeActivity home = settings("owner@acme.example", "owner123");
        App.click(home, R.id.tvPreferences);
        PreferencesActivity preferences = App.next(home, PreferencesActivity.class);
        App.waitFor(() -> App.text(preferences, R.id.tvEmailDescription).equals("owner@acme.example"));
        assertTrue(checked(preferences, R.id.switchEmail));
        assertFalse(checked(preferences, R.id.switchCalendar));

        App.click(preferences, R.id.switchCalendar);
        App.waitFor(() -> "1".equals(server.store.field("users", "user_id", "1", "is_calendar_sync")));
        App.click(preferences, R.id.switchEmail);
        App.waitFor(() -> "0".equals(server.store.field("users", "user_id", "1", "is_gmail_synced")));
        App.click(preferences, R.id.switchCalendar);
        App.waitFor(() -> App.text(preferences, R.id.tvEmailDescription).equals(preferences.getString(R.string.disabled)));
        assertNull(server.store.field("users", "user_id", "1", "synced_email"));

        // Calendar alone needs Google's consent: the prompt, then the page the server names.
        App.click(preferences, R.id.switchCalendar);
        App.confirm();
        Intent page = App.started();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        new URL(page.getDataString()).openStream().close();
        shadowOf(preferences).receiveResult(page, Activity.RESULT_OK, null);
        App.waitFor(() -> App.text(preferences, R.id.tvCalendarDescription).equals("owner@acme.example"));
        assertTrue(checked(preferences, R.id.switchCalendar));
        assertFalse(checked(preferences, R.id.switchEmail));
    }

    /** Declining Google's prompt puts the switch back as the server has it. */
    @Test
    public void aDeclinedGooglePromptLeavesSyncOff() {
        HomeActivity home = settings("sam@acme.example", "sam123");
        App.click(home, R.id.tvPreferences);
        PreferencesActivity preferences = App.next(home, PreferencesActivity.class);
        App.waitFor(() -> App.text(preferences, R.id.tvEmailDescription).equals(preferences.getString(R.string.disabled)));
        App.click(preferences, R.id.switchEmail);
        assertTrue(checked(preferences, R.id.switchEmail));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.waitFor(() -> !checked(preferences, R.id.switchEmail));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theDarkThemeIsStoredAndAppliedToEveryScreen() {
        // Earlier tests leave their screens open; the change of theme is not theirs to follow.
        ReflectionHelpers.<Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
        HomeActivity home = settings("owner@acme.example", "owner123");
        Switch theme = home.findViewById(R.id.change_theme);
        assertFalse(theme.isChecked());
        theme.performClick();
        App.waitFor(home::isDestroyed);
        assertEquals(1, home.getSharedPreferences("theme", Context.MODE_PRIVATE).getInt("themevalue", -1));

        // The next start opens every screen dark, and Settings shows the choice.
        HomeActivity again = (HomeActivity) App.start();
        assertTrue(night(again));
        App.click(again, R.id.llSettings);
        assertTrue(checked(again, R.id.change_theme));
        App.click(again, R.id.ivEdit);
        assertTrue(night(App.next(again, EditProfileActivity.class)));
        ((Switch) again.findViewById(R.id.change_theme)).performClick();
        App.waitFor(again::isDestroyed);
        assertFalse(night(App.start()));
    }

    /** Unset, the theme is light whatever the system's, as Settings and the screens' tints take it. */
    @Test
    public void withNoChoiceTheAppIsLightOnADarkSystem() {
        RuntimeEnvironment.setQualifiers("+night");
        HomeActivity home = settings("owner@acme.example", "owner123");
        assertFalse(checked(home, R.id.change_theme));
        assertFalse(night(home));
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebAndAboutOpensThePolicies() {
        HomeActivity home = settings("owner@acme.example", "owner123");
        App.click(home, R.id.tvRate);
        assertEquals("market://details?id=com.ixdara.bulbul", App.started().getDataString());
        // Without a store app on the phone the page opens in the browser.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        App.click(home, R.id.tvRate);
        assertEquals("http://play.google.com/store/apps/details?id=com.ixdara.bulbul", App.started().getDataString());

        App.click(home, R.id.rlAbout);
        inPopup(R.id.tvPrivacyPolicy).performClick();
        assertEquals(home.getString(R.string.PRIVACY_POLICY), App.started().getDataString());
        inPopup(R.id.tvTermsOfService).performClick();
        assertEquals(home.getString(R.string.TERMS_CONDITTIONS), App.started().getDataString());
        home.onBackPressed();
        assertNull(inPopup(R.id.tvPrivacyPolicy));
        assertFalse(home.isFinishing());
    }
}
