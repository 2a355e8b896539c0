package com.ixdara.bulbul.mentions.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Editable;
import android.view.View;
import android.widget.ListView;

import com.ixdara.bulbul.mentions.Mentionable;
import com.ixdara.bulbul.mentions.mentions.MentionSpan;
import com.ixdara.bulbul.mentions.suggestions.SuggestionsResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RichEditorViewTest {

    private static class User implements Mentionable {
        final String name;

        User(String name) {
            this.name = name;
        }

        @Override
        public String getTextForDisplayMode() {
            return name;
        }

        @Override
        public String getSuggestiblePrimaryText() {
            return name;
        }

        @Override
        public int getSuggestibleId() {
            return name.hashCode();
        }
    }

    private final List<String> queries = new ArrayList<>();
    private final User john = new User("John Doe");
    private RichEditorView view;
    private MentionsEditText editText;

    @Before
    public void setUp() {
        view = new RichEditorView(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        editText = view.getmMentionsEditText();
        // Answers like NotesActivity: at once, with the users whose name starts with the query.
        view.setQueryTokenReceiver(token -> {
            queries.add(token.getKeywords());
            List<User> found = new ArrayList<>();
            for (User user : Arrays.asList(john, new User("Ann"))) {
                if (user.getSuggestiblePrimaryText().toLowerCase().startsWith(token.getKeywords())) {
                    found.add(user);
                }
            }
            view.onReceiveSuggestionsResult(new SuggestionsResult(token, found), "users-memory");
            return Collections.singletonList("users-memory");
        });
    }

    private void type(String text) {
        for (char c : text.toCharArray()) {
            editText.getText().insert(editText.getSelectionStart(), String.valueOf(c));
        }
    }

    private ListView suggestions() {
        return (ListView) view.getChildAt(2);
    }

    @Test
    public void noQueryInsideAWordOrAfterASpaceOrWithoutMatches() {
        type("a@b");
        type(" @jo x");
        assertEquals(Arrays.asList("", "j", "jo"), queries);
        assertEquals(View.GONE, suggestions().getVisibility());

        type(" @z");
        assertEquals(View.GONE, suggestions().getVisibility());
    }

    @Test
    public void editingAMentionDropsItsSpan() {
        type("@jo");
        suggestions().performItemClick(null, 0, 0);
        Editable text = view.getText();
        text.delete(4, 5);
        assertArrayEquals(new MentionSpan[0], text.getSpans(0, text.length(), MentionSpan.class));
    }
}
