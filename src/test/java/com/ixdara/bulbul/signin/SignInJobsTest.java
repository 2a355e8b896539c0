package com.ixdara.bulbul.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ForgotPasswordActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.LoginActivity;
import com.ixdara.bulbul.activity.SignupActivity;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.CrmStubServer;

/**
 * The sign-in jobs, each from the app's start against the stub server: log in, Google sign-in,
 * creating a workspace, password reset, logout and the forced return to Login.
 */
@RunWith(AppTestRunner.class)
public class SignInJobsTest {

    /** The paths the app called since the server's reset, in order, among the given ones. */
    private static List<String> called(CrmStubServer server, String... paths) {
        List<String> called = new ArrayList<>();
        for (CrmStubServer.Request request : server.store.requests) {
            if (Arrays.asList(paths).contains(request.path)) called.add(request.path);
        }
        return called;
    }

    /** Starts the app, confirms the email on the signup screen and returns to Login with it. */
    private static Activity signUpAs(String email) {
        App.server();
        Activity login = App.start();
        App.click(login, R.id.tvCreateAccount);
        Activity signup = App.next(login, SignupActivity.class);
        App.type(signup, R.id.metEmail, email);
        App.click(signup, R.id.btnContinue);
        App.waitFor(signup::isFinishing);
        App.returnResult(login, signup);
        return login;
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        CrmStubServer server = CrmStubServer.start();
        assertEquals(Arrays.asList("/login", "/login_via_access_token", "/get_currencies", "/get_bo_settings"),
                called(server, "/login", "/login_via_access_token", "/get_currencies", "/get_bo_settings"));
        assertEquals(server.store.last("/get_bo_settings").get("access_token"), CommonData.getUserData().getAccessToken());
        assertFalse(home.isFinishing());
    }

    @Test
    public void loginRefusesAWrongPasswordAndAnEmptyField() {
        CrmStubServer server = App.server();
        Activity login = App.start();
        App.type(login, R.id.email, "owner@acme.example");
        App.click(login, R.id.btnLogin);
        assertTrue(App.texts(login).contains(login.getString(R.string.password_field_required)));
        assertNull(server.store.last("/login"));

        App.type(login, R.id.password, "wrong");
        App.click(login, R.id.btnLogin);
        App.waitFor(() -> App.texts(login).contains("The password you entered is incorrect."));
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signInWithGoogle() throws Exception {
        App.server();
        Activity login = App.start();
        googleAccount(login, "owner@acme.example");
        App.next(login, HomeActivity.class);
        CrmStubServer server = CrmStubServer.start();
        assertEquals(Arrays.asList("/check_email_exist", "/login_with_google", "/login_via_access_token"),
                called(server, "/check_email_exist", "/login_with_google", "/login_via_access_token"));
        assertEquals("owner@acme.example", CommonData.getUserData().getUserDetails().getEmail());
    }

    /** Clicks Google sign-in, types the account into the stand-in's picker and confirms it. */
    private static void googleAccount(Activity login, String email) {
        App.click(login, R.id.btnGoogle);
        Activity picker = App.next(login, SignInActivity.class);
        // The picker is built in code: the email field, the name field, the sign-in button.
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(email);
        form.getChildAt(2).performClick();
        App.returnResult(login, picker);
    }

    @Test
    public void createAWorkspace() throws Exception {
        Activity login = signUpAs("pat@newco.example");
        assertEquals("pat@newco.example", ((TextView) login.findViewById(R.id.email)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.companyParent).getVisibility());

        App.type(login, R.id.password, "pat12345");
        App.type(login, R.id.metCompanyName, "New Co");
        App.click(login, R.id.btnLogin);
        HomeActivity home = App.next(login, HomeActivity.class);
        CrmStubServer server = CrmStubServer.start();
        assertEquals("New-Co.workspace.example", server.store.last("/register").get("domain"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.onboardingOverlay).getVisibility());
    }

    @Test
    public void aTakenCompanyNameIsRefusedAndLoginStaysUsable() {
        Activity login = signUpAs("pat@newco.example");
        App.type(login, R.id.password, "pat12345");
        App.type(login, R.id.metCompanyName, "Acme Traders");
        App.click(login, R.id.btnLogin);
        App.waitFor(() -> App.texts(login).contains("The workspace Acme-Traders.workspace.example is taken. Please choose another company name."));
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        App.type(login, R.id.email, "owner@acme.example");
        App.type(login, R.id.password, "owner123");
        App.click(login, R.id.btnLogin);
        App.next(login, HomeActivity.class);
    }

    @Test
    public void signUpWithGoogle() throws Exception {
        App.server();
        Activity login = App.start();
        // An email the server doesn't know: signup confirms it, then the company field opens and
        // Login signs up with the Google account.
        googleAccount(login, "lee@newco.example");
        Activity signup = App.next(login, SignupActivity.class);
        App.click(signup, R.id.btnContinue);
        App.waitFor(signup::isFinishing);
        App.returnResult(login, signup);
        assertEquals(View.VISIBLE, login.findViewById(R.id.companyParent).getVisibility());
        App.type(login, R.id.metCompanyName, "Lee Studio");
        App.click(login, R.id.btnLogin);
        App.next(login, HomeActivity.class);
        CrmStubServer server = CrmStubServer.start();
        CrmStubServer.Request signedUp = server.store.last("/register_with_google");
        assertEquals("Lee-Studio", signedUp.get("company_name"));
        assertEquals(signedUp.get("google_id"), server.store.field("users", "email", "lee@newco.example", "google_id"));
        assertEquals("lee@newco.example", CommonData.getUserData().getUserDetails().getEmail());
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        App.server();
        Activity login = App.start();
        App.type(login, R.id.email, "sam@acme.example");
        App.click(login, R.id.forgotPassword);
        Activity forgot = App.next(login, ForgotPasswordActivity.class);
        App.click(forgot, R.id.btnAction);
        App.waitFor(() -> App.texts(forgot).contains(forgot.getString(R.string.mail_sent)));
        assertEquals(View.GONE, forgot.findViewById(R.id.cvEmail).getVisibility());
        CrmStubServer server = CrmStubServer.start();
        assertEquals("sam@acme.example", server.store.last("/send_password_reset_link").get("email"));
    }

    @Test
    public void logOutFromSettings() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        String token = CommonData.getUserData().getAccessToken();
        App.click(home, R.id.llSettings);
        View settings = home.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        settings.findViewById(R.id.tvLogout).performClick();
        App.confirm();
        App.next(home, LoginActivity.class);
        assertNull(CommonData.getUserData());
        CrmStubServer server = CrmStubServer.start();
        assertEquals(token, server.store.last("/app_log_out").get("access_token"));
    }

    @Test
    public void anExpiredSessionReturnsToLogin() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        // The stored session's token is one the server does not know (any more).
        UserData stored = CommonData.getUserData();
        stored.setAccessToken("expired-token");
        CommonData.setUserData(stored);
        CommonData.saveDeviceToken("push-1");
        App.click(home, R.id.llContacts);
        App.next(home, LoginActivity.class);
        assertEquals(home.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        assertNull(CommonData.getUserData());
        // The phone's push token outlives the session.
        assertEquals("push-1", CommonData.getDeviceToken());
    }
}
