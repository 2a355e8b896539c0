package com.ixdara.bulbul.mentions.tokenization.interfaces;

import com.ixdara.bulbul.mentions.tokenization.QueryToken;

import java.util.List;

/**
 * Asked for suggestions each time the query after an '@' changes. It answers with the names of
 * the buckets it will deliver, and hands each SuggestionsResult to
 * RichEditorView.onReceiveSuggestionsResult, at once or later.
 */
public interface QueryTokenReceiver {
    List<String> onQueryReceived(QueryToken queryToken);
}
