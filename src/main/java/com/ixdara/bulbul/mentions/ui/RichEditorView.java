package com.ixdara.bulbul.mentions.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdara.bulbul.mentions.Mentionable;
import com.ixdara.bulbul.mentions.suggestions.SuggestionsResult;
import com.ixdara.bulbul.mentions.tokenization.QueryToken;
import com.ixdara.bulbul.mentions.tokenization.interfaces.QueryTokenReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * A text editor with @-mentions: the text field, a character counter under it, and a list of
 * suggestions. Typing '@' and a name hands the query to the QueryTokenReceiver; the suggestions it
 * sends back are listed, and picking one puts the mention into the text. It needs a bounded
 * height: the field fills it, and while suggestions show, the list takes the room below the text.
 */
public class RichEditorView extends LinearLayout {

    private final MentionsEditText mentionsEditText;
    private final TextView textCounter;
    private final ListView suggestionsList;
    private final ArrayAdapter<String> suggestionsAdapter;
    private final List<Mentionable> suggestions = new ArrayList<>();
    private QueryTokenReceiver queryTokenReceiver;

    public RichEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mentionsEditText = new MentionsEditText(context);
        mentionsEditText.setGravity(Gravity.TOP | Gravity.START);
        addView(mentionsEditText, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        textCounter = new TextView(context);
        textCounter.setGravity(Gravity.END);
        textCounter.setText("0");
        addView(textCounter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        suggestionsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        suggestionsList = new ListView(context);
        suggestionsList.setAdapter(suggestionsAdapter);
        suggestionsList.setOnItemClickListener((parent, view, position, id) ->
                mentionsEditText.insertMention(suggestions.get(position)));
        suggestionsList.setVisibility(GONE);
        addView(suggestionsList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        mentionsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mentionsEditText.dropBrokenMentions();
                textCounter.setText(String.valueOf(s.length()));
                QueryToken queryToken = mentionsEditText.getQueryToken();
                if (queryToken == null) {
                    hideSuggestions();
                } else if (queryTokenReceiver != null) {
                    queryTokenReceiver.onQueryReceived(queryToken);
                }
            }
        });
    }

    public void displayTextCounter(boolean display) {
        textCounter.setVisibility(display ? VISIBLE : GONE);
    }

    public void setQueryTokenReceiver(QueryTokenReceiver queryTokenReceiver) {
        this.queryTokenReceiver = queryTokenReceiver;
    }

    /**
     * Lists the suggestions, unless the user has typed past the query they answer. Each result
     * replaces the list, whatever its bucket; an empty one hides it.
     */
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        QueryToken current = mentionsEditText.getQueryToken();
        if (current == null || !current.getKeywords().equals(result.getQueryToken().getKeywords())) {
            return;
        }
        suggestions.clear();
        suggestions.addAll(result.getSuggestions());
        suggestionsAdapter.clear();
        if (suggestions.isEmpty()) {
            hideSuggestions();
            return;
        }
        for (Mentionable mention : suggestions) {
            suggestionsAdapter.add(mention.getSuggestiblePrimaryText());
        }
        // The field shrinks to its text so that the list gets the room below it.
        mentionsEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        suggestionsList.setVisibility(VISIBLE);
    }

    private void hideSuggestions() {
        if (suggestionsList.getVisibility() == VISIBLE) {
            suggestionsList.setVisibility(GONE);
            mentionsEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    public void setHint(CharSequence hint) {
        mentionsEditText.setHint(hint);
    }

    public void setText(CharSequence text) {
        mentionsEditText.setText(text);
    }

    public Editable getText() {
        return mentionsEditText.getText();
    }

    public MentionsEditText getmMentionsEditText() {
        return mentionsEditText;
    }

    /**
     * Makes the text read-only, for showing a saved note: its web links, typed or HTML, open on a
     * tap. The movement method comes before setFocusable, which it would undo.
     */
    public void disabledEdit() {
        Linkify.addLinks(mentionsEditText.getText(), Patterns.WEB_URL, "https://",
                new String[]{"http://", "https://"}, Linkify.sUrlMatchFilter, null);
        mentionsEditText.setMovementMethod(LinkMovementMethod.getInstance());
        mentionsEditText.setFocusable(false);
        mentionsEditText.setCursorVisible(false);
        hideSuggestions();
    }
}
