package com.ixdara.bulbul.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactsActivity;
import com.ixdara.bulbul.activity.DialerFragmentActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.MessageDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import stubserver.Store;

/**
 * SMS through the user's Plivo number, from Home's message button: the conversations, one
 * conversation, and sending.
 */
@RunWith(AppTestRunner.class)
public class MessageJobsTest {
    private final Store store = App.server().store;

    @Test
    public void readAConversationAndSendAnSms() {
        DialerFragmentActivity dialer = openMessages();
        App.waitFor(() -> App.texts(dialer).contains("Great, thanks Sam!"));
        List<String> texts = App.texts(dialer);
        assertTrue(texts.indexOf("Ava Johnson") < texts.indexOf("Ben Carter"));

        App.clickText(CallJobsTest.page(dialer, 2).getView(), "Ava Johnson");
        MessageDetailsActivity thread = App.next(dialer, MessageDetailsActivity.class);
        App.waitFor(() -> App.texts(thread).contains("Hi Ava, the chair samples ship tomorrow."));
        assertEquals("1", store.last("/plivo/get_thread_message").get("clear_unseen_count"));

        App.type(thread, R.id.etMessage, "See you on Friday");
        App.click(thread, R.id.rlSend);
        App.waitFor(() -> App.texts(thread).contains("See you on Friday"));
        assertEquals("+12125550141", store.last("/plivo/send_sms").get("to"));

        // Back on the list, the conversation shows the message sent, and nothing is unseen.
        thread.onBackPressed();
        App.returnResult(dialer, thread);
        App.waitFor(() -> App.texts(dialer).contains("See you on Friday"));
        assertEquals("1", store.field("sms_messages", "message_body", "Great, thanks Sam!", "seen"));
    }

    @Test
    public void aNewMessageNeedsTheCountryCode() {
        DialerFragmentActivity dialer = openMessages();
        App.click(dialer, R.id.rlNewMsg);
        MessageDetailsActivity message = App.next(dialer, MessageDetailsActivity.class);
        App.type(message, R.id.etPhone, "3125550142");
        App.type(message, R.id.etMessage, "Hello");
        App.click(message, R.id.rlSend);
        assertTrue(App.texts(message).contains("Country code is required"));
        assertNull(store.last("/plivo/send_sms"));

        // A contact with two numbers: the second one picked goes into the number field.
        store.set("contacts", "contact_id", "2", "phone", "[{\"phone\": \"+13125550142\"}, {\"phone\": \"+13125550199\"}]");
        App.click(message, R.id.ivChooseContact);
        ContactsActivity contacts = App.next(message, ContactsActivity.class);
        App.waitFor(() -> App.texts(contacts).contains("Ben Carter"));
        App.clickText(contacts, "Ben Carter");
        App.clickInPopup("+13125550199");
        App.returnResult(message, contacts);
        assertEquals("+13125550199", App.text(message, R.id.etPhone));
    }

    private static DialerFragmentActivity openMessages() {
        HomeActivity home = App.login("sam@acme.example", "sam123");
        App.click(home, R.id.addMessage);
        return App.next(home, DialerFragmentActivity.class);
    }
}
