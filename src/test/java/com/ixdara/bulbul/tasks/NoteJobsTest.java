package com.ixdara.bulbul.tasks;

import static com.ixdara.bulbul.tasks.TaskJobsTest.server;
import static com.ixdara.bulbul.tasks.TaskJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.NotesActivity;
import com.ixdara.bulbul.mentions.ui.RichEditorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stubserver.CrmStubServer;

/**
 * The note jobs, from the app's start against the stub server: a note with an @mention on a deal,
 * a dictated note on a contact, and reading a note.
 */
@RunWith(AppTestRunner.class)
public class NoteJobsTest {

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNoteMentioningAUserIsAddedToADealAndRead() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        App.waitFor(() -> App.texts(home).contains("Northwind office chairs"));
        App.clickText(home, "Northwind office chairs");
        DealDetailsActivity deal = App.next(home, DealDetailsActivity.class);
        App.click(deal, R.id.addNotes);
        NotesActivity notes = App.next(deal, NotesActivity.class);

        // "@Sa" offers the users whose name starts so; the list comes from /get_all_users.
        EditText editor = ((RichEditorView) notes.findViewById(R.id.evNotes)).getmMentionsEditText();
        ListView suggestions = App.find(notes.findViewById(R.id.evNotes), ListView.class);
        App.waitFor(() -> {
            editor.setText("Please call Ava back, ");
            editor.setSelection(editor.length());
            editor.getText().append("@Sa");
            return suggestions.getVisibility() == View.VISIBLE;
        });
        assertEquals("Sam Rivera", suggestions.getAdapter().getItem(0));
        suggestions.performItemClick(null, 0, 0);
        assertEquals("Please call Ava back, @Sam Rivera ", editor.getText().toString());
        App.click(notes, R.id.tvSave);
        App.waitFor(notes::isFinishing);

        CrmStubServer.Request sent = server().store.last("/add_notes");
        assertEquals("1", sent.get("deal_id"));
        assertEquals("Please call Ava back, <span contenteditable=\"false\" style=\"color:#428aca;\" class=\"taggedUser\">@Sam Rivera</span> ",
                sent.get("notes"));
        assertEquals("[{\"label\":\"@Sam Rivera\",\"id\":\"2\"}]", sent.get("tag_arr"));
        assertEquals("Maya Owens mentioned you in a note on Northwind office chairs",
                server().store.field("notifications", "user_id", "2", "message"));
        // A note written elsewhere, with a typed web link and an HTML one.
        server().store.add("notes", "{\"business_owner_id\": 1, \"deal_id\": 1, \"created_by_id\": 1, \"created_at\": 1797400000000,"
                + " \"notes\": \"Specs at https://example.org/x and <a href='https://example.org/y'>the order</a>\"}");
        App.returnResult(deal, notes);
        assertTrue(App.texts(deal).contains("Added successfully"));

        // The deal's timeline lists it; a tap shows it, read-only.
        ((ViewPager) deal.findViewById(R.id.viewpager)).setCurrentItem(1);
        App.waitFor(() -> App.texts(deal).contains("Please call Ava back, @Sam Rivera"));
        App.clickText(deal, "Please call Ava back, @Sam Rivera");
        NotesActivity read = App.next(deal, NotesActivity.class);
        assertTrue(App.texts(read).contains("Please call Ava back, @Sam Rivera"));
        assertFalse(read.findViewById(R.id.tvSave).isShown());

        // Read-only, a tap on either link opens it.
        App.clickText(deal, "Specs at https://example.org/x and the order");
        NotesActivity linked = App.next(deal, NotesActivity.class);
        EditText shown = ((RichEditorView) linked.findViewById(R.id.evNotes)).getmMentionsEditText();
        assertEquals("https://example.org/x", tap(shown, "example.org/x").getDataString());
        assertEquals("https://example.org/y", tap(shown, "the order").getDataString());
    }

    /** Taps the middle of the words in the text view, as a finger would; the page that opens. */
    private static Intent tap(TextView view, String words) {
        int offset = view.getText().toString().indexOf(words) + words.length() / 2;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() - view.getScrollX();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop() - view.getScrollY();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent opened = App.started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened;
    }

    @Test
    public void aDictatedNoteIsAddedToAContact() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        ContactDetailsActivity profile = App.openContact(home, "Ava Johnson");
        App.click(profile, R.id.rlSpeech);
        Intent speech = App.started();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(profile).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(" Ava wants a second quote "))));

        NotesActivity notes = App.next(profile, NotesActivity.class);
        assertTrue(App.texts(notes).contains("Ava wants a second quote"));
        App.click(notes, R.id.tvSave);
        App.waitFor(notes::isFinishing);
        assertEquals("1", server().store.last("/add_notes").get("contact_id"));
        assertEquals("Ava wants a second quote", server().store.last("/add_notes").get("notes"));
        App.returnResult(profile, notes);
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(4).select();
        App.waitFor(() -> shows(App.page(profile, 4), "Ava wants a second quote"));
    }
}
