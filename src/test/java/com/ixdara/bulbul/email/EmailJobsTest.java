package com.ixdara.bulbul.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.EmailDetailsActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.JourneyTemplateActivity;
import com.ixdara.bulbul.activity.NewEmailActivity;
import com.ixdara.bulbul.activity.PreferencesActivity;
import com.ixdara.bulbul.activity.UnsubscribeActivity;
import com.easyfilepicker.activity.NormalFilePickActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import stubserver.CrmStubServer;

/** The email jobs, from the app's start against the stub server. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailJobsTest {

    /** A synced mailbox opens the composer: see composer(). */
    @Test
    public void emailAsksAUserWithoutSyncedMailToSyncInPreferences() {
        HomeActivity home = App.login("sam@acme.example", "sam123");
        App.click(home, R.id.addEmail);
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(home.getString(R.string.kindly_sync_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        App.confirm();
        App.next(home, PreferencesActivity.class);
    }

    @Test
    public void writeAndSendAnEmailWithAnAttachment() throws Exception {
        CrmStubServer server = App.server();
        HomeActivity home = App.login("owner@acme.example", "owner123");
        NewEmailActivity mail = composer(home);
        assertEquals("owner@acme.example", ((EditText) mail.findViewById(R.id.etFrom)).getText().toString());
        App.click(mail, R.id.etFrom);
        App.clickInPopup("sales@acme.example");
        App.type(mail, R.id.etTo, "ava@northwind.example");
        App.type(mail, R.id.etCC, "ben@globex.example");
        App.type(mail, R.id.etBCC, "owner@acme.example");
        App.type(mail, R.id.etEmail, "Here is our quote.");

        Files.write(document("quote.pdf").toPath(), "%PDF quote".getBytes());
        attach(mail);
        assertTrue(App.texts(mail).contains("quote.pdf"));

        // No subject: the screen asks first.
        App.click(mail, R.id.rlSend);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mail.getString(R.string.warn_no_subject), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.type(mail, R.id.etSubject, "Your quote");
        App.click(mail, R.id.rlSend);
        App.waitFor(() -> server.store.last("/send_emails_google") != null);

        CrmStubServer.Request sent = server.store.last("/send_emails_google");
        JSONObject email = new JSONObject(sent.get("email_data"));
        assertEquals("Your quote", email.getString("subject"));
        assertEquals("sales@acme.example", email.getString("sending_alias_email"));
        assertEquals("ben@globex.example", email.getString("cc"));
        assertEquals("owner@acme.example", email.getString("bcc"));
        assertTrue(email.getString("text").matches("Here is our quote\\..*Maya Owens.*"));
        assertEquals("quote.pdf", sent.files.get(0).fileName);
        assertEquals("%PDF quote", new String(sent.files.get(0).bytes));
        assertEquals("1", server.store.field("emails", "id", "m3", "contact_id"));
        // The phone and Home tell that it went.
        App.returnResult(home, mail);
        assertTrue(App.texts(home).contains(home.getString(R.string.success_msg_sent)));
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(home.getString(R.string.success_email_sent),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void insertAJourneyATemplateAndTheUnsubscribeLink() throws Exception {
        CrmStubServer server = App.server();
        NewEmailActivity mail = composer(App.login("owner@acme.example", "owner123"));
        App.click(mail, R.id.ivInsert);
        Activity insert = App.next(mail, JourneyTemplateActivity.class);
        App.clickText(insert, "Proposal reminders");
        ((TabLayout) insert.findViewById(R.id.tabs)).getTabAt(1).select();
        App.clickText(insert, "Follow-up");
        App.click(insert, R.id.tvSave);
        App.returnResult(mail, insert);
        assertEquals("Following up on our proposal", ((EditText) mail.findViewById(R.id.etSubject)).getText().toString());

        App.click(mail, R.id.ivInsert);
        insert = App.next(mail, JourneyTemplateActivity.class);
        App.click(insert, R.id.tvInsertUnsubscribeLink);
        App.returnResult(mail, insert);
        String body = ((EditText) mail.findViewById(R.id.etEmail)).getText().toString();
        assertTrue(body, body.matches("(?s)Hi,.*Did you have a chance to look at the proposal we sent\\?.*"
                + mail.getString(R.string.unsubscribe_link) + " " + mail.getString(R.string.unsubscribe)));

        App.type(mail, R.id.etTo, "ava@northwind.example");
        App.click(mail, R.id.cbEnableJourney);
        App.click(mail, R.id.rlSend);
        App.confirm();
        App.waitFor(() -> server.store.last("/send_emails_google") != null);
        CrmStubServer.Request sent = server.store.last("/send_emails_google");
        assertEquals("2", sent.get("sequence_id"));
        assertEquals("1", sent.get("enable_whistle"));
        assertEquals("1", sent.get("enable_unsubscribe_link"));
        assertTrue(new JSONObject(sent.get("email_data")).getString("text").contains("https://mail.example/#/page/unsubscribe?uid="));
    }

    @Test
    public void readAThreadAndReply() throws Exception {
        CrmStubServer server = App.server();
        EmailDetailsActivity thread = openThread(App.login("owner@acme.example", "owner123"));
        List<String> texts = App.texts(thread);
        assertTrue(texts.toString(), texts.containsAll(List.of("Office chairs", "Ava Johnson", "Maya Owens", "Ava Johnson <ava@northwind.example>")));

        App.click(thread, R.id.ivReply);
        NewEmailActivity reply = App.next(thread, NewEmailActivity.class);
        EditText to = reply.findViewById(R.id.etTo);
        App.waitFor(() -> to.length() > 0);
        assertEquals("ava@northwind.example", to.getText().toString());
        assertEquals("Re: Office chairs", ((EditText) reply.findViewById(R.id.etSubject)).getText().toString());
        App.type(reply, R.id.etEmail, "The quote is attached to the deal.");
        App.click(reply, R.id.rlSend);
        App.confirm();
        App.waitFor(() -> server.store.last("/send_emails_google") != null);
        CrmStubServer.Request sent = server.store.last("/send_emails_google");
        assertEquals("t1", sent.get("thread_id"));
        assertEquals("0", new JSONObject(sent.get("email_data")).getString("compose"));
        assertEquals("1", server.store.field("emails", "id", "m3", "deal_id"));
        // The reply closes the thread screen too.
        App.returnResult(thread, reply);
        assertTrue(thread.isFinishing());
    }

    @Test
    public void openAnAttachment() {
        EmailDetailsActivity thread = openThread(App.login("owner@acme.example", "owner123"));
        App.clickText(thread, "Ava Johnson");
        App.clickText(thread, "chair-specs.txt");
        Intent view = App.started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String link = view.getDataString();
        assertTrue(link, link.startsWith("data:text/plain;base64,"));
        assertEquals("Ergo chair C-200: mesh back, adjustable arms, 5-year warranty.\n",
                new String(Base64.getDecoder().decode(link.substring(link.indexOf(',') + 1))));
    }

    @Test
    public void theUnsubscribePageClosesWhenTheReaderStaysSubscribed() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://prod-api.crm-api.example/unsubscribe?link=https://mail.example/#/page/unsubscribe?uid=X42X"));
        ResolveInfo handler = home.getPackageManager().resolveActivity(link, 0);
        Activity opened = App.launch(link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name));
        UnsubscribeActivity page = App.next(opened, UnsubscribeActivity.class);
        WebView web = page.findViewById(R.id.webView);
        assertEquals("https://mail.example/#/page/unsubscribe?uid=X42X", shadowOf(web).getLastLoadedUrl());
        ((UnsubscribeActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("no")).keepSubscribed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void theComposerRefusesBadAddressesAnEmptyMailAndTooLargeAttachments() throws Exception {
        CrmStubServer server = App.server();
        NewEmailActivity mail = composer(App.login("owner@acme.example", "owner123"));
        EditText to = mail.findViewById(R.id.etTo);
        EditText cc = mail.findViewById(R.id.etCC);
        App.click(mail, R.id.rlSend);
        assertEquals(mail.getString(R.string.error_required_field), to.getError().toString());
        App.type(mail, R.id.etTo, "ava@northwind.example, ben..carter@globex.example");
        App.click(mail, R.id.rlSend);
        assertEquals(mail.getString(R.string.email_field_invalid), to.getError().toString());
        App.type(mail, R.id.etTo, "ava@northwind.example");
        App.type(mail, R.id.etCC, "ben.@globex.example");
        App.click(mail, R.id.rlSend);
        assertEquals(mail.getString(R.string.email_field_invalid), cc.getError().toString());
        App.type(mail, R.id.etCC, "");

        // Neither subject nor text: the screen only says so.
        App.click(mail, R.id.rlSend);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mail.getString(R.string.error_missing_text), shadowOf(warning).getMessage().toString());
        App.confirm();

        new RandomAccessFile(document("scans.zip"), "rw").setLength(20 * 1024 * 1024 + 1);
        attach(mail);
        App.type(mail, R.id.etSubject, "Scans");
        App.click(mail, R.id.rlSend);
        assertTrue(App.texts(mail).contains(mail.getString(R.string.error_email_attachment_file_size)));
        assertFalse(mail.isFinishing());
        assertNull(server.store.last("/send_emails_google"));
    }

    @Test
    public void aMailTheServerRefusesIsToldAfterTheComposerCloses() {
        CrmStubServer server = App.server();
        NewEmailActivity mail = composer(App.login("owner@acme.example", "owner123"));
        server.store.set("users", "user_id", "1", "is_gmail_synced", "0");
        App.type(mail, R.id.etTo, "ava@northwind.example");
        App.type(mail, R.id.etSubject, "Chairs");
        App.click(mail, R.id.rlSend);
        App.confirm();
        App.waitFor(() -> "Kindly sync your email first.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mail.isFinishing());
    }

    /** Home's email button, for a synced mailbox: the composer, once its From alias is in. */
    private static NewEmailActivity composer(HomeActivity home) {
        App.click(home, R.id.addEmail);
        NewEmailActivity mail = App.next(home, NewEmailActivity.class);
        App.waitFor(() -> ((EditText) mail.findViewById(R.id.etFrom)).length() > 0);
        return mail;
    }

    /** A file in the device's Documents folder. */
    private static File document(String name) {
        File file = new File(Environment.getExternalStorageDirectory(), "Documents/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Attaches the device's file through the attachment button's "Select File" and the picker. */
    private static void attach(NewEmailActivity mail) {
        shadowOf(mail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        App.click(mail, R.id.ivAttachment);
        App.clickInPopup("Select File");
        Activity picker = App.next(mail, NormalFilePickActivity.class);
        ListView files = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        files.performItemClick(null, 0, 0);
        ((ViewGroup) files.getParent()).getChildAt(2).performClick();
        App.returnResult(mail, picker);
    }

    /** Contacts, the contact Ava Johnson, her Email tab, and the thread of its first mail. */
    private static EmailDetailsActivity openThread(HomeActivity home) {
        ContactDetailsActivity contact = App.openContact(home, "Ava Johnson");
        ((TabLayout) contact.findViewById(R.id.tabs)).getTabAt(4).select();
        App.waitFor(() -> App.find(contact.getWindow().getDecorView(), "Re: Office chairs") != null);
        App.clickText(contact, "Re: Office chairs");
        EmailDetailsActivity thread = App.next(contact, EmailDetailsActivity.class);
        App.waitFor(() -> App.texts(thread).contains("Maya Owens"));
        return thread;
    }
}
