package com.ixdara.bulbul.mentions.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixdara.bulbul.mentions.Mentionable;
import com.ixdara.bulbul.mentions.mentions.MentionSpan;
import com.ixdara.bulbul.mentions.tokenization.QueryToken;

/**
 * The text field of a RichEditorView. It finds the '@' query being typed at the cursor, and puts
 * a picked mention in its place as a MentionSpan over "@" and the display text.
 */
public class MentionsEditText extends AppCompatEditText {

    public MentionsEditText(Context context) {
        super(context);
    }

    /**
     * The query typed at the cursor, or null when there is none. A query is an '@' that starts a
     * word (so "a@b.com" is none) followed by the characters up to the cursor, with no space in
     * between; an '@' that belongs to a mention starts none.
     */
    QueryToken getQueryToken() {
        int start = queryStart();
        return start < 0 ? null : new QueryToken(getText().subSequence(start + 1, getSelectionStart()).toString());
    }

    private int queryStart() {
        int cursor = getSelectionStart();
        if (cursor < 0 || cursor != getSelectionEnd()) {
            return -1;
        }
        Editable text = getText();
        for (int i = cursor - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                return -1;
            }
            if (c == '@') {
                boolean wordStart = i == 0 || Character.isWhitespace(text.charAt(i - 1));
                return wordStart && text.getSpans(i, i + 1, MentionSpan.class).length == 0 ? i : -1;
            }
        }
        return -1;
    }

    /**
     * Replaces the query at the cursor ("@jo") with "@" and the mention's display text, marked by a
     * MentionSpan and followed by a space, and moves the cursor after the space.
     */
    void insertMention(Mentionable mention) {
        int start = queryStart();
        if (start < 0) {
            return;
        }
        String shown = "@" + mention.getTextForDisplayMode();
        Editable text = getText();
        text.replace(start, getSelectionStart(), shown + " ");
        text.setSpan(new MentionSpan(mention), start, start + shown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(start + shown.length() + 1);
    }

    /**
     * A mention whose text has been edited is no longer a mention: its span is dropped, so the
     * note doesn't send a tag for a name that no longer stands in the text.
     */
    void dropBrokenMentions() {
        Editable text = getText();
        for (MentionSpan span : text.getSpans(0, text.length(), MentionSpan.class)) {
            String shown = "@" + span.getMention().getTextForDisplayMode();
            if (!shown.contentEquals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)))) {
                text.removeSpan(span);
            }
        }
    }
}
